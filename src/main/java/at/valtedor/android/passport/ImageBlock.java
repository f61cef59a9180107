/*
 * Parses an image information block from a byte array: two zero-terminated ASCII texts, a
 * four-byte skip, a two-byte entry count, then that many entry blocks. Each block opens with a
 * four-byte length counted from the block's start, followed by header fields, eight bytes per
 * feature point, more header fields and the image data, which runs to the block's end. Each read
 * is guarded by a length check, so a field whose bytes lie past the array end stays zero.
 */
package at.valtedor.android.passport;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Image information block with its image entries.
 */
public final class ImageBlock
{
    public final String primaryText;
    public final String secondaryText;
    public final ImageEntry[] entries;

    private ImageBlock(String primaryText, String secondaryText, ImageEntry[] entries)
    {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.entries = entries;
    }

    /**
     * A null image throws NullPointerException at the first length check.
     */
    public static ImageBlock parse(byte[] image)
    {
        // Extract the header data.
        int index = 0;
        // Stops at the first zero byte; for example, 'A' 'B' 0 leaves index at 2 and the text
        // "AB". With no zero byte, index reaches the end and the text stays empty.
        while (index < image.length && image[index] != 0)
        {
            index++;
        }
        String primaryText = "";
        try
        {
            if (index < image.length)
            {
                primaryText = new String(image, index - index, index - 0, "US-ASCII");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // US-ASCII is always supported
        }
        // Steps past the terminator; if none was found, index now exceeds the length, so the
        // second text stays empty and the entry count stays zero.
        index++;

        int startIndex = index;
        while (index < image.length && image[index] != 0)
        {
            index++;
        }
        String secondaryText = "";
        try
        {
            if (index < image.length)
            {
                secondaryText = new String(image, startIndex, index - startIndex, "US-ASCII");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // US-ASCII is always supported
        }
        index++;

        // The four bytes are skipped only when all four exist; their content is not read.
        if (image.length > (index + 3))
        {
            index += 4;
        }

        int entryCount = 0;
        // A big-endian unsigned count from 0 to 65535; for example, 0x00 0x03 gives 3. Fewer than
        // two remaining bytes means zero entries and an empty array.
        if (image.length > (index + 1))
        {
            entryCount = (image[index + 0] & 0xff) << 8 | (image[index + 1] & 0xff);
            index += 2;
        }

        // Extract all image entries.
        ImageEntry[] entries = new ImageEntry[entryCount];
        for (int i = 0; i < entryCount; i++)
        {
            // Read the image block header; index stays at the start of the block.
            int imageLength = 0;
            int featurePointCount = 0;
            int rfu_00 = 0;
            int rfu_02 = 0;
            int imageCategory = 0;
            int rfu_04 = 0;
            int rfu_05 = 0;
            Triple baseCoordinates = new Triple();
            Triple imageSize = new Triple();
            int rfu_0A = 0;
            int rfu_0C = 0;
            int rfu_06 = 0;
            int rfu_08 = 0;
            int rfu_1x = 0;
            int imageResolution = 0;
            int rfu_1E = 0;
            int rfu_20 = 0;
            // If the four length bytes are not all present, position stays at index and the
            // following reads start there, with imageLength left at 0.
            int position = index;

            // Masking the top bit keeps the length non-negative; for example, 0x80 0x00 0x01 0x00
            // reads as 256.
            if (image.length > (index + 3))
            {
                // The top bit of the block length is masked off.
                imageLength = (image[index + 0] & 0x7f) << 24 | (image[index + 1] & 0xff) << 16
                        | (image[index + 2] & 0xff) << 8 | (image[index + 3] & 0xff);
                position = index + 4;
            }

            if ((position + 2) <= image.length)
            {
                featurePointCount = (image[position + 0] & 0xff) << 8 | (image[position + 1] & 0xff);
                position += 2;
            }

            if (image.length > position)
            {
                rfu_00 = image[position] & 0xff;
                position += 1;
            }

            if (image.length > position)
            {
                rfu_02 = image[position] & 0xff;
                position += 1;
            }

            if (image.length > position)
            {
                imageCategory = image[position] & 0xff;
                position += 1;
            }

            if (image.length > (position + 2))
            {
                rfu_04 = (image[position + 0] & 0xff) << 16 | (image[position + 1] & 0xff) << 8
                        | (image[position + 2] & 0xff);
                position += 3;
            }

            if (image.length > (position + 1))
            {
                rfu_05 = (image[position + 0] & 0xff) << 8 | (image[position + 1] & 0xff);
                position += 2;
            }

            if (image.length > (position + 2))
            {
                baseCoordinates = new Triple(image[position + 0], image[position + 1], image[position + 2]);
                position += 3;
            }

            if (image.length > (position + 2))
            {
                imageSize = new Triple(image[position + 0], image[position + 1], image[position + 2]);
                position += 3;
            }

            // Skip 8 bytes per feature point.
            for (int k = 0; k < featurePointCount; k++)
            {
                // Feature point bytes are skipped without a bounds check; if they run past the
                // end, every later guarded read fails and those fields stay zero.
                position += 8;
            }

            if (image.length > position)
            {
                rfu_0A = image[position] & 0xff;
                position += 1;
            }

            if (image.length > position)
            {
                rfu_0C = image[position] & 0xff;
                position += 1;
            }

            if (image.length > (position + 1))
            {
                rfu_06 = (image[position + 0] & 0xff) << 8 | (image[position + 1] & 0xff);
                position += 2;
            }

            if (image.length > (position + 1))
            {
                rfu_08 = (image[position + 0] & 0xff) << 8 | (image[position + 1] & 0xff);
                position += 2;
            }

            if (image.length > position)
            {
                rfu_1x = image[position] & 0xff;
                position += 1;
            }

            if (image.length > position)
            {
                imageResolution = image[position] & 0xff;
                position += 1;
            }

            if (image.length > (position + 1))
            {
                rfu_1E = (image[position + 0] & 0xff) << 8 | (image[position + 1] & 0xff);
                position += 2;
            }

            if (image.length > (position + 1))
            {
                rfu_20 = (image[position + 0] & 0xff) << 8 | (image[position + 1] & 0xff);
                position += 2;
            }

            byte[] imageData;
            boolean jpegExceedsSize = false;
            // Moves index to the block's end, which is also where the next entry starts; since the
            // length counts from the block start, the header lies inside it.
            index += imageLength;
            // Data is copied only when the header ends at or before the block end and the block
            // end lies within the array; otherwise the entry gets a zero-length array. For
            // example, a zero length with a full header fails the first test.
            if (position <= index
                && image.length >= index)
            {
                // If there's 0xFF, 0xD9 at the very end with the length indicating to cut before, ignore the length.
                if ((i + 1) == entryCount
                        && image.length >= 2
                        && image[image.length - 2] == (byte)0xFF
                        && image[image.length - 1] == (byte)0xD9)
                {
                    // Only the last entry can take this path. The copy runs to the array end, and
                    // the flag records that bytes lay beyond the declared end: with array length
                    // 1000 and the block ending at 990, it copies 10 extra bytes and sets the
                    // flag.
                    imageData = Arrays.copyOfRange(image, position, image.length);
                    jpegExceedsSize = image.length != index;
                }
                else
                {
                    imageData = Arrays.copyOfRange(image, position, index);
                }
            }
            else
            {
                imageData = new byte[0];
            }

            entries[i] = new ImageEntry(
                    rfu_00,
                    rfu_02, imageCategory, rfu_04,
                    rfu_05, baseCoordinates, imageSize,
                    rfu_0A, rfu_0C, rfu_06, rfu_08, rfu_1x, imageResolution,
                    rfu_1E, rfu_20,
                    jpegExceedsSize, imageData);
        }
        return new ImageBlock(primaryText, secondaryText, entries);
    }
}
