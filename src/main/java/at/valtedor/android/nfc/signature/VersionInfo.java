/*
 * Parses an eight-byte version reply into immutable fields. parse checks the length and the zero
 * first byte, copies bytes 1 to 5 and 7 as unsigned values, and splits byte 6 into a power-of-two
 * storage size and an exactness flag, keeping the raw byte too. The private constructor makes
 * parse the only way to get an instance, and a reply that fails the check yields null rather than
 * an exception.
 */
package at.valtedor.android.nfc.signature;

import java.math.BigInteger;

public final class VersionInfo
{
	public final byte header;
	public final int vendorId;
	public final int productType;
	public final int productSubtype;
	public final int majorVersion;
	public final int minorVersion;
	public final BigInteger storageSize;
	public final boolean sizeExact;
	public final byte storageSizeByte;
	public final int protocolType;

	private VersionInfo(byte header, int vendorId, int productType, int productSubtype, int majorVersion, int minorVersion, BigInteger storageSize, boolean sizeExact, byte storageSizeByte, int protocolType)
	{
		this.header = header;
		this.vendorId = vendorId;
		this.productType = productType;
		this.productSubtype = productSubtype;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.storageSize = storageSize;
		this.sizeExact = sizeExact;
		this.storageSizeByte = storageSizeByte;
		this.protocolType = protocolType;
	}

	/**
	 * Needs at least 8 bytes with a zero first byte, otherwise returns null.
	 */
	public static VersionInfo parse(byte[] reply)
	{
		if (reply != null && reply.length >= 8 && reply[0] == 0) {
			byte header = reply[0];
			int vendorId = reply[1] & 0xff;
			int productType = reply[2] & 0xff;
			int productSubtype = reply[3] & 0xff;
			int majorVersion = reply[4] & 0xff;
			int minorVersion = reply[5] & 0xff;
			// Sets a single bit whose index is the upper seven bits of byte 6. For example, 0x05
			// gives storageSize 4, and the low bit makes sizeExact false.
			BigInteger storageSize = BigInteger.ZERO.setBit((reply[6] & 0xfe) >>> 1);
			// Bit 0 clear means the size is exact, so 0x04 gives storageSize 4 (bit index 2) with
			// sizeExact true.
			boolean sizeExact = ((reply[6] & 0x01) == 0);
			byte storageSizeByte = reply[6];
			int protocolType = reply[7] & 0xff;
			return new VersionInfo(header, vendorId, productType, productSubtype, majorVersion, minorVersion, storageSize, sizeExact, storageSizeByte, protocolType);
		}
		return null;
	}
}
