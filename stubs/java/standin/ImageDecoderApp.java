/*
 * Stand-in for the outside image-decoder app (package at.valtedor.android.apps.imagedecoder): its
 * bound service, found and bound through the action at.valtedor.android.imagedecoder.IImageDecoderService.
 * Transaction 1 takes the image bytes and answers a BitmapImage (1 and its fields: the kind of image,
 * 1 JPEG, 2 GIF, 3 PNG, 4 BMP, 5 JPEG 2000, and the Bitmap), or 0 when the bytes do not decode. The
 * decoding is done by ImageIO with the JPEG 2000 plugin of the served package jai-imageio.
 * install() puts the app on the phone (package manager and service binding), remove() takes it off:
 * then a binder handed out before is dead, as the binder of a removed app's service is.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ImageDecoderApp extends Binder {
	static final String PACKAGE = "at.valtedor.android.apps.imagedecoder";
	static final String ACTION = "at.valtedor.android.imagedecoder.IImageDecoderService";
	static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".ImageDecoderService");
	private static boolean installed;

	public static void install(Application app) {
		installed = true;
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
		shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE), SERVICE, new ImageDecoderApp());
	}

	public static void remove(Application app) {
		installed = false;
		shadowOf(app.getPackageManager()).removeService(SERVICE);
		shadowOf(app).declareActionUnbindable(ACTION);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (!installed)
			throw new DeadObjectException();
		if (code != 1)
			return super.onTransact(code, data, reply, flags);
		data.enforceInterface(ACTION);
		Bitmap bitmap = null;
		int kind = 0;
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data.createByteArray()))) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			BufferedImage image = reader.read(0);
			int w = image.getWidth(), h = image.getHeight();
			bitmap = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
			kind = Arrays.asList("jpeg", "gif", "png", "bmp", "jpeg2000").indexOf(reader.getFormatName().toLowerCase()) + 1;
		} catch (Exception e) {
			// not an image ImageIO reads: no BitmapImage
		}
		reply.writeNoException();
		reply.writeInt(bitmap == null ? 0 : 1);
		if (bitmap != null) {
			reply.writeInt(kind);
			reply.writeParcelable(bitmap, 0);
		}
		return true;
	}
}
