/*
 * Starts with a zero-length array and scans the top-level EF.SOD elements for sequenceTag (0x30).
 */
package at.valtedor.android.passport;

import java.util.ArrayList;

import at.valtedor.common.Tlv;

/**
 * Document security object.
 * Keeps the value of a top-level sequence tag.
 */
public final class SecurityObjectGroup extends ElementaryFile
{
    private byte[] securityObject;

    public SecurityObjectGroup(byte[] data)
    {
        super("EF.SOD", data);
        securityObject = new byte[0];

        ArrayList elements = getTlvElements();

        for (int i = 0; i < elements.size(); i++)
        {
            Tlv tlv = (Tlv)elements.get(i);

            // With several matches the last one wins, since each assignment replaces the previous
            // value.
            if (tlv.matchesTag(TagConstants.sequenceTag))
            {
                securityObject = tlv.getValue();
            }

        }
    }
}
