package at.valtedor.android.imagedecoder;

import android.os.IInterface;
import android.os.RemoteException;

public interface IImageDecoderService extends IInterface
{
	public BitmapImage decodeImage(byte[] bytes) throws RemoteException;
}
