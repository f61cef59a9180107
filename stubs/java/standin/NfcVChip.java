/*
 * Stand-in for an ISO/IEC 15693 (NfcV) chip. Memory in blocks, "block SS DATA" with SS the block
 * security status (01 locked); "blocks NNNN" makes the memory that many blocks (the rest zeros);
 * "dsfid", "afi", "icref" the system information. Answers, addressed (flag 20, the UID as Android
 * delivers it) or not: GET SYSTEM INFORMATION 2B, READ SINGLE BLOCK 20 and READ MULTIPLE BLOCKS 23
 * (option flag 40: with the security status), with the protocol extension flag 08 two-byte block
 * numbers and a three-byte memory size; "extended 01" marks a chip (as the larger ST M24LR) that
 * answers GET SYSTEM INFORMATION only in that form. The custom commands A0 (sample information,
 * "sampleinfo") and A1 (read sample block, "sample" lines) answer for the chip's manufacturer
 * code. Errors: flag 01 and code 01 (not supported), 0F (no information), 10 (block not
 * available).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class NfcVChip implements StandInTag.Chip {
	private final StandInTag card;
	private final List<byte[]> blocks;
	private final int count;
	private final int size;

	public NfcVChip(StandInTag card) {
		this.card = card;
		blocks = card.all("block");
		size = blocks.get(0).length - 1;
		count = card.get("blocks") != null ? (card.get("blocks")[0] & 0xff) << 8 | card.get("blocks")[1] & 0xff : blocks.size();
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		int flags = cmd[0], code = cmd[1] & 0xff;
		boolean custom = code >= 0xa0, ext = (flags & 0x08) != 0;
		int at = custom ? 3 : 2;
		if (custom && cmd[2] != card.uid[6])
			return error(0x01);
		if ((flags & 0x20) != 0) {
			if (!Arrays.equals(Arrays.copyOfRange(cmd, at, at + 8), card.uid))
				return null;
			at += 8;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		switch (code) {
		case 0x2b:
			if (card.get("extended") != null && !ext)
				return error(0x0f);
			out.write(0x04 | (card.get("dsfid") != null ? 1 : 0) | (card.get("afi") != null ? 2 : 0) | (card.get("icref") != null ? 8 : 0));
			out.write(card.uid, 0, 8);
			write(out, card.get("dsfid"));
			write(out, card.get("afi"));
			out.write(count - 1);
			if (ext)
				out.write(count - 1 >> 8);
			out.write(size - 1);
			write(out, card.get("icref"));
			return out.toByteArray();
		case 0x20:
		case 0x23: {
			int first = cmd[at] & 0xff | (ext ? (cmd[at + 1] & 0xff) << 8 : 0);
			int n = code == 0x20 ? 1 : (cmd[at + (ext ? 2 : 1)] & 0xff) + 1;
			if (first + n > count)
				return error(0x10);
			for (int b = first; b < first + n; b++) {
				byte[] block = b < blocks.size() ? blocks.get(b) : new byte[size + 1];
				out.write(block, (flags & 0x40) != 0 ? 0 : 1, (flags & 0x40) != 0 ? size + 1 : size);
			}
			return out.toByteArray();
		}
		case 0xa0:
			write(out, card.get("sampleinfo"));
			return card.get("sampleinfo") != null ? out.toByteArray() : error(0x01);
		case 0xa1: {
			int b = cmd[at] & 0xff | (cmd[at + 1] & 0xff) << 8;
			if (b >= card.all("sample").size())
				return error(0x10);
			write(out, card.all("sample").get(b));
			return out.toByteArray();
		}
		default:
			// INVENTORY 01 and STAY QUIET 02, which every real ISO 15693 chip answers, get error
			// 01 here like every other unlisted command, writes included.
			return error(0x01);
		}
	}

	private static void write(ByteArrayOutputStream out, byte[] value) {
		if (value != null)
			out.write(value, 0, value.length);
	}

	private static byte[] error(int code) {
		return new byte[] { 0x01, (byte) code };
	}
}
