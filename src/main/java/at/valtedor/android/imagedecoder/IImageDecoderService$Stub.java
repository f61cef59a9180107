package at.valtedor.android.imagedecoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IImageDecoderService$Stub extends Binder implements IImageDecoderService
{
	public IImageDecoderService$Stub()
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
			case 1:
			{
				data.enforceInterface("at.valtedor.android.imagedecoder.IImageDecoderService");
				BitmapImage image = decodeImage(data.createByteArray());
				reply.writeNoException();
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
		final IInterface iin = binder.queryLocalInterface("at.valtedor.android.imagedecoder.IImageDecoderService");
		if ((iin != null) && (iin instanceof IImageDecoderService))
		{
			return (IImageDecoderService) iin;
		}
		return new IImageDecoderService$Stub$Proxy(binder);
	}
}
