/*
 * Decodes a sector trailer: key A at bytes 0-5, access bits at 6-8, a user byte at 9 and key B at
 * 10-15. The constructor checks each 4-bit access group C1, C2, C3 against its stored complement
 * and keeps them only when all three match. Every access query picks one bit per block from these
 * groups through bitMask and maps the three-bit pattern, read here as C1C2C3, to an AccessMode.
 * Whether key B is readable, from getKeyBReadAccess, changes the data-block answers and how bytes
 * 9-15 are shown. Key bytes are shown only after setKeyA or setKeyB, or for key B when it is
 * readable.
 */
package at.valtedor.android.appid;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.common.HexCodec;

import java.util.Arrays;

public final class SectorTrailer extends Block {
    private int blockCount;
    private byte accessC1;
    private byte accessC2;
    private byte accessC3;
    private boolean firstSector;
    private boolean hasKeyA;
    private boolean hasKeyB;
    private byte userByte;
    private boolean valid;

    public SectorTrailer(int index, byte[] bytes, int sector) {
        super(index, bytes);
        this.blockCount = Sector.blocksPerSector(sector);
        this.firstSector = sector == 0;
        this.valid = false;
        this.userByte = (byte) 0;
        this.accessC1 = (byte) 0;
        this.accessC2 = (byte) 0;
        this.accessC3 = (byte) 0;
        this.hasKeyA = false;
        this.hasKeyB = false;
        if (this.data == null || this.data.length != 16) {
            return;
        }
        this.userByte = this.data[9];
        // Each access bit group is stored once inverted and once plain
        byte c1Inverted = (byte) ((~(this.data[6] >> 0)) & 15);
        // Byte 6 holds ~C1 low and ~C2 high, byte 7 ~C3 low and C1 high, byte 8 C2 low and C3
        // high; e.g. FF 07 80 gives C1=0, C2=0, C3=8.
        byte c1Plain = (byte) ((this.data[7] >> 4) & 15);
        byte c2Inverted = (byte) ((~(this.data[6] >> 4)) & 15);
        byte c2Plain = (byte) ((this.data[8] >> 0) & 15);
        byte c3Inverted = (byte) ((~(this.data[7] >> 0)) & 15);
        byte c3Plain = (byte) ((this.data[8] >> 4) & 15);
        // A missing block leaves all zeros, so ~0 gives 15 against 0, and the trailer stays
        // invalid with every group 0.
        if (c1Inverted != c1Plain || c2Inverted != c2Plain || c3Inverted != c3Plain) {
            return;
        }
        this.accessC1 = c1Inverted;
        this.accessC2 = c2Inverted;
        this.accessC3 = c3Inverted;
        this.valid = true;
        // When key B can be read as data its bytes are taken as known, so the text forms show
        // them.
        this.hasKeyB = getKeyBReadAccess() != AccessMode.eNever;
    }

    /**
     * Wraps the localized label in a font tag of the given color; eKeyAB yields both labels joined
     * by '|'. A null mode throws from the switch.
     */
    public static String toHtml(AccessMode accessMode, String neverColor, String keyAColor, String keyBColor) {
        StringBuilder sb = new StringBuilder();
        switch (accessMode) {
            case eKeyA:
                sb.append("<font color=\"").append(keyAColor).append("\">").append(NFCTagInfoApplication.getStringById(R.string.key_a)).append("</font>");
                break;
            case eKeyB:
                sb.append("<font color=\"").append(keyBColor).append("\">").append(NFCTagInfoApplication.getStringById(R.string.key_b)).append("</font>");
                break;
            case eKeyAB:
                sb.append("<font color=\"").append(keyAColor).append("\">").append(NFCTagInfoApplication.getStringById(R.string.key_a)).append("</font>|<font color=\"").append(keyBColor).append("\">").append(NFCTagInfoApplication.getStringById(R.string.key_b)).append("</font>");
                break;
            case eNever:
                sb.append("<font color=\"").append(neverColor).append("\">").append(NFCTagInfoApplication.getStringById(R.string.never)).append("</font>");
                break;
        }
        return sb.toString();
    }

    // Bit of the access condition group that covers the given block
    private byte bitMask(int block) {
        if (block < 0 || block >= this.blockCount) {
            // Out of range gives all ones, so the tests below then compare whole nibbles rather
            // than one bit.
            return (byte) -1;
        }
        // With 4 blocks the divisor is 1, so blocks 0-3 use bits 1, 2, 4, 8; with 16 it is 5, so
        // blocks 0-4 use 1, 5-9 use 2, 10-14 use 4 and trailer 15 uses 8.
        return (byte) ((1 << (block / ((this.blockCount - 1) / 3))) & 15);
    }

    public final AccessMode getAccessBitsWriteAccess() {
        byte bitMask = bitMask(this.blockCount - 1);
        // Pattern 001 gives key A, 011 and 101 key B, and 111 or any pattern with C3 clear gives
        // never; e.g. C1=0, C2=0, C3=8 gives eKeyA.
        return ((this.accessC3 & bitMask) == 0 || (this.accessC1 & bitMask) == (this.accessC2 & bitMask)) ? (((this.accessC3 & bitMask) == 0 || (((this.accessC1 & bitMask) | (this.accessC2 & bitMask)) & bitMask) != 0) ? AccessMode.eNever : AccessMode.eKeyA) : AccessMode.eKeyB;
    }

