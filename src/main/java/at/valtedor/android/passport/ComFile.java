package at.valtedor.android.passport;

import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides data from EF.COM file.
 */
public final class ComFile extends ElementaryFile {
    /**
     * Parses COM file data.
     *
     * @param data TLV data
     */
    public ComFile(byte[] data) {
        super("EF.COM", data);
        this.ldsVersion = "";
        this.unicodeVersion = "";
        // The list stays empty unless a tag list element is found. In that case containsTag is
        // false for every name, EF.COM included.
        this.tagList = new String[0];
        // list of contained file names, EF.COM and EF.SOD included
        ArrayList validTags = new ArrayList();
        validTags.add("EF.COM");
        validTags.add("EF.SOD");
        // map tag objects to tag names
        HashMap dataGroupNames = new HashMap();
        // The map is keyed by the hex form of each group tag so that tags read from the list can
        // be looked up. EF.COM and EF.SOD are excluded so the tag list cannot add them again.
        for (Object item : TagConstants.dataGroupInfos.entrySet()) {
            Map.Entry dg = (Map.Entry) item;
            if (!"EF.COM".equals(dg.getKey()) && !"EF.SOD".equals(dg.getKey())) {
                dataGroupNames.put(HexCodec.toHex(((DataGroupInfo) dg.getValue()).groupTag), dg.getKey());
            }
        }
        ArrayList dgElements = this.getTlvElements();
        // read all child elements
        for (int i = 0; i < dgElements.size(); i++) {
            Tlv infoTlv = (Tlv)dgElements.get(i);
            if (infoTlv.matchesTag(TagConstants.ldsVersion)) {
                String lds = HexCodec.toAscii(infoTlv.getValue());
                // Four characters such as "0107" become "01.07"; other lengths are kept as read.
                if (lds.length() == 4) lds = lds.substring(0, 2) + "." + lds.substring(2, 4);
                this.ldsVersion = lds;
            } else if (infoTlv.matchesTag(TagConstants.unicodeVersion)) {
                String uni = HexCodec.toAscii(infoTlv.getValue());
                // Six characters such as "040000" become "04.00.00"; other lengths are kept as
                // read.
                if (uni.length() == 6) uni = uni.substring(0, 2) + "." + uni.substring(2, 4) + "." + uni.substring(4, 6);
               this.unicodeVersion = uni;
            } else if (infoTlv.matchesTag(TagConstants.tagList)) {
                byte[] tagOctets = infoTlv.getValue();
                int tagIndex = 0;
                // Unknown tags are skipped. When readTag yields nothing, the index advances one
                // byte so the loop always ends.
                while (tagIndex < tagOctets.length) {
                    byte[] tagId = Tlv.readTag(tagOctets, tagIndex);
                    if ((tagId != null) && (tagId.length > 0)) {
                        tagIndex += tagId.length;
                        String knownName = (String)dataGroupNames.get(HexCodec.toHex(tagId));
                        if (knownName != null) validTags.add(knownName);
                    } else {
                        tagIndex++;
                    }
                }
                this.tagList = (String[]) validTags.toArray(new String[0]);
                // sort array for binary search
                Arrays.sort(this.tagList);
            }
        }
    }

    /**
     * Creates a new, empty COM file object.
     *
     * @param description source file description
     */
    public ComFile(String description) {
        // Creates a file with no bytes, so every field keeps its empty default.
        super("EF.COM", description);
        this.ldsVersion = "";
        this.unicodeVersion = "";
        this.tagList = new String[0];
    }

    /**
     * Determines whether the COM file contains a reference to the specified file.
     *
     * @param fileName file name to check for
     * @return <code>true</code> if the specified file is contained in this COM file
     */
    public final boolean containsTag(String fileName) {
        return Arrays.binarySearch(this.tagList, fileName) >= 0;
    }

    private String ldsVersion;
    private String unicodeVersion;
    private String[] tagList;
}
