/*
 * Parses the EF.DG5 content through ElementaryFile and keeps, in file order, the value bytes of
 * every top-level element whose tag matches compressedImageTemplate (0x5F 0x40); all other
 * elements are ignored.
 */
package at.valtedor.android.passport;

import java.util.ArrayList;

import at.valtedor.common.Tlv;

/**
 * Compressed image data group.
 */
public final class CompressedImageGroup extends ElementaryFile
{
    private byte[][] compressedImages;


    public CompressedImageGroup(byte[] data)
    {
        super("EF.DG5", data);
        ArrayList compImages = new ArrayList();

        ArrayList elements = getTlvElements();

        for (int i = 0; i < elements.size(); i++)
        {
            Tlv tlv = (Tlv)elements.get(i);
            if (tlv.matchesTag(TagConstants.compressedImageTemplate))
            {
                compImages.add(tlv.getValue());
            }
        }

        // With no matching element the result is a zero-length array, not null.
        compressedImages = (byte[][])compImages.toArray(new byte[0][]);
    }
}