    public final AccessMode getIncrementAccess(int block) {
        byte bitMask = bitMask(block);
        // Block 0 of sector 0 always reports eNever here, and also for write and decrement/transfer/restore.
        if (this.firstSector && block == 0) {
            return AccessMode.eNever;
        }
        // While key B is readable only 000 allows an increment, by key A; otherwise 000 allows
        // either key, 110 key B, and the rest never.
        if (getKeyBReadAccess() != AccessMode.eNever) {
            return ((this.accessC1 & bitMask) == 0 && (this.accessC2 & bitMask) == 0 && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyA : AccessMode.eNever;
        }
        return (((this.accessC1 & bitMask) == 0 && (this.accessC2 & bitMask) == 0) && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyAB : (((this.accessC1 & bitMask) != 0 && (this.accessC2 & bitMask) != 0) && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyB : AccessMode.eNever;
    }

    public final AccessMode getWriteAccess(int block) {
        byte bitMask = bitMask(block);
        if (this.firstSector && block == 0) {
            return AccessMode.eNever;
        }
        // With key B readable only 000 gives key A; otherwise 000 gives either key, 100, 110 and
        // 011 give key B, and the rest never.
        return getKeyBReadAccess() != AccessMode.eNever ? ((this.accessC1 & bitMask) == 0 && (this.accessC2 & bitMask) == 0 && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyA : AccessMode.eNever : (((this.accessC1 & bitMask) == 0 && (this.accessC2 & bitMask) == 0) && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyAB : (((this.accessC1 & bitMask) != 0 && (this.accessC2 & bitMask) == 0) && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyB : (((this.accessC1 & bitMask) != 0 && (this.accessC2 & bitMask) != 0) && (this.accessC3 & bitMask) == 0) ? AccessMode.eKeyB : (((this.accessC1 & bitMask) != 0 || (this.accessC2 & bitMask) == 0) || (this.accessC3 & bitMask) == 0) ? AccessMode.eNever : AccessMode.eKeyB;
    }

    public final AccessMode getDecrementTransferRestoreAccess(int block) {
        byte bitMask = bitMask(block);
        // Patterns 000, 110 and 001 allow these operations, by key A alone when key B is readable
        // and by either key otherwise; all other patterns give never.
        return (this.firstSector && block == 0) ? AccessMode.eNever : (((((this.accessC1 & bitMask) == 0 && (this.accessC2 & bitMask) == 0) && (this.accessC3 & bitMask) == 0) || (((this.accessC1 & bitMask) != 0 && (this.accessC2 & bitMask) != 0) && (this.accessC3 & bitMask) == 0)) || ((this.accessC1 & bitMask) == 0 && (this.accessC2 & bitMask) == 0 && (this.accessC3 & bitMask) != 0)) ? getKeyBReadAccess() != AccessMode.eNever ? AccessMode.eKeyA : AccessMode.eKeyAB : AccessMode.eNever;
    }

    public final AccessMode getReadAccess(int block) {
        byte bitMask = bitMask(block);
        if (getKeyBReadAccess() != AccessMode.eNever) {
            // With key B readable, C3 set together with C1 or C2 gives never, and every other
            // pattern key A.
            if ((this.accessC3 & bitMask) != 0 && ((this.accessC1 & bitMask) | (this.accessC2 & bitMask)) != 0) {
                return AccessMode.eNever;
            }
            return AccessMode.eKeyA;
        }
        // Otherwise 011 and 101 give key B, 111 never, and every remaining pattern either key.
        if ((this.accessC3 & bitMask) != 0 && ((this.accessC1 & bitMask) ^ (this.accessC2 & bitMask)) != 0) {
            return AccessMode.eKeyB;
        }
        if ((this.accessC3 & bitMask) != 0 && (this.accessC1 & this.accessC2 & bitMask) != 0) {
            return AccessMode.eNever;
        }
        return AccessMode.eKeyAB;
    }

    public final AccessMode getKeyBReadAccess() {
        byte bitMask = bitMask(this.blockCount - 1);
        // Key A may read key B only for 000, 010 and 001; C1 set, or both C2 and C3 set, gives
        // never, e.g. C1=0, C2=0, C3=8 gives eKeyA.
        return ((this.accessC1 & bitMask) != 0 || ((~this.accessC2 & bitMask) | (~this.accessC3 & bitMask)) == 0) ? AccessMode.eNever : AccessMode.eKeyA;
    }

    /**
     * Same test as getKeyBReadAccess, but eKeyAB where that returns eNever.
     */
    public final AccessMode getAccessBitsReadAccess() {
        byte bitMask = bitMask(this.blockCount - 1);
        return ((this.accessC1 & bitMask) != 0 || ((~this.accessC2 & bitMask) | (~this.accessC3 & bitMask)) == 0) ? AccessMode.eKeyAB : AccessMode.eKeyA;
    }

    public final AccessMode getKeyBWriteAccess() {
        byte bitMask = bitMask(this.blockCount - 1);
        // Patterns 100 and 011 reach eKeyB, 101, 010 and 11x give never, and with both C1 and C2
        // clear key A may write whatever C3 holds.
        if ((this.accessC1 & bitMask) != 0 || (this.accessC2 & bitMask) != 0) {
            return ((this.accessC2 & bitMask) != (this.accessC3 & bitMask) || (this.accessC1 & bitMask) == (this.accessC2 & bitMask)) ? AccessMode.eNever : AccessMode.eKeyB;
        }
        return AccessMode.eKeyA;
    }

    /**
     * Uses exactly the conditions of getKeyBWriteAccess.
     */
    public final AccessMode getKeyAWriteAccess() {
        byte bitMask = bitMask(this.blockCount - 1);
        if ((this.accessC1 & bitMask) != 0 || (this.accessC2 & bitMask) != 0) {
            return ((this.accessC2 & bitMask) != (this.accessC3 & bitMask) || (this.accessC1 & bitMask) == (this.accessC2 & bitMask)) ? AccessMode.eNever : AccessMode.eKeyB;
        }
        return AccessMode.eKeyA;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final byte getUserByte() {
        return this.userByte;
    }

    public final void setKeyA(byte[] key) {
        // Keys of any length but six are ignored and leave hasKeyA unchanged.
        if (key == null || key.length != 6 || this.data == null || this.data.length != 16) {
            return;
        }
        this.hasKeyA = true;
        // A known key overwrites bytes 0-5, so later text forms show it instead of dashes.
        System.arraycopy(key, 0, this.data, 0, 6);
    }

    public final void setKeyB(byte[] key) {
        if (key == null || key.length != 6 || this.data == null || this.data.length != 16) {
            return;
        }
        this.hasKeyB = true;
        // Overwrites bytes 10-15 and marks key B as known even while its access bits keep it
        // unreadable.
        System.arraycopy(key, 0, this.data, 10, 6);
    }

    public final byte[] getKeyA() {
        if (this.data == null || this.data.length != 16) {
            return null;
        }
        // Returns a copy of bytes 0-5 whether or not setKeyA was called, so edits to it don't
        // reach this block.
        return Arrays.copyOfRange(this.data, 0, 6);
    }

    @Override
    public final String toHex() {
        if (this.data == null || this.data.length != 16) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // An unknown key shows as twelve dashes, the width of six bytes in hex, while bytes 6-9
        // are always printed.
        if (this.hasKeyA) {
            sb.append(HexCodec.toHex(Arrays.copyOfRange(this.data, 0, 6)));
        } else {
            sb.append("------------");
        }
        sb.append(HexCodec.toHex(Arrays.copyOfRange(this.data, 6, 10)));
        if (this.hasKeyB) {
            sb.append(HexCodec.toHex(Arrays.copyOfRange(this.data, 10, 16)));
        } else {
            sb.append("------------");
        }
        return sb.toString();
    }

    @Override
    public final String toText() {
        if (this.data == null || this.data.length != 16) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (this.hasKeyA) {
            sb.append(HexCodec.toAscii(Arrays.copyOfRange(this.data, 0, 6)));
        } else {
            sb.append("------");
        }
        // When key B is readable bytes 6-15 are printed as stored; otherwise bytes 10-15 print
        // only if setKeyB was called, else six dashes, one per byte.
        if (getKeyBReadAccess() != AccessMode.eNever) {
            sb.append(HexCodec.toAscii(Arrays.copyOfRange(this.data, 6, 9)));
            sb.append(HexCodec.toAscii(Arrays.copyOfRange(this.data, 9, 16)));
        } else {
            sb.append(HexCodec.toAscii(Arrays.copyOfRange(this.data, 6, 10)));
            if (this.hasKeyB) {
                sb.append(HexCodec.toAscii(Arrays.copyOfRange(this.data, 10, 16)));
            } else {
                sb.append("------");
            }
        }
        return sb.toString();
    }

    @Override
    public final String toUtf8() {
        if (this.data == null || this.data.length != 16) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (this.hasKeyA) {
            sb.append(HexCodec.toUtf8(Arrays.copyOfRange(this.data, 0, 6)));
        } else {
            sb.append("------");
        }
        // Same layout as toText, with UTF-8 decoding of each range.
        if (getKeyBReadAccess() != AccessMode.eNever) {
            sb.append(HexCodec.toUtf8(Arrays.copyOfRange(this.data, 6, 9)));
            sb.append(HexCodec.toUtf8(Arrays.copyOfRange(this.data, 9, 16)));
        } else {
            sb.append(HexCodec.toUtf8(Arrays.copyOfRange(this.data, 6, 10)));
            if (this.hasKeyB) {
                sb.append(HexCodec.toUtf8(Arrays.copyOfRange(this.data, 10, 16)));
            } else {
                sb.append("------");
            }
        }
        return sb.toString();
    }
}
