/*
 * Classifies an NFC-A tag from its ATQA and SAK. A switch on the two values picks a display name,
 * and a few cases also set a TagType. Bit-mask checks then assign eMifareClassic or eType2Check to
 * tags the switch left as eUnknown, and the first UID byte picks a chip name from
 * StatusWords.manufacturers. All work happens in the constructor; the getters only return the
 * results.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.tech.NfcA;

import at.valtedor.status.StatusWords;

public final class NfcATagInfo {
    private String chipName;
    private byte[] atqa = null;
    private short sak = 0;
    /**
     * Stays empty, not null, when no ATQA/SAK pair is listed.
     */
    private String typeName = "";
    private TagType type = TagType.eUnknown;

    public NfcATagInfo(NfcA tagTech, byte[] id) {
        this.atqa = tagTech.getAtqa();
        this.sak = tagTech.getSak();
        // A missing ATQA is treated as two zero bytes, which matches no case and leaves the type
        // eUnknown.
        if (this.atqa == null) {
            this.atqa = new byte[]{0, 0};
        }
        // ATQA byte 1 is the high byte: bytes 0x44, 0x00 give 68.
        int atqaVal = ((this.atqa[1] & 255) << 8) | (this.atqa[0] & 255);
        // The SAK is masked to 0-255 before comparison.
        int sakVal = this.sak & 255;
        // Most matches set only typeName; only 68 with SAK 0 and 3072 set a type here, and every
        // other type comes from the mask checks below.
        switch (atqaVal) {
            case 2:
                switch (sakVal) {
                    case 24:
                        this.typeName = "Mifare Classic 4K";
                        break;
                    case 56:
                        this.typeName = "Mifare Classic 4K (emulated)";
                        break;
                    case 152:
                        this.typeName = "Gemplus MPCOS";
                        break;
                }
                break;
            case 4:
                switch (sakVal) {
                    case 8:
                        this.typeName = "Mifare Classic 1K / Mifare Plus 2K SL1";
                        break;
                    case 9:
                        this.typeName = "Mifare Classic Mini";
                        break;
                    case 16:
                        this.typeName = "Mifare Plus 2K SL2";
                        break;
                    case 17:
                        this.typeName = "Mifare Plus 4K SL2";
                        break;
                    case 24:
                        this.typeName = "Mifare Plus 4K SL1";
                        break;
                    case 32:
                        this.typeName = "Mifare Plus 2K/4K SL3";
                        break;
                    case 40:
                        this.typeName = "JCOP";
                        break;
                    case 136:
                        this.typeName = "Mifare Classic 1K (Infineon)";
                        break;
                }
                break;
            case 8:
                switch (sakVal) {
                    case 56:
                        this.typeName = "Mifare Classic 4K (emulated)";
                        break;
                }
                break;
            case 66:
                switch (sakVal) {
                    case 8:
                        this.typeName = "Mifare Plus 2K SL1";
                        break;
                    case 16:
                        this.typeName = "Mifare Plus 2K SL2";
                        break;
                    case 17:
                        this.typeName = "Mifare Plus 4K SL2";
                        break;
                    case 24:
                        this.typeName = "Mifare Plus 4K SL1";
                        break;
                    case 32:
                        this.typeName = "Mifare Plus 2K/4K SL3";
                        break;
                }
                break;
            case 68:
                switch (sakVal) {
                    case 0:
                        this.typeName = "Mifare Ultralight / NFC Forum Type 2 Tag";
                        this.type = TagType.eType2;
                        break;
                    case 8:
                        this.typeName = "Mifare Plus 2K SL1";
                        break;
                    case 16:
                        this.typeName = "Mifare Plus 2K SL2";
                        break;
                    case 17:
                        this.typeName = "Mifare Plus 4K SL2";
                        break;
                    case 24:
                        this.typeName = "Mifare Plus 4K SL1";
                        break;
                    case 32:
                        this.typeName = "Mifare Plus 2K/4K SL3";
                        break;
                }
                break;
            case 72:
                switch (sakVal) {
                    case 32:
                        this.typeName = "JCOP";
                        break;
                }
                break;
            case 772:
                switch (sakVal) {
                    case 40:
                        this.typeName = "JCOP";
                        break;
                }
                break;
            case 836:
                switch (sakVal) {
                    case 32:
                        this.typeName = "Mifare DESFire / Mifare DESFire EV1";
                        break;
                }
                break;
            // 0x0C00 matches whatever the SAK is.
            case 3072:
                this.typeName = "Topaz / NFC Forum Type 1 Tag";
                this.type = TagType.eType1;
                break;
        }
        // 0xF0BF drops bits 6 and 8-11 of the ATQA before the comparison with 4, so 0x0044 with
        // SAK 8 ("Mifare Plus 2K SL1") still becomes eMifareClassic. Order matters: 0x0004 with
        // SAK 8 would also pass the last check but is claimed here first.
        if (this.type == TagType.eUnknown && ((61631 & atqaVal) == 4 && (sakVal == 1 || sakVal == 8 || sakVal == 9 || sakVal == 16 || sakVal == 40 || sakVal == 136))) {
            this.type = TagType.eMifareClassic;
        }
        // Same mask with ATQA value 2 and a different SAK set; example: 0x0002 with SAK 24 becomes
        // eMifareClassic.
        if (this.type == TagType.eUnknown && ((61631 & atqaVal) == 2 && (sakVal == 16 || sakVal == 17 || sakVal == 24 || sakVal == 56 || sakVal == 152 || sakVal == 184))) {
            this.type = TagType.eMifareClassic;
        }
        // Needs ATQA bits 5-7 and 12-15 to equal 0, 0x40 or 0x80, exactly one of bits 0-4 set,
        // bits 8-11 not equal to 0x0C00, and SAK bits 0x64 clear; example: ATQA 0x0004 with SAK 0
        // reaches eType2Check.
        if (this.type == TagType.eUnknown && (((61664 & atqaVal) == 0 || (61664 & atqaVal) == 64 || (61664 & atqaVal) == 128) && ((atqaVal & 31) == 1 || (atqaVal & 31) == 2 || (atqaVal & 31) == 4 || (atqaVal & 31) == 8 || (atqaVal & 31) == 16) && (atqaVal & 3840) != 3072 && (sakVal & 100) == 0)) {
            this.type = TagType.eType2Check;
        }
        lookupChipName(id);
    }

    // The first UID byte identifies the IC manufacturer.
    public final void lookupChipName(byte[] id) {
        // UIDs shorter than seven bytes, or with an unlisted first byte, leave chipName as an
        // empty string, never null; each call replaces the previous value.
        if (id != null && id.length >= 7) {
            this.chipName = (String) StatusWords.manufacturers.get(Byte.valueOf(id[0]));
            if (this.chipName != null) {
                return;
            }
        }
        this.chipName = "";
    }

    public final byte[] getAtqa() {
        return this.atqa;
    }

    public final short getSak() {
        return this.sak;
    }

    public final String getTypeName() {
        return this.typeName;
    }

    public final String getChipName() {
        return this.chipName;
    }

    public final TagType getType() {
        return this.type;
    }
}
