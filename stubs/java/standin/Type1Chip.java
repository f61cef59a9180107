/*
 * Stand-in for an NFC Forum Type 1 tag chip (Topaz): header ROM "hr" (HR0 HR1) and memory in 8-byte
 * blocks ("block" lines, block 0 holding UID0-6), padded with zero blocks to the 64 blocks of a
 * Topaz 512 (HR0 12), else to the 15 of the static memory. It answers RID 78 (HR0 HR1 UID0-3),
 * RALL 00 (HR0 HR1 and blocks 0-E) and READ8 02; a command other than RID whose UID0-3 are not
 * the tag's gets no answer.
 */
package standin;

import java.util.Arrays;

public final class Type1Chip implements StandInTag.Chip {
	private final byte[] hr;
	private final byte[] memory;

	public Type1Chip(StandInTag card) {
		hr = card.get("hr");
		memory = Arrays.copyOf(card.joined("block"), hr[0] == 0x12 ? 512 : 120);
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		byte[] uid = Arrays.copyOf(memory, 4);
		switch (cmd[0]) {
		case 0x78:
			return join(hr, uid);
		case 0x00:
			return Arrays.equals(Arrays.copyOfRange(cmd, 3, 7), uid) ? join(hr, Arrays.copyOf(memory, 120)) : null;
		case 0x02: {
			int block = cmd[1] & 0xff;
			return cmd.length == 14 && Arrays.equals(Arrays.copyOfRange(cmd, 10, 14), uid) && block * 8 < memory.length
					? Arrays.copyOfRange(memory, block * 8, block * 8 + 8) : null;
		}
		default:
			return null;
		}
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
