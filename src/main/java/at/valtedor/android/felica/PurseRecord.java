/*
 * Decodes one 16-byte purse block: bytes 0-3 and 4-7 as little-endian ints, 8-13 as user data and
 * 14-15 as execution id, with null or shorter input giving zeros. E.g. 10 27 00 00 gives value
 * 10000; a top byte of 0x80 or more makes it negative.
 */
package at.valtedor.android.felica;

import java.util.Arrays;

public final class PurseRecord {
	public PurseRecord(byte[] data) {
		if (data != null && data.length >= 16) {
			this.value   = (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
			this.cashbackData = (data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24);
			this.userData = Arrays.copyOfRange(data, 8, 14);
			this.executionId = Arrays.copyOfRange(data, 14, 16);
		}
		else {
			this.value    = 0;
			this.cashbackData = 0;
			this.userData = new byte[6];
			this.executionId = new byte[2];
		}
	}

	public final int value;
	public final int cashbackData;
	public final byte[] userData;
	public final byte[] executionId;
}
