/*
 * Holds one 16-byte block of card memory with its position in the sector, and decodes the
 * value-block layout when the bytes follow it. Bytes are given only at construction; later reads
 * go through the getters and the HexCodec text forms.
 */
package at.valtedor.android.appid;

import at.valtedor.common.HexCodec;

public class Block {
    protected byte[] data;
    private int index;
    private boolean loaded = false;
    private boolean valueBlock;
    private int value;
    private int valueAddress;

    public Block(int index) {
        this.index = index;
        this.data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.valueBlock = false;
        this.value = 0;
        this.valueAddress = 0;
    }

    public Block(int index, byte[] bytes) {
        this(index);
        // A null or wrongly sized array keeps the sixteen zero bytes with loaded false, so no
        // value decoding happens.
        if (bytes == null || bytes.length != 16) {
            return;
        }
        this.loaded = true;
        System.arraycopy(bytes, 0, this.data, 0, 16);
        // Value block: value, inverted value, value, then address, ~address, address, ~address
        if (this.data[12] == this.data[14] && this.data[13] == this.data[15] && this.data[12] == ((byte) (~this.data[13]))) {
            this.valueAddress = this.data[12] & 255;
            // Bytes 0 to 3 are read little-endian; each shift is masked because a negative byte
            // widens with sign bits, e.g. 05 00 00 00 gives 5.
            int plainValue = ((this.data[3] << 24) & (-16777216)) | ((this.data[2] << 16) & 16711680) | ((this.data[1] << 8) & 65280) | ((this.data[0] << 0) & 255);
            // Bytes 4 to 7 hold the complement, so FA FF FF FF turns back into 5 through ~ and
            // must equal the plain value.
            int invertedValue = (((~this.data[7]) << 24) & (-16777216)) | (((~this.data[6]) << 16) & 16711680) | (((~this.data[5]) << 8) & 65280) | (((~this.data[4]) << 0) & 255);
            int copiedValue = ((this.data[11] << 24) & (-16777216)) | ((this.data[10] << 16) & 16711680) | ((this.data[9] << 8) & 65280) | ((this.data[8] << 0) & 255);
            // The three copies must agree; otherwise value stays 0 and valueBlock false, though
            // valueAddress already holds byte 12.
            if (plainValue == invertedValue && invertedValue == copiedValue) {
                this.value = plainValue;
                this.valueBlock = true;
            }
        }
    }

    public final int getIndex() {
        return this.index;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Returns the internal array itself, so a caller's writes change this block.
     */
    public final byte[] getData() {
        return this.data;
    }

    public String toHex() {
        return HexCodec.toHex(this.data);
    }

    public String toText() {
        return HexCodec.toAscii(this.data);
    }

    public String toUtf8() {
        return HexCodec.toUtf8(this.data);
    }

    public final boolean isValueBlock() {
        return this.valueBlock;
    }

    public final int getValue() {
        return this.value;
    }

    public final int getValueAddress() {
        return this.valueAddress;
    }
}
