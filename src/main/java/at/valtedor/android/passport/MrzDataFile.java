package at.valtedor.android.passport;

import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;
import java.util.ArrayList;

/**
 * Provides data from EF.DG1 file.
 */
public final class MrzDataFile extends ElementaryFile {
    /**
     * Parses DG1 data.
     *
     * @param data Data Group 1 raw data
     */
    public MrzDataFile(byte[] data) {
        super("EF.DG1", data);
        // mrzInfo stays null when no MRZ element is present. If there are several, the last one
        // wins.
        this.mrzInfo = null;
        ArrayList dgElements = this.getTlvElements();
        for (int i = 0; i < dgElements.size(); i++) {
            Tlv infoTlv = (Tlv)dgElements.get(i);
            if (infoTlv.matchesTag(TagConstants.mrzData)) {
                byte[] infoData = infoTlv.getValue();
                // The text is decoded as UTF-8. MrzRecord parses it only at 88, 72 or 90
                // characters.
                this.mrzInfo = new MrzRecord(HexCodec.toUtf8(infoData));
            }
        }
    }

    /**
     * Obtains MRZ data.
     *
     * @return MRZ of the document
     */
    public final MrzRecord getMrzInfo() {
        return this.mrzInfo;
    }

    private MrzRecord mrzInfo;
}
