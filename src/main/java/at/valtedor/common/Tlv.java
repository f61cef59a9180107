package at.valtedor.common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parses one BER-TLV object from the start of the array. Bytes after it are kept as remaining, so
 * a sequence can be walked one object at a time.
 */
public final class Tlv {

  public static final byte[] SEQUENCE_TAG = new byte[] { 0x30 };
  public static final byte[] INTEGER_TAG = new byte[] { 0x02 };

  private boolean valid = false;
  private byte[] tag;
  private byte[] value;
  private byte[] lengthBytes;
  private ArrayList children;
  private byte[] remaining;

  /**
   * Malformed input leaves the object invalid with an empty value instead of throwing. This covers
   * an empty array, a truncated tag, an indefinite or oversized length, and a value shorter than
   * declared.
   */
  public Tlv(final byte[] array) {
    super();

    if (array == null || array.length <= 0) {
      tag = new byte[0];
      value = new byte[0];
      lengthBytes = encodeLength(value.length);
      children = null;
      remaining = new byte[0];
    } else {
      int offset = 0;

      // tag
      tag = readTag(array, offset);
      offset += tag.length;

      if (tag.length == 0) {
        value = new byte[0];
        lengthBytes = encodeLength(value.length);
        children = null;
        remaining = new byte[0];
        return;
      }

      if (array.length <= offset) {
        value = new byte[0];
        lengthBytes = encodeLength(value.length);
        children = null;
        remaining = new byte[0];
        return;
      }

      // length
      int lengthFieldSize = lengthFieldSize(array, offset); // -1: invalid or indefinite; otherwise size of the length field in bytes
      if (lengthFieldSize == -1) {
        value = new byte[0];
        lengthBytes = encodeLength(value.length);
        // From here on, a constructed tag gets an empty child list instead of null even when
        // parsing fails.
        children = (isConstructedTag(tag)) ? new ArrayList() : null;
        remaining = new byte[0];
        return;
      }

      int length = decodeLength(array, offset); // -1: invalid or indefinite
      if (length == -1) {
        value = new byte[0];
        lengthBytes = encodeLength(value.length);
        children = (isConstructedTag(tag)) ? new ArrayList() : null;
        remaining = new byte[0];
        return;
      }

      lengthBytes = Arrays.copyOfRange(array,
                                       offset,
                                       offset + lengthFieldSize);
      offset += lengthFieldSize;

      // value bytes copied, skipped if not enough data available
      if (length > (array.length - offset)) {
        value = new byte[0];
        children = (isConstructedTag(tag)) ? new ArrayList() : null;
        remaining = new byte[0];
        return;
      }

      valid = true;

      value = Arrays.copyOfRange(array, offset, offset + length);

      children = (isConstructedTag(tag)) ? parseChildren(value) : null;

      // remaining data, maybe for next object
      remaining = Arrays.copyOfRange(array, offset + length, array.length);
    }
  }

  /**
   * Writes the minimal length form, e.g. 5 gives 05, 200 gives 81 C8 and 300 gives 82 01 2C.
   */
  public static byte[] encodeLength(int length) {
    byte[] r;

    // size of length field:
    // 1: 0                           .. 127
    // 2: ( 0x81 0x00                 .. 0xFF )
    // 3: ( 0x82 0x0000               .. 0xFFFF )
    // 4: ( 0x83 0x000000             .. 0xFFFFFF )
    // 5: ( 0x84 0x00000000           .. 0xFFFFFFFF )

    long l = length & 0xFFFFFFFFL;
    if ((l >= 0) && (l < 128)) {
      int i = (length & 0xFF);

      r = new byte[] { (byte) i }; // 1 byte
    } else if ((l >= 128) && (l < 256)) {
      int i = (length & 0xFF);

      r = new byte[] { (byte) 0x81, (byte) i }; // 2 bytes
    } else if ((l >= 256) && (l < 0x00010000)) {
      int i1 = ((length >>> 8) & 0xFF);
      int i2 = (length & 0xFF);

      r = new byte[] { (byte) 0x82, (byte) i1, (byte) i2 }; // 3 bytes
    } else if ((l >= 0x00010000) && (l < 0x01000000)) {
      int i1 = ((length >>> 16) & 0xFF);
      int i2 = ((length >>> 8) & 0xFF);
      int i3 = (length & 0xFF);

      r = new byte[] { (byte) 0x83, (byte) i1, (byte) i2, (byte) i3 }; // 4 bytes
    } else if ((l >= 0x01000000) && (l < 0x0100000000L)) {
      int i1 = ((length >>> 24) & 0xFF);
      int i2 = ((length >>> 16) & 0xFF);
      int i3 = ((length >>> 8) & 0xFF);
      int i4 = (length & 0xFF);

      r = new byte[] { (byte) 0x84, (byte) i1, (byte) i2, (byte) i3, (byte) i4 }; // 5 bytes
    } else {
      // undefined value for java, length field size > 4bytes

      r = new byte[] { (byte) 0x00 }; // indefinite length (BER)
    }

    return r;
  }

