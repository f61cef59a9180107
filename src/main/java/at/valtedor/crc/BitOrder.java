package at.valtedor.crc;

/**
 * Sets the shift direction in Crc.update, and the polynomial must match it.
 */
public enum BitOrder {
  eMSBFirst,  // most significant bit first
  eLSBFirst   // least significant bit first
}
