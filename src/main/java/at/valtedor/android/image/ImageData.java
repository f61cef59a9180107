/*
 * Wraps an image's raw bytes together with the Bitmap decoded from them, and picks a subclass
 * whose getExtension gives the file suffix. createImage is the entry point. For most formats it
 * first tries Android's BitmapFactory, and only if that returns null does it ask the application's
 * image decoder. The decoder's reported type then chooses JpegImage, GifImage, PngImage, BmpImage,
 * Jp2Image or plain ImageData. For eJPEG2000 the order is reversed. Both fields are set once in
 * the constructor and only read afterwards, so an instance never changes which array or Bitmap it
 * refers to.
 */
package at.valtedor.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.imagedecoder.BitmapImage;
import at.valtedor.android.imagedecoder.ImageDecoderClient;

public class ImageData {
    /**
     * The encoded bytes exactly as passed in; the same array reference is kept and handed out by
     * getData.
     */
    private byte[] data;
    /**
     * The decoded picture. It may be null when neither BitmapFactory nor the decoder could read
     * the data, so callers of getBitmap must check for null.
     */
    private Bitmap bitmap;

    /**
     * Protected, so only subclasses and classes in this package can construct directly; both
     * arguments are stored as given, without checks.
     */
    protected ImageData(byte[] data, Bitmap bitmap) {
        this.data = data;
        this.bitmap = bitmap;
    }

