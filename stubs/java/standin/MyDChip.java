/*
 * Stand-in for Infineon my-d chips in NFC-A, which answer the Type 2 commands of Type2Chip
 * ("page" lines) and, where the card holds them:
 * - my-d move: ACCESS B2 with the 4-byte "password", ACK if it matches, else NAK;
 * - my-d proximity / my-d NFC: READ 10 of one 8-byte block at a 2-byte address, LSB first, of the
 *   "block" lines padded with zero blocks up to "blocks" NNNN; the Type 2 pages are its NFC area,
 *   the last blocks of that memory.
 */
package standin;

import java.util.Arrays;

public final class MyDChip extends Type2Chip {
	private final byte[] blocks;

	public MyDChip(StandInTag card) {
		super(card);
		byte[] size = card.get("blocks");
		blocks = size == null ? null : Arrays.copyOf(card.joined("block"), ((size[0] & 0xff) << 8 | (size[1] & 0xff)) * 8);
		if (blocks != null)
			System.arraycopy(memory, 0, blocks, blocks.length - pages() * 4, pages() * 4);
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		switch (cmd[0] & 0xff) {
		case 0x10: {
			int block = (cmd[1] & 0xff) | (cmd[2] & 0xff) << 8;
			return blocks != null && block * 8 < blocks.length ? Arrays.copyOfRange(blocks, block * 8, block * 8 + 8) : NAK;
		}
		case 0xb2:
			return Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), card.get("password")) ? ACK : NAK;
		default:
			return super.transceive(cmd, raw);
		}
	}
}
