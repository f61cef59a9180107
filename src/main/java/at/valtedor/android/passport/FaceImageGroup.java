/*
 * Collects BiometricInfoTemplate objects from EF.DG2. Each top-level biometricGroupTemplate
 * element that is constructed is opened, and each of its direct children tagged
 * biometricInfoTemplate becomes one face, kept in document order across all groups.
 */
package at.valtedor.android.passport;

import java.util.ArrayList;

import at.valtedor.common.Tlv;

/**
 * Face image data group.
 */
public final class FaceImageGroup extends ElementaryFile
{
    private ArrayList faces;


    public FaceImageGroup(byte[] data)
    {
        super("EF.DG2", data);
        faces = new ArrayList();

        ArrayList elements = getTlvElements();

        for (int i = 0; i < elements.size(); i++)
        {
            Tlv tlv = (Tlv)elements.get(i);
            // A matching tag that is not constructed is skipped, because only constructed elements
            // are opened for children.
            if (tlv.matchesTag(TagConstants.biometricGroupTemplate)
                    && tlv.isConstructed())
            {
                ArrayList children = tlv.getChildren();
                for (int k = 0; k < children.size(); k++)
                {
                    Tlv sub = (Tlv)children.get(k);
                    if (sub.matchesTag(TagConstants.biometricInfoTemplate))
                    {
                        faces.add(new BiometricInfoTemplate(sub));
                    }
                }
            }
        }
    }


    public final BiometricInfoTemplate getFace(int index)
    {
        // An out-of-range index returns null instead of throwing; with two faces, index 2 or -1
        // gives null.
        if (index < 0 || index >= faces.size())
        {
            return null;
        }
        else
        {
           return (BiometricInfoTemplate)faces.get(index);
        }
    }


    public final int getFaceCount()
    {
        return faces.size();
    }
}
