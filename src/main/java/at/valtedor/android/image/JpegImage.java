/*
 * ImageData subclass reporting ".jpg"; createImage builds it for eJPEG data or decoder type 1.
 */
package at.valtedor.android.image;

import android.graphics.Bitmap;

public final class JpegImage extends ImageData {

    protected JpegImage(byte[] data, Bitmap bitmap) {
        super(data, bitmap);
    }

    @Override
    public final String getExtension() {
        return ".jpg";
    }
}
