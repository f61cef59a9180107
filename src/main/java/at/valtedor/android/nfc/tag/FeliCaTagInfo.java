/*
 * Collects what a FeliCa tag reports, all in one constructor pass: it splits the IDm and PMm taken
 * from the Android NfcF tech, asks a FelicaReader for the card's system codes and specification
 * version, and then reads each system through TagInfo.readTag. The reader is connected once and
 * queried for system codes and version data; for a Lite system without NDEF it also makes two raw
 * block reads. It is then disconnected before the per-system TagInfo reads run. Results land in
 * fields that the getters return as they are, and nothing is read again after construction.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.tech.NfcF;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.felica.AccessMode;
import at.valtedor.android.felica.CardIdentity;
import at.valtedor.android.felica.FelicaReader;
import at.valtedor.android.felica.TagInfo;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public final class FeliCaTagInfo {
    /**
     * Two-byte system codes matched against every code the card reports to set the NDEF, Lite and
     * Sony flags and their IDm blocks.
     */
    public static final byte[] NDEF_SYSTEM_CODE = {18, -4};
    public static final byte[] LITE_SYSTEM_CODE = {-120, -76};
    public static final byte[] SONY_SYSTEM_CODE = {-2, -31};
    public static final byte[] ANY_SYSTEM_CODE = {-1, -1};
    /**
     * Compared with idmType, which is the first two IDm bytes with the upper nibble of byte 0
     * cleared; all three end in -2, which the constructor tests first.
     */
    public static final byte[] RANDOM_ID_RULE = {1, -2};
    public static final byte[] NO_ID_RULE = {2, -2};
    public static final byte[] SONY_ID_RULE = {3, -2};
    /**
     * Keyed by Byte and looked up with PMm byte 1; the unmodifiable wrapper makes put throw
     * UnsupportedOperationException on this shared instance.
     */
    public static final Map MANUFACTURER_NAMES = Collections.unmodifiableMap(new ManufacturerMap());
    private byte[] idm;
    private byte[] idmType;
    private byte[] idmNumber;
    private byte[] pmm;
    private byte[] pmmPrefix;
    private String manufacturerName;
    private String pmmByte2Info;
    private String pmmByte3Info;
    private String pmmByte4Info;
    private String pmmByte5Info;
    private String pmmByte6Info;
    private String pmmByte7Info;
    private boolean hasNdefSystem;
    private byte[] ndefSystemBlock;
    private boolean hasLiteSystem;
    private byte[] liteSystemBlock;
    private boolean hasSonySystem;
    private byte[] sonySystemBlock;
    private boolean hasSystemInfo;
    private int infoFormat;
    private int systemVersion;
    private int optionCount;
    private int[] optionValues;
    private CardIdentity[] systemCodeBlocks;
    private ArrayList serviceInfos;
    /**
     * Upper nibble of IDm byte 0, so 0 to 15; it is also the list index at which the polled system
     * code is inserted when the card's own list lacks it.
     */
    private int blockOffset;
    private boolean allReadable = false;
    private FeliCaIdType idType = FeliCaIdType.eUnknown;

    public FeliCaTagInfo(NfcF tagTech, byte[] id) {
        byte[] tmpPmm = tagTech.getManufacturer();
        byte[] systemCode = tagTech.getSystemCode();
        ArrayList systemCodeList = new ArrayList();
        // Null or short IDs fall back to all-zero arrays, so later indexing stays in bounds;
        // blockOffset is then 0.
        if (id != null && id.length >= 8) {
            this.idm = id;
            this.idmType = Arrays.copyOf(this.idm, 2);
            // Example: IDm byte 0 of 0x12 gives blockOffset 1 and idmType[0] 0x02, while idm keeps
            // 0x12 because idmType is a copy.
            this.blockOffset = (this.idmType[0] >>> 4) & 15;
            this.idmType[0] = (byte) (this.idmType[0] & 15);
            this.idmNumber = Arrays.copyOfRange(this.idm, 2, 8);
        } else {
            this.idm = new byte[8];
            this.blockOffset = 0;
            this.idmType = new byte[2];
            this.idmNumber = new byte[6];
        }
        this.idType = FeliCaIdType.eUnknown;
        // Only IDm types whose second byte is -2 are classified; every other type stays eUnknown.
        if (this.idmType[1] == -2) {
            if (Arrays.equals(this.idmType, RANDOM_ID_RULE)) {
                this.idType = FeliCaIdType.eRandom;
            } else if (Arrays.equals(this.idmType, NO_ID_RULE)) {
                this.idType = FeliCaIdType.eNoRule;
            } else if (Arrays.equals(this.idmType, SONY_ID_RULE)) {
                this.idType = FeliCaIdType.eSonyDefined;
            }
        }
        if (tmpPmm != null && tmpPmm.length >= 8) {
            this.pmm = tmpPmm;
            this.pmmPrefix = Arrays.copyOf(this.pmm, 2);
            // Null when the byte has no entry in ManufacturerMap.
            this.manufacturerName = (String) MANUFACTURER_NAMES.get(Byte.valueOf(this.pmmPrefix[1]));
            // PMm bytes 2 to 7 each encode a response time; formatDelay gives null for a zero
            // byte.
            this.pmmByte2Info = formatDelay(this.pmm[2], 2);
            this.pmmByte3Info = formatDelay(this.pmm[3], 3);
            this.pmmByte4Info = formatDelay(this.pmm[4], 4);
            this.pmmByte5Info = formatDelay(this.pmm[5], 5);
            this.pmmByte6Info = formatDelay(this.pmm[6], 6);
            this.pmmByte7Info = formatDelay(this.pmm[7], 7);
        } else {
            this.pmm = new byte[8];
            this.pmmPrefix = new byte[2];
            this.manufacturerName = null;
            this.pmmByte2Info = null;
            this.pmmByte3Info = null;
            this.pmmByte4Info = null;
            this.pmmByte5Info = null;
            this.pmmByte6Info = null;
            this.pmmByte7Info = null;
        }
        this.hasNdefSystem = false;
        this.ndefSystemBlock = null;
        this.hasLiteSystem = false;
        this.liteSystemBlock = null;
        this.hasSonySystem = false;
        this.sonySystemBlock = null;
        // A failed connect is swallowed; the requests below still run, and each result is
        // null-checked before use.
        FelicaReader rdr = new FelicaReader(tagTech, null);
        try {
            rdr.connect();
        } catch (Exception e) {
        }
        byte[] systemCodeResponse = rdr.requestSystemCode();
        boolean systemCodeFound = false;
        if (systemCodeResponse != null) {
            // The response is read as consecutive two-byte system codes, and the pair index i / 2
            // is the system number.
            for (int i = 0; i < systemCodeResponse.length; i += 2) {
                // One copy per system, so the system-nibble edit changes neither idm nor another
                // system's IDm.
                byte[] blockId = Arrays.copyOf(this.idm, this.idm.length);
                byte[] curSystemCode = Arrays.copyOfRange(systemCodeResponse, i, i + 2);
                // The upper nibble of the IDm selects the system.
                blockId[0] = (byte) ((blockId[0] & 15) | ((i / 2) << 4 & 240));
                // Example: idm[0] 0x01 and the third pair (i = 4) give blockId[0] 0x21; system
                // numbers of 16 or more lose their high bits to the 240 mask.
                systemCodeList.add(new CardIdentity(curSystemCode, i / 2, blockId));
                // If a code repeats, the later system's blockId replaces the earlier one.
                if (Arrays.equals(curSystemCode, NDEF_SYSTEM_CODE)) {
                    this.hasNdefSystem = true;
                    this.ndefSystemBlock = blockId;
                }
                if (Arrays.equals(curSystemCode, LITE_SYSTEM_CODE)) {
                    this.hasLiteSystem = true;
                    this.liteSystemBlock = blockId;
                }
                if (Arrays.equals(curSystemCode, SONY_SYSTEM_CODE)) {
                    this.hasSonySystem = true;
                    this.sonySystemBlock = blockId;
                }
                // Records whether the code Android reported for this tag is already in the list.
                if (systemCode != null && Arrays.equals(systemCode, curSystemCode)) {
                    systemCodeFound = true;
                }
            }
        }
        // A missing polled code is still added so that it gets read; its CardIdentity uses the
        // unchanged idm, whose upper nibble already equals blockOffset.
        if (!systemCodeFound && systemCode != null && systemCode.length >= 2) {
            // Example: blockOffset 1 with two listed systems inserts at index 1 and moves the
            // second one to index 2; with an empty list the code is appended.
            if (this.blockOffset < systemCodeList.size()) {
                systemCodeList.add(this.blockOffset, new CardIdentity(systemCode, this.blockOffset, this.idm));
            } else {
                systemCodeList.add(new CardIdentity(systemCode, this.blockOffset, this.idm));
            }
            if (Arrays.equals(systemCode, NDEF_SYSTEM_CODE)) {
                this.hasNdefSystem = true;
                this.ndefSystemBlock = this.idm;
            }
            if (Arrays.equals(systemCode, LITE_SYSTEM_CODE)) {
                this.hasLiteSystem = true;
                this.liteSystemBlock = this.idm;
            }
            if (Arrays.equals(systemCode, SONY_SYSTEM_CODE)) {
                this.hasSonySystem = true;
                this.sonySystemBlock = this.idm;
            }
        }
        // A usable reply needs at least four bytes and a zero first byte; otherwise the version
        // and option fields are cleared and hasSystemInfo is false.
        byte[] sysData = rdr.requestSpecificationVersion();
        if (sysData == null || sysData.length < 4 || sysData[0] != 0) {
            // infoFormat keeps its default 0 on this path, so the format-0 getters still return
            // values built from these zeros.
            this.hasSystemInfo = false;
            this.systemVersion = 0;
            this.optionCount = 0;
            this.optionValues = new int[0];
        } else {
            this.hasSystemInfo = true;
            this.infoFormat = 0;
            // Version and option values are little-endian 16-bit numbers: bytes 0x10, 0x80 give
            // 0x8010.
            this.systemVersion = (sysData[1] & 255) | ((sysData[2] << 8) & 65280);
            this.optionCount = sysData[3] & 255;
            this.optionValues = new int[this.optionCount];
            // When the reply holds fewer than optionCount pairs, optionValues keeps optionCount
            // zero entries.
            if (sysData.length - 4 >= this.optionCount * 2) {
                for (int i2 = 0; i2 < this.optionValues.length; i2++) {
                    this.optionValues[i2] = (sysData[(i2 * 2) + 4] & 255) | ((sysData[(i2 * 2) + 5] << 8) & 65280);
                }
            }
        }
        this.systemCodeBlocks = (CardIdentity[]) systemCodeList.toArray(new CardIdentity[0]);
        this.serviceInfos = new ArrayList();
        // A Lite system with no NDEF system gets two raw block reads; a second reply of at least
        // 16 bytes with cv[3] == 1 makes the Lite block the NDEF system.
        if (this.hasLiteSystem && !this.hasNdefSystem) {
            byte[] av = rdr.readBlocksRaw(this.liteSystemBlock, 11, AccessMode.eNormal, 132);
            // The second read's numeric argument is 11 unless the first reply has 16 bytes or
            // more; then av[0] becomes the high byte and the top two bits of av[1] are added, so
            // av 0x01, 0xFF gives 0x01CB.
            byte[] cv = rdr.readBlocksRaw(this.liteSystemBlock, (av == null || av.length < 16) ? 11 : ((av[0] << 8) & 65280) | 11 | (av[1] & 192), AccessMode.eNormal, 136);
            if (cv != null) {
                if (cv.length >= 16 && cv[3] == 1) {
                    this.hasNdefSystem = true;
                    this.ndefSystemBlock = this.liteSystemBlock;
                }
            }
        }
        // Disconnect errors are ignored as well; isAuthenticated is still queried afterwards.
        try {
            rdr.disconnect();
        } catch (Exception e2) {
        }
        // Seed value only: each non-null TagInfo below overwrites it, so the last one read
        // decides, and this reader state stands only when none is returned.
        this.allReadable = rdr.isAuthenticated();
        // A card that listed no Sony system code is still flagged when PMm byte 1 is -32 (the
        // RC-S926 entry in ManufacturerMap) and its IDm type equals SONY_ID_RULE.
        if (!this.hasSonySystem && this.pmmPrefix[1] == -32 && Arrays.equals(this.idmType, SONY_ID_RULE)) {
            this.hasSonySystem = true;
            this.sonySystemBlock = this.idm;
        }
        // Systems are read in systemCodeBlocks order, including any inserted polled code; null
        // results are skipped, so service indexes can differ from system indexes.
        for (CardIdentity ci : this.systemCodeBlocks) {
            TagInfo si = TagInfo.readTag(tagTech, ci);
            if (si != null) {
                this.serviceInfos.add(si);
                this.allReadable = si.isReadable();
            }
        }
    }

    // Formats the response time encoded in a PMm byte.
    private static String formatDelay(byte data, int pos) {
        // A zero byte yields null, the same value the constructor stores when PMm is missing.
        if (data == 0) {
            return null;
        }
        // Bits 0-2 give srRam, bits 3-5 give srRom and bits 6-7 give bw; the masks after each
        // shift pick the same bits for negative bytes too.
        int srRam = data & 7;
        int srRom = (data >>> 3) & 7;
        int bw = (data >>> 6) & 3;
        StringBuilder bd = new StringBuilder();
        // Bytes 3 and 7 get a fixed time of (srRam + 1) * 302 * 4^bw thousandths, printed with
        // three decimals and a trailing 0; example 0x41 has srRam 1 and bw 1, which gives 2416,
        // shown as "2.4160 ms".
        if (pos == 7 || pos == 3) {
            // The "000" prefix keeps three digits after the point for values under 1000, so 302
            // prints as "0.3020".
            String delayStr = "000" + (srRam + 1) * 302 * (1 << bw) * (1 << bw);
            bd.append(Integer.toString((srRam + 1) * 302 * (1 << bw) * (1 << bw) / 1000));
            bd.append(".");
            bd.append(delayStr.substring(delayStr.length() - 3));
            bd.append("0");
        } else {
            // Other bytes print a formula in n with the base 0.302 * 4^bw; example 0x4A gives
            // "1.2080 * (2 * n + 3) ms".
            switch (bw) {
                case 0:
                    bd.append("0.3020 * (");
                    break;
                case 1:
                    bd.append("1.2080 * (");
                    break;
                case 2:
                    bd.append("4.8320 * (");
                    break;
                case 3:
                    bd.append("19.3280 * (");
                    break;
            }
            bd.append(srRom + 1);
            bd.append(" * n + ");
            bd.append(srRam + 1);
            bd.append(")");
        }
        bd.append(" ms");
        return bd.toString();
    }

    public static String getTechName() {
        return "FeliCa";
    }

    /**
     * Indexes follow the order in which TagInfo results were added; an out-of-range index gives
     * null instead of throwing.
     */
    public final TagInfo getServiceInfo(int i) {
        if (i >= 0 && i < this.serviceInfos.size()) {
            return (TagInfo) this.serviceInfos.get(i);
        }
        return null;
    }

    public final boolean isAllReadable() {
        return this.allReadable;
    }

    /**
     * The getters return the internal arrays, so a caller's changes show up in this object.
     */
    public final byte[] getIdmType() {
        return this.idmType;
    }

    public final byte[] getIdmNumber() {
        return this.idmNumber;
    }

    public final FeliCaIdType getIdType() {
        return this.idType;
    }

    public final byte[] getPmm() {
        return this.pmm;
    }

    public final byte[] getPmmPrefix() {
        return this.pmmPrefix;
    }

    public final String getManufacturerName() {
        return this.manufacturerName;
    }

    public final String getPmmByte2Info() {
        return this.pmmByte2Info;
    }

    public final String getPmmByte3Info() {
        return this.pmmByte3Info;
    }

    public final String getPmmByte4Info() {
        return this.pmmByte4Info;
    }

    public final String getPmmByte5Info() {
        return this.pmmByte5Info;
    }

    public final String getPmmByte6Info() {
        return this.pmmByte6Info;
    }

    public final String getPmmByte7Info() {
        return this.pmmByte7Info;
    }

    public final boolean hasSystemInfo() {
        return this.hasSystemInfo;
    }

    /**
     * With bit 15 set, bits 0-11 print as three hex digits (0x8010 gives "010"); otherwise the
     * whole value prints in decimal (0x0010 gives "16").
     */
    public final String getVersionString() {
        switch (this.infoFormat) {
            case 0:
                return (this.systemVersion & 32768) != 0 ? Integer.toHexString((this.systemVersion >>> 8) & 15) + Integer.toHexString((this.systemVersion >>> 4) & 15) + Integer.toHexString(this.systemVersion & 15) : Integer.toString(this.systemVersion);
            default:
                return null;
        }
    }

    /**
     * The label depends on optionCount: 0 and 1 map to string resources, and any other count
     * prints the unknown label with the count in hex from HexCodec.
     */
    public final String getCardType() {
        switch (this.infoFormat) {
            case 0:
                switch (this.optionCount) {
                    case 0:
                        return NFCTagInfoApplication.getStringById(R.string.AES_card);
                    case 1:
                        return NFCTagInfoApplication.getStringById(R.string.AES_DES_card);
                    default:
                        return NFCTagInfoApplication.getStringById(R.string.unknown) + " (0x" + HexCodec.toHex(new byte[]{(byte) (this.optionCount & 255)}) + ")";
                }
            default:
                return null;
        }
    }

    /**
     * Writes one line per option value: the first is labelled with the DES option string, later
     * ones with the unknown-option label and their index, and each value is formatted as in
     * getVersionString.
     */
    public final String getOptionsText() {
        switch (this.infoFormat) {
            case 0:
                StringBuilder optionsTextBuf = new StringBuilder();
                for (int i = 0; i < this.optionValues.length; i++) {
                    switch (i) {
                        case 0:
                            optionsTextBuf.append(NFCTagInfoApplication.getStringById(R.string.DES_option));
                            break;
                        default:
                            optionsTextBuf.append(NFCTagInfoApplication.getStringById(R.string.unknown_option)).append(" ").append(i);
                            break;
                    }
                    optionsTextBuf.append(": ");
                    if ((this.optionValues[i] & 32768) != 0) {
                        optionsTextBuf.append(Integer.toHexString((this.optionValues[i] >>> 8) & 15)).append(Integer.toHexString((this.optionValues[i] >>> 4) & 15)).append(Integer.toHexString(this.optionValues[i] & 15));
                    } else {
                        optionsTextBuf.append(Integer.toString(this.optionValues[i]));
                    }
                    optionsTextBuf.append("\n");
                }
                return optionsTextBuf.toString();
            default:
                return null;
        }
    }

    /**
     * The array holds the card-listed systems in response order, plus the polled code inserted at
     * blockOffset when it was missing.
     */
    public final CardIdentity[] getSystemCodeBlocks() {
        return this.systemCodeBlocks;
    }

    public final boolean hasServices() {
        return this.serviceInfos.size() > 0;
    }

    public final int getServiceCount() {
        return this.serviceInfos.size();
    }

    public final boolean hasNdefSystem() {
        return this.hasNdefSystem;
    }

    public final byte[] getNdefSystemBlock() {
        return this.ndefSystemBlock;
    }

    public final boolean hasLiteSystem() {
        return this.hasLiteSystem;
    }

    public final byte[] getLiteSystemBlock() {
        return this.liteSystemBlock;
    }
}