  /**
   * Returns an empty array if offset is past the end or a multi-byte tag runs off the end.
   */
  public static byte[] readTag(final byte[] array, int offset) {
    byte[] arr = new byte[0];

    if (array.length <= offset) {
      // no data
    } else {
      boolean ok = true;
      int ofs = offset;

      // first tag byte
      byte b1 = array[ofs];
      ofs++;

      // When the low five bits are all set, the tag continues in following bytes until one has bit
      // 8 clear. For example, 9F 02 is a two-byte tag.
      if ((b1 & 0x1F) == 0x1F) {
        // tag number needs to be continued in following bytes
        do {
          if (array.length <= ofs) {
            ok = false;
            break;
          }

          b1 = array[ofs];
          ofs++;
        } while ((b1 & 0x80) == 0x80);
      }

      if (ok) {
        arr = Arrays.copyOfRange(array, offset, ofs);
      }
    }

    return arr;
  }

  /**
   * Returns -1 for indefinite, truncated, more than four length bytes, or values above 0x7FFFFFFF.
   */
  public static int decodeLength(final byte[] array, int offset) {
    int length; // -1: invalid or indefinite

    int len_len = lengthFieldSize(array, offset);
    if (len_len == 1) {
      length = (array[offset] & 0xFF);
    } else if ((len_len == -1) || (len_len > 5) || (len_len < 0)) {
      length = -1; // invalid or indefinite
    } else if (array.length < (offset + len_len)) {
      length = -1; // invalid, not enough bytes for length
    } else {
      int length_slice = 0;

      // we have at most 4 length bytes, hence len_len <= 5
      for (int i = 1; i < len_len; i++) {
        long temp = (array[offset + i] & 0xFF);
        // Bytes are read big-endian, e.g. 82 01 2C gives 0x01 << 8 | 0x2C = 300.
        temp = (temp << ((len_len - i - 1) * 8));
        length_slice |= temp;
      }

      // With four length bytes, a first byte of 0x80 or more sets the int sign bit.
      if (length_slice < 0) {
        length = -1; // > 0x7FFFFFFF
      } else {
        length = length_slice;
      }
    }

    return length;
  }

  /**
   * Stops at the first invalid child or at the end, and bytes that fail to parse are dropped
   * silently.
   */
  private static ArrayList parseChildren(final byte[] arr) {
    ArrayList children = new ArrayList();

    byte[] tmp = arr;
    Tlv o;

    do {
      o = new Tlv(tmp);
      if (o.isValid()) {
        children.add(o);
        if (o.hasRemaining()) {
          tmp = o.getRemaining();
        }
      }
    } while (o.isValid() && o.hasRemaining());

    return children;
  }

  /**
   * The result counts the first byte too, e.g. 82 gives 3. The byte 0xFF gives 128, which
   * decodeLength rejects.
   */
  public static int lengthFieldSize(final byte[] array, int offset) {
    int lengthFieldLength; // -1: invalid / no data / indefinite length

    if (array.length > offset) {
      int temp = (array[offset] & 0xFF);

      if (temp < 128) {
        // most common case for speed -> short circuit
        lengthFieldLength = 1;
      } else if (temp == 128) {
        // BER indefinite length bytes
        lengthFieldLength = -1; // not supported, cannot handle
      } else {
        // DER, BER short/long or reserved length encoding
        lengthFieldLength = temp & 0x7F; // 1..127
        lengthFieldLength += 1;
        // we ignore the DER/BER reserved value 0xFF, it should never occur anyway and if it would we abort later
      }
    } else {
      lengthFieldLength = -1; // no more data available
    }

    return lengthFieldLength;
  }

  private static boolean isConstructedTag(final byte[] tag) {
    // Bit 0x20 of the first tag byte marks a constructed encoding.
    return ((tag != null) && (tag.length > 0) && ((tag[0] & 0x20) == 0x20));
  }

  public final boolean isValid() {
    return valid;
  }

  public final boolean matchesTag(final byte[] _tag) {
    // An invalid object never matches, even if its tag bytes are equal.
    return valid && Arrays.equals(_tag, tag);
  }

  /**
   * This is the internal array, so changing it changes what encode() returns.
   */
  public final byte[] getTag() {
    return tag;
  }

  public final int getValueLength() {
    return value.length;
  }

  public final byte[] getValue() {
    return value;
  }

  public final boolean isConstructed() {
    return valid && isConstructedTag(tag);
  }

  public final ArrayList<Tlv> getChildren() {
    return children;
  }

  public final boolean hasRemaining() {
    return ((remaining != null) && (remaining.length > 0));
  }

  public final byte[] getRemaining() {
    return remaining;
  }

  public final byte[] encode() {
    byte[] r;

    if (valid) {
      // The input's own length bytes are reused, so a non-minimal length form is re-encoded byte
      // for byte.
      byte[] len = (lengthBytes == null) ? encodeLength(value.length) : lengthBytes;

      r = ByteArrayUtils.concatArrays(tag, len, value);
    } else {
      r = new byte[0];
    }

    return r;
  }
}
