package at.valtedor.android.nfc.signature;

import java.math.BigInteger;

public final class CapabilityContainer
{
	public final byte magic;
	public final int version;
	public final int dataSize;
	public final int readAccess;
	public final int writeAccess;
	public final int readWriteAccess;
	public final BigInteger lockBits;
	public final boolean isWritable;
	public final byte rawLockByte;
	public final int dynamicLockCode;

	private CapabilityContainer(byte magic, int version, int dataSize, int readAccess, int writeAccess, int readWriteAccess, BigInteger lockBits, boolean isWritable, byte rawLockByte, int dynamicLockCode)
	{
		this.magic = magic;
		this.version = version;
		this.dataSize = dataSize;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		this.readWriteAccess = readWriteAccess;
		this.lockBits = lockBits;
		this.isWritable = isWritable;
		this.rawLockByte = rawLockByte;
		this.dynamicLockCode = dynamicLockCode;
	}

	/**
	 * Needs at least 8 bytes with a zero first byte, otherwise returns null.
	 */
	public static CapabilityContainer parse(byte[] pageContent)
	{
		if (pageContent != null && pageContent.length >= 8 && pageContent[0] == 0) {
			byte magic = pageContent[0];
			int version = pageContent[1] & 0xff;
			int dataSize = pageContent[2] & 0xff;
			int readAccess = pageContent[3] & 0xff;
			int writeAccess = pageContent[4] & 0xff;
			int readWriteAccess = pageContent[5] & 0xff;
			// Sets a single bit whose index is the upper seven bits of byte 6. For example, 0x05
			// gives lockBits 4, and the low bit makes isWritable false.
			BigInteger lockBits = BigInteger.ZERO.setBit((pageContent[6] & 0xfe) >>> 1);
			boolean isWritable = ((pageContent[6] & 0x01) == 0);
			byte rawLockByte = pageContent[6];
			int dynamicLockCode = pageContent[7] & 0xff;
			return new CapabilityContainer(magic, version, dataSize, readAccess, writeAccess, readWriteAccess, lockBits, isWritable, rawLockByte, dynamicLockCode);
		}
		return null;
	}
}
