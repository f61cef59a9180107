/*
 * Holds two byte arrays set once in the constructor; they are stored and returned without copying,
 * so callers share the same arrays.
 */
package at.valtedor.android.nfc.tag;

public final class ByteArrayPair {
    private byte[] first;
    private byte[] second;

    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public final byte[] getFirst() {
        return this.first;
    }

    public final byte[] getSecond() {
        return this.second;
    }
}
