/*
 * ImageData subclass reporting ".jp2"; createImage builds it only when the decoder returns type 5.
 */
package at.valtedor.android.image;

import android.graphics.Bitmap;

public final class Jp2Image extends ImageData {

    protected Jp2Image(byte[] data, Bitmap bitmap) {
        super(data, bitmap);
    }

    @Override
    public final String getExtension() {
        return ".jp2";
    }
}
