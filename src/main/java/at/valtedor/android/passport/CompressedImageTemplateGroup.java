/*
 * Built like CompressedImageGroup and also under the name "EF.DG5", but it collects the values of
 * top-level compressedImageExtended (0x5F 0x43) elements, in the order they appear.
 */
package at.valtedor.android.passport;

import java.util.ArrayList;

import at.valtedor.common.Tlv;

public final class CompressedImageTemplateGroup extends ElementaryFile
{
    private byte[][] compressedImageTemplates;

    public CompressedImageTemplateGroup(byte[] data)
    {
        super("EF.DG5", data);
        ArrayList compImageTemplates = new ArrayList();

        ArrayList elements = getTlvElements();

        for (int i = 0; i < elements.size(); i++)
        {
            Tlv tlv = (Tlv)elements.get(i);
            if (tlv.matchesTag(TagConstants.compressedImageExtended))
            {
                compImageTemplates.add(tlv.getValue());
            }
        }

        // An empty match list gives a zero-length array rather than null.
        compressedImageTemplates = (byte[][])compImageTemplates
                .toArray(new byte[0][]);
    }

}
