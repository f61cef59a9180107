/*
 * Holds one parsed image entry. The constructor takes every field in parse order but keeps only
 * the image type, the overrun flag and the image bytes, discarding the rest.
 */
package at.valtedor.android.passport;

/**
 * One image entry of an image information block, in the field order of ImageBlock.parse.
 */
public final class ImageEntry
{
    /**
     * ISO/IEC 19794-5 image data type: 0 JPEG, 1 JPEG 2000.
     */
    public final int imageType;
    /**
     * True when the JPEG data runs past the declared block length.
     */
    public final boolean jpegExceedsSize;
    public final byte[] imageData;

    public ImageEntry(int rfu_00, int rfu_02, int imageCategory, int rfu_04, int rfu_05,
            Triple baseCoordinates, Triple imageSize, int rfu_0A, int imageDataType, int rfu_06,
            int rfu_08, int rfu_1x, int imageResolution, int rfu_1E, int rfu_20,
            boolean jpegExceedsSize, byte[] imageData)
    {
        this.imageType = imageDataType;
        this.jpegExceedsSize = jpegExceedsSize;
        // The array is stored as passed, not copied, so later changes by the caller show through.
        this.imageData = imageData;
    }
}
