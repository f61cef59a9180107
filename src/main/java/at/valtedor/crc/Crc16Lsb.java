package at.valtedor.crc;

/**
 * CRC-16 based checksum LSB first.
 */
public final class Crc16Lsb extends Crc {

  private static final BitOrder bitOrder = BitOrder.eLSBFirst;

  /**
   * Default constructor with parameters:
   * polynomial 0x8408, init value 0x6363, implicit width 16 bits, least significant bit first
   */
  public Crc16Lsb() {
    // 0x8408 is 0x1021 with its 16 bits reversed, as LSB-first requires.
    super(0x8408, 0x6363, 16, bitOrder);
  }
}
