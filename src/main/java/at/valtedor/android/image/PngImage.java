/*
 * ImageData subclass reporting ".png"; createImage builds it for ePNG data or decoder type 3.
 */
package at.valtedor.android.image;

import android.graphics.Bitmap;

public final class PngImage extends ImageData {

    protected PngImage(byte[] data, Bitmap bitmap) {
        super(data, bitmap);
    }

    @Override
    public final String getExtension() {
        return ".png";
    }
}
