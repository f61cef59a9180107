/*
 * ImageData subclass reporting ".bmp"; createImage builds it for eBMP data or decoder type 4.
 */
package at.valtedor.android.image;

import android.graphics.Bitmap;

public final class BmpImage extends ImageData {

    protected BmpImage(byte[] data, Bitmap bitmap) {
        super(data, bitmap);
    }

    @Override
    public final String getExtension() {
        return ".bmp";
    }
}
