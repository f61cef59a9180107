/*
 * ImageData subclass reporting ".gif"; createImage builds it for eGIF data or decoder type 2.
 */
package at.valtedor.android.image;

import android.graphics.Bitmap;

public final class GifImage extends ImageData {

    protected GifImage(byte[] data, Bitmap bitmap) {
        super(data, bitmap);
    }

    @Override
    public final String getExtension() {
        return ".gif";
    }
}
