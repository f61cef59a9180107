/*
 * Binder interface for a remote decoder: callers pass raw image bytes and get back a BitmapImage
 * or null. Stub is the service side, which unpacks transaction 1 and calls decodeImage; Proxy is
 * the client side, which packs the same call. Both sides must agree on the layout: interface token
 * and byte array, then a reply holding an exception header, a 0/1 presence flag and, when 1, the
 * BitmapImage fields.
 */
package at.valtedor.android.imagedecoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImageDecoderService extends IInterface
{
	public BitmapImage decodeImage(byte[] bytes) throws RemoteException;

	public abstract class Stub extends Binder implements IImageDecoderService
	{
		public Stub()
		{
			attachInterface(this, "at.valtedor.android.imagedecoder.IImageDecoderService");
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
				throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("at.valtedor.android.imagedecoder.IImageDecoderService");
					return true;
				}
				// Transaction code 1 is decodeImage; Proxy.decodeImage sends the same code, so the
				// two numbers must stay equal.
				case 1:
				{
					data.enforceInterface("at.valtedor.android.imagedecoder.IImageDecoderService");
					BitmapImage image = decodeImage(data.createByteArray());
					reply.writeNoException();
					// The int flag lets the caller tell a null result from an image, since
					// BitmapImage writes no marker of its own.
					if (image != null)
					{
						reply.writeInt(1);
						image.writeToParcel(reply, 1);
					}
					else
					{
						reply.writeInt(0);
					}

					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		public static IImageDecoderService asInterface(final IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			// A non-null local interface means the binder lives in this process, so calls go
			// directly to the Stub without parcelling.
			final IInterface iin = binder.queryLocalInterface("at.valtedor.android.imagedecoder.IImageDecoderService");
			if ((iin != null) && (iin instanceof IImageDecoderService))
			{
				return (IImageDecoderService) iin;
			}
			return new Proxy(binder);
		}

		static class Proxy implements IImageDecoderService
		{
			private IBinder mRemote;

			Proxy(final IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return this.mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return "at.valtedor.android.imagedecoder.IImageDecoderService";
			}

			@Override
			public BitmapImage decodeImage(final byte[] bytes) throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("at.valtedor.android.imagedecoder.IImageDecoderService");
					data.writeByteArray(bytes);
					this.mRemote.transact(1, data, reply, 0);
					// Rethrows any exception the service side wrote into the reply before the
					// result is read.
					reply.readException();
					BitmapImage image = null;
					int i = reply.readInt();
					if (i != 0)
					{
						image = (BitmapImage) BitmapImage.CREATOR.createFromParcel(reply);
					}

					return image;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
