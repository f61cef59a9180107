/*
 * Decodes the EF.DG12 content into four strings and two image byte arrays by walking the top-level
 * TLV elements from ElementaryFile and dispatching on each tag. Every field starts empty, and a
 * recognised tag overwrites its field, so when a tag repeats, the last occurrence wins.
 * Unrecognised tags are ignored.
 */
package at.valtedor.android.passport;

import java.util.ArrayList;

import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;

/**
 * Additional document details data group.
 */
public final class DocumentDetailsGroup extends ElementaryFile
{
    private String issuingAuthority;
    private String dateOfIssue;
    private String personalizationTime;
    private String personalizationSystemSerial;
    private byte[] frontImage;
    private byte[] rearImage;

    public DocumentDetailsGroup(byte[] data)
    {
        super("EF.DG12", data);
        // These defaults make each getter return an empty string or a zero-length array for any
        // tag the file lacks.
        issuingAuthority = "";
        dateOfIssue = "";
        frontImage = new byte[0];
        rearImage = new byte[0];
        personalizationTime = "";
        personalizationSystemSerial = "";

        ArrayList elements = getTlvElements();

        for (int i = 0; i < elements.size(); i++)
        {
            Tlv tlv = (Tlv)elements.get(i);

            if (tlv.matchesTag(TagConstants.tagList))
            {
                // the tag list is skipped
            }
            else if (tlv.matchesTag(TagConstants.issuingAuthorityTag))
            {
                issuingAuthority = HexCodec.toUtf8(tlv.getValue());
            }
            else if (tlv.matchesTag(TagConstants.dateOfIssueTag))
            {
                // Only two lengths are accepted: 8 bytes are read as ASCII text, and 4 bytes go
                // through HexCodec.toHex; any other length leaves the field at its default, or at
                // the value an earlier occurrence set.
                if (tlv.getValueLength() == 8)
                {
                    dateOfIssue = HexCodec.toAscii(tlv.getValue());
                }
                else if (tlv.getValueLength() == 4)
                {
                    dateOfIssue = HexCodec.toHex(tlv.getValue());
                }
            }
            else if (tlv.matchesTag(TagConstants.personalizationTimeTag))
            {
                // Same scheme with lengths 14 (ASCII) and 7 (toHex); a 10-byte value, for example,
                // is skipped.
                if (tlv.getValueLength() == 14)
                {
                    personalizationTime = HexCodec.toAscii(tlv.getValue());
                }
                else if (tlv.getValueLength() == 7)
                {
                    personalizationTime = HexCodec.toHex(tlv.getValue());
                }
            }
            else if (tlv.matchesTag(TagConstants.personalizationSystemSerialTag))
            {
                personalizationSystemSerial = HexCodec.toUtf8(tlv.getValue());
            }
            else if (tlv.matchesTag(TagConstants.frontImageTag))
            {
                // The value array is stored as is, and the getters hand out this same array.
                frontImage = tlv.getValue();
            }
            else if (tlv.matchesTag(TagConstants.rearImageTag))
            {
                rearImage = tlv.getValue();
            }
        }
    }

    public final String getIssuingAuthority()
    {
        return issuingAuthority;
    }

    public final String getDateOfIssue()
    {
        return dateOfIssue;
    }

    public final String getPersonalizationTime()
    {
        return personalizationTime;
    }

    public final String getPersonalizationSystemSerial()
    {
        return personalizationSystemSerial;
    }

    public final byte[] getFrontImage()
    {
        return frontImage;
    }

    public final byte[] getRearImage()
    {
        return rearImage;
    }
}
