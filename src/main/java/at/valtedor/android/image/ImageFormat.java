/*
 * Format requested from createImage; eAny leaves the subclass to what decoding finds.
 */
package at.valtedor.android.image;

public enum ImageFormat {
    eAny,
    eJPEG,
    eJPEG2000,
    ePNG,
    eGIF,
    eBMP,
    ;
}