    /**
     * Returns null only when data is null; for non-null data every branch ends with a non-null
     * ImageData, though its Bitmap may be null. dataType must not be null, because switching on a
     * null enum throws NullPointerException. When the decoder is used, its reported type picks the
     * subclass rather than dataType, so asking for eJPEG can still yield a PngImage.
     */
    public static ImageData createImage(byte[] data, ImageFormat dataType) {
        ImageData img = null;
        if(data != null) {
            Bitmap bmp;
            ImageDecoderClient imageDecoder;
            BitmapImage bitmapImg;
            // The branches for eJPEG, ePNG, eGIF, eBMP and eAny share one pattern and differ only
            // in the subclass used when BitmapFactory succeeds.
            switch(dataType) {
                case eJPEG:
                    // decodeByteArray returns null rather than throwing when it cannot read the
                    // bytes, and that null is what triggers the decoder fallback below.
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bmp != null) {
                        // The subclass comes from dataType alone and the bytes' real format is not
                        // checked, so PNG bytes passed as eJPEG become a JpegImage with a ".jpg"
                        // extension.
                        img = new JpegImage(data, bmp);
                    }
                    else {
                        // failed to load with BitmapFactory => try the image decoder
                        imageDecoder = NFCTagInfoApplication.getImageDecoder();
                        // With no decoder available (null), control skips straight to the
                        // bitmap-less result below.
                        if(imageDecoder != null) {
                            bitmapImg = imageDecoder.decode(data);
                            if(bitmapImg != null) {
                                // The decoder's type code selects the subclass: 1 gives JpegImage,
                                // 2 GifImage, 3 PngImage, 4 BmpImage and 5 Jp2Image. The same
                                // mapping is repeated in all six switches, so a new code must be
                                // added to each of them.
                                switch(bitmapImg.getType()) {
                                    case 1:
                                        img = new JpegImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 2:
                                        img = new GifImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 3:
                                        img = new PngImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 4:
                                        img = new BmpImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 5:
                                        img = new Jp2Image(data, bitmapImg.getBitmap());
                                        break;
                                    // Any other code keeps the decoded Bitmap but falls back to
                                    // the generic ".image" extension.
                                    default:
                                        img = new ImageData(data, bitmapImg.getBitmap());
                                        break;
                                }
                            }
                        }
                        // Reached when the decoder is missing or its decode returned null; the raw
                        // bytes are kept with a null Bitmap so the caller still gets the data.
                        if(img == null) {
                            img = new ImageData(data, null);
                        }
                    }
                    break;
                // Same fallback pattern as eJPEG; a BitmapFactory success yields a PngImage.
                case ePNG:
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bmp != null) {
                        img = new PngImage(data, bmp);
                    }
                    else {
                        // failed to load with BitmapFactory => try the image decoder
                        imageDecoder = NFCTagInfoApplication.getImageDecoder();
                        if(imageDecoder != null) {
                            bitmapImg = imageDecoder.decode(data);
                            if(bitmapImg != null) {
                                switch(bitmapImg.getType()) {
                                    case 1:
                                        img = new JpegImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 2:
                                        img = new GifImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 3:
                                        img = new PngImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 4:
                                        img = new BmpImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 5:
                                        img = new Jp2Image(data, bitmapImg.getBitmap());
                                        break;
                                    default:
                                        img = new ImageData(data, bitmapImg.getBitmap());
                                        break;
                                }
                            }
                        }
                        if(img == null) {
                            img = new ImageData(data, null);
                        }
                    }
                    break;
                // Same fallback pattern as eJPEG; a BitmapFactory success yields a GifImage.
                case eGIF:
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bmp != null) {
                        img = new GifImage(data, bmp);
                    }
                    else {
                        // failed to load with BitmapFactory => try the image decoder
                        imageDecoder = NFCTagInfoApplication.getImageDecoder();
                        if(imageDecoder != null) {
                            bitmapImg = imageDecoder.decode(data);
                            if(bitmapImg != null) {
                                switch(bitmapImg.getType()) {
                                    case 1:
                                        img = new JpegImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 2:
                                        img = new GifImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 3:
                                        img = new PngImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 4:
                                        img = new BmpImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 5:
                                        img = new Jp2Image(data, bitmapImg.getBitmap());
                                        break;
                                    default:
                                        img = new ImageData(data, bitmapImg.getBitmap());
                                        break;
                                }
                            }
                        }
                        if(img == null) {
                            img = new ImageData(data, null);
                        }
                    }
                    break;
                // Same fallback pattern as eJPEG; a BitmapFactory success yields a BmpImage.
                case eBMP:
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bmp != null) {
                        img = new BmpImage(data, bmp);
                    }
                    else {
                        // failed to load with BitmapFactory => try the image decoder
                        imageDecoder = NFCTagInfoApplication.getImageDecoder();
                        if(imageDecoder != null) {
                            bitmapImg = imageDecoder.decode(data);
                            if(bitmapImg != null) {
                                switch(bitmapImg.getType()) {
                                    case 1:
                                        img = new JpegImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 2:
                                        img = new GifImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 3:
                                        img = new PngImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 4:
                                        img = new BmpImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 5:
                                        img = new Jp2Image(data, bitmapImg.getBitmap());
                                        break;
                                    default:
                                        img = new ImageData(data, bitmapImg.getBitmap());
                                        break;
                                }
                            }
                        }
                        if(img == null) {
                            img = new ImageData(data, null);
                        }
                    }
                    break;
                // Reverses the order used elsewhere: the decoder is tried first and BitmapFactory
                // only afterwards.
                case eJPEG2000:
                    Bitmap bitmap = null;
                    imageDecoder = NFCTagInfoApplication.getImageDecoder();
                    if(imageDecoder != null) {
                        bitmapImg = imageDecoder.decode(data);
                        if(bitmapImg != null) {
                            switch(bitmapImg.getType()) {
                                case 1:
                                    img = new JpegImage(data, bitmapImg.getBitmap());
                                    break;
                                case 2:
                                    img = new GifImage(data, bitmapImg.getBitmap());
                                    break;
                                case 3:
                                    img = new PngImage(data, bitmapImg.getBitmap());
                                    break;
                                case 4:
                                    img = new BmpImage(data, bitmapImg.getBitmap());
                                    break;
                                case 5:
                                    img = new Jp2Image(data, bitmapImg.getBitmap());
                                    break;
                                default:
                                    img = new ImageData(data, bitmapImg.getBitmap());
                                    break;
                            }
                        }
                    }
                    // If the decoder is missing or returned null, BitmapFactory's result, possibly
                    // null, is wrapped in a plain ImageData rather than a Jp2Image, so the
                    // extension is ".image".
                    if(img == null) {
                        // failed to load with the image decoder => try BitmapFactory
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        img = new ImageData(data, bitmap);
                    }
                    break;
                // eAny and any unlisted constant land here. A BitmapFactory success gives a plain
                // ImageData because no format was named, so getExtension returns ".image".
                case eAny:
                default:
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bmp != null) {
                        img = new ImageData(data, bmp);
                    }
                    else {
                        // failed to load with BitmapFactory => try the image decoder
                        imageDecoder = NFCTagInfoApplication.getImageDecoder();
                        if(imageDecoder != null) {
                            bitmapImg = imageDecoder.decode(data);
                            if(bitmapImg != null) {
                                switch(bitmapImg.getType()) {
                                    case 1:
                                        img = new JpegImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 2:
                                        img = new GifImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 3:
                                        img = new PngImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 4:
                                        img = new BmpImage(data, bitmapImg.getBitmap());
                                        break;
                                    case 5:
                                        img = new Jp2Image(data, bitmapImg.getBitmap());
                                        break;
                                    default:
                                        img = new ImageData(data, bitmapImg.getBitmap());
                                        break;
                                }
                            }
                        }
                        // As in the other branches, when both decoding paths fail the data is
                        // still returned, with a null Bitmap.
                        if(img == null) {
                            img = new ImageData(data, null);
                        }
                    }
                    break;
            }
        }
        return img;
    }

    /**
     * The suffix includes the leading dot. Subclasses override it, and ".image" marks data that
     * was not mapped to a subclass.
     */
    public String getExtension() {
        return ".image";
    }

    /**
     * Returns the stored array itself, not a copy, so writes by the caller change this instance's
     * data.
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * May return null; createImage shows the cases where it does.
     */
    public final Bitmap getBitmap() {
        return bitmap;
    }
}
