/*
 * Walks the children of a constructed TLV element once, in the constructor. Data-block elements
 * become ImageBlock objects, whether they sit directly under the element or inside a block
 * template. The last constructed authentication element is kept as CardConfig. getCount and
 * getItem then read the collected list in the order met.
 */
package at.valtedor.android.passport;

import at.valtedor.common.Tlv;
import java.util.ArrayList;

/**
 * Collects the data blocks of a constructed TLV element.
 */
public final class BiometricInfoTemplate {

    /**
     * Parses the TLV element.
     *
     * @param data constructed TLV element
     */
    public BiometricInfoTemplate(Tlv data) {
        this.securityInfo = null;
        this.ldsVersion = "";
        this.unicodeVersion = "";
        // A non-constructed element leaves no blocks and securityInfo null.
        this.imageBlocks = new ArrayList();
        if (data.isConstructed()) {
            ArrayList dgElements = data.getChildren();
            // read all child elements
            for (int i = 0; i < dgElements.size(); i++) {
                Tlv fileTlv = (Tlv)dgElements.get(i);
                // Only constructed authentication elements are kept, and a later one replaces an
                // earlier one.
                if (fileTlv.matchesTag(TagConstants.authenticationTag) && fileTlv.isConstructed()) {
                    // CardConfig receives the whole constructed element, not just its value.
                    this.securityInfo = new CardConfig(fileTlv);
                } else if (fileTlv.matchesTag(TagConstants.biometricDataBlock)) {
                    // Blocks are appended in the order met, so a direct block placed before a
                    // template precedes the template's blocks.
                    this.imageBlocks.add(ImageBlock.parse(fileTlv.getValue()));
                } else if (fileTlv.matchesTag(TagConstants.biometricDataBlockTemplate)) {
                    // Only one level inside a template is searched; other child tags and nested
                    // templates are skipped.
                    ArrayList imageElements = fileTlv.getChildren();
                    for (int ii = 0; ii < imageElements.size(); ii++) {
                        Tlv imageTlv = (Tlv)imageElements.get(ii);
                        if (imageTlv.matchesTag(TagConstants.biometricDataBlock)) {
                            this.imageBlocks.add(ImageBlock.parse(imageTlv.getValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Obtains the number of data blocks.
     *
     * @return number of data blocks
     */
    public final int getCount() {
        return this.imageBlocks.size();
    }

    /**
     * Obtains a data block based on index.
     *
     * @param index index of data block to retrieve (0-based)
     * @return the data block at the specified index or <code>null</code> if index is invalid
     */
    public final ImageBlock getItem(int index) {
        // An out-of-range index returns null instead of throwing.
        if ((index >= 0) && (index < this.imageBlocks.size())) {
            // The raw list needs the cast; only ImageBlock results are ever added.
            return (ImageBlock)this.imageBlocks.get(index);
        } else {
            return null;
        }
    }

    private CardConfig securityInfo;
    private String ldsVersion;
    private String unicodeVersion;
    private ArrayList imageBlocks;
}
