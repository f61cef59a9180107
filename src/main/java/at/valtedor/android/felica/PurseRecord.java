package at.valtedor.android.felica;

import java.util.Arrays;

public final class PurseRecord {
	public PurseRecord(byte[] data) {
		if (data != null && data.length >= 16) {
			this.value   = (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
			this.limit   = (data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24);
			this.payload = Arrays.copyOfRange(data, 8, 14);
			this.checksum= Arrays.copyOfRange(data, 14, 16);
		}
		else {
			this.value    = 0;
			this.limit    = 0;
			this.payload  = new byte[6];
			this.checksum = new byte[2];
		}
	}

	public final int value;
	public final int limit;
	public final byte[] payload;
	public final byte[] checksum;
}
