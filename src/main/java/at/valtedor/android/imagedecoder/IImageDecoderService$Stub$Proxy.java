package at.valtedor.android.imagedecoder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IImageDecoderService$Stub$Proxy implements IImageDecoderService
{
	private IBinder mRemote;

	IImageDecoderService$Stub$Proxy(final IBinder remote)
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
