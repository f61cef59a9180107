/*
 * Fills configuration fields from the direct children of a constructed TLV, matching each child's
 * tag against TagConstants and decoding its value as unsigned big-endian integers or ASCII text.
 * Children with unrecognised tags are ignored. A value of an unexpected length is skipped and
 * leaves that field at zero or null, and a primitive TLV leaves every field unset.
 */
package at.valtedor.android.passport;

import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;

public final class CardConfig {

	private String name;
	private int majorVersion;
	private int minorVersion;
	private int flags;
	private int readLimit;
	private int writeLimit;
	private int maxAmount;
	private int maxLength;
	private String label;

	public CardConfig(Tlv tlv) {
		if (tlv.isConstructed()) {
			// Children are handled in order, so when a tag repeats, the later child overwrites the
			// value taken from the earlier one.
			for (Tlv tlv2 : tlv.getChildren()) {
				if (tlv2.matchesTag(TagConstants.versionTag)) {
					byte[] value = tlv2.getValue();
					if(value != null && value.length == 2) {
						// & 0xFF reads each byte as unsigned, so 0xC8 gives 200 rather than -56; a
						// value that is not exactly 2 bytes long is ignored.
						majorVersion = value[0] & 0xFF;
						minorVersion = value[1] & 0xFF;
					}
				}
				else if (tlv2.matchesTag(TagConstants.tag81)) {
					byte[] value = tlv2.getValue();
					int data = 0;
					if(value != null) {
						// Big-endian unsigned value of 1 to 3 bytes, e.g. {0x01, 0x02} gives 258;
						// any other length, including empty, stores 0, while a null value leaves
						// maxAmount untouched.
						switch(value.length) {
						case 1:
							data = (value[0] & 0xFF) << 0;
							break;
						case 2:
							data = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF) << 0;
							break;
						case 3:
							data = ((value[0] & 0xFF) << 16) | ((value[1] & 0xFF) << 8) | (value[2] & 0xFF) << 0;
							break;
						}
						maxAmount = data;
					}
				}
				else if (tlv2.matchesTag(TagConstants.tag82)) {
					byte[] value = tlv2.getValue();
					if(value != null && value.length == 1) {
						flags = value[0] & 0xFF;
					}
				}
				else if (tlv2.matchesTag(TagConstants.tag83)) {
					byte[] value = tlv2.getValue();
					// No length check here: the whole value becomes the text via HexCodec.toAscii.
					name = HexCodec.toAscii(value);
				}
				else if (tlv2.matchesTag(TagConstants.tag85)) {
					byte[] value = tlv2.getValue();
					label = HexCodec.toAscii(value);
				}
				else if (tlv2.matchesTag(TagConstants.tag86)) {
					byte[] value = tlv2.getValue();
					if(value != null && value.length == 2) {
						// Two bytes give an unsigned value from 0 to 65535, e.g. {0x01, 0x00}
						// gives 256.
						readLimit = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF) << 0;
					}
				}
				else if (tlv2.matchesTag(TagConstants.tag87)) {
					byte[] value = tlv2.getValue();
					if(value != null && value.length == 2) {
						writeLimit = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF) << 0;
					}
				}
				else if (tlv2.matchesTag(TagConstants.tag88)) {
					byte[] value = tlv2.getValue();
					if(value != null && value.length == 2) {
						maxLength = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF) << 0;
					}
				}
			}
		}
	}

}
