/*
 * Computes a bit-by-bit CRC of configurable width, polynomial, initial value and bit order in a
 * running register. Feed bytes with update, read the masked register with getValue, or call finish
 * to get the value and restore the initial register for the next message.
 */
package at.valtedor.crc;

public class Crc {

  private final int width;
  private final int mask;
  private final int topBit;
  private final int polynomial;
  private final int initialValue;
  private int crc;
  private final BitOrder bitOrder;

  /**
   * 
   * @param poly polynomial
   * @param init initial register value
   * @param width width of the CRC in bits
   * @param order bit order
   */
  public Crc(int poly, int init, int width, BitOrder order) {
    super();

    this.width = width;
    // Computed in long so width 32 still works, since (1L << 32) - 1 cast to int sets all bits;
    // width 16 gives mask 0xFFFF and topBit 0x8000.
    mask = (int) ((1L << width) - 1);
    topBit = (int) (1L << (width - 1));
    polynomial = poly;
    initialValue = init;
    crc = init;
    bitOrder = order;
  }

  public final void reset() {
    crc = initialValue;
  }

  public final void update(byte b) {
    int i;

    switch (bitOrder) {
      case eMSBFirst:
        // The register is not masked while shifting; bits above width pile up, but only topBit is
        // tested and getValue masks them off.
        crc ^= (b & 0xFF) << (width - 8);
        for (i = 0; i < 8; i++) {
          if ((crc & topBit) != 0) {
            crc <<= 1;
            crc ^= polynomial;
          } else {
            crc <<= 1;
          }
        }
        break;
      case eLSBFirst:
        crc ^= (b & 0xFF);
        for (i = 0; i < 8; i++) {
          if ((crc & 1) != 0) {
            crc >>>= 1;
            crc ^= polynomial;
          } else {
            crc >>>= 1;
          }
        }
        break;
      default:
        break;
    }
  }

  public final void update(byte[] buffer, int offset, int length) {
    // Null or out-of-range input leaves the register unchanged.
    if ((buffer != null) && (offset >= 0) && (length >= 0) && ((offset + length) <= buffer.length)) {
      int i;
      for (i = offset; i < (offset + length); i++) {
        update(buffer[i]);
      }
    }
  }

  public final int getValue() {
    return (crc & mask);
  }

  public final int updateAndFinish(byte b) {
    update(b);

    return finish();
  }

  public final int finish() {
    int ret = getValue();

    reset();

    return ret;
  }
}
