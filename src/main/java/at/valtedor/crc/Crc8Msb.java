package at.valtedor.crc;

/**
 * CRC-8 based checksum MSB first.
 */
public final class Crc8Msb extends Crc {

  private static final BitOrder bitOrder = BitOrder.eMSBFirst;

  /**
   * Default constructor with parameters:
   * polynomial 0x1D, init value 0xC7, implicit width 8 bits, most significant bit first
   */
  public Crc8Msb() {
    // With width 8, each byte is XORed into the register unshifted.
    super(0x1D, 0xC7, 8, bitOrder);
  }
}
