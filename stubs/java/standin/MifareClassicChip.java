/*
 * Stand-in for a MIFARE Classic 1K / 4K chip behind a controller that speaks MIFARE Classic (the
 * controller runs the Crypto1 exchange: the chip gets AUTH 60 / 61 with block, UID and key, then
 * READ 30). Memory in 16-byte blocks, "block NN <16 bytes>" with NN the block number in hex; a
 * block not listed is as shipped: zeros, and in a sector trailer key A and key B FFFFFFFFFFFF with
 * access bytes FF 07 80 69. AUTH checks the key against the sector trailer; READ is answered in
 * the authenticated sector as its access bits allow, with key A (and key B where the access bits
 * do not make it readable) as zeros. A failed authentication or a refused read leaves the chip
 * unauthenticated; the NFC service reports the failure and reconnects to the tag.
 */
package standin;

import java.util.Arrays;

public class MifareClassicChip implements StandInTag.Chip {
	/**
	 * All 256 blocks of a 4K chip always exist, so a card file for a 1K chip still answers AUTH
	 * and READ above block 63 with the shipped defaults, where a real 1K chip would refuse.
	 */
	private final byte[][] blocks = new byte[256][];
	private final byte[] uid;
	private int sector = -1;
	private boolean keyB;

	public MifareClassicChip(StandInTag card) {
		uid = card.uid;
		for (int b = 0; b < 256; b++)
			blocks[b] = b == trailer(b) ? StandInTag.hex("FFFFFFFFFFFF FF078069 FFFFFFFFFFFF") : new byte[16];
		for (byte[] line : card.all("block"))
			blocks[line[0] & 0xff] = Arrays.copyOfRange(line, 1, 17);
	}

	static int sectorOf(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	static int trailer(int block) {
		return block < 128 ? block | 3 : block | 15;
	}

	/** Access condition C1 C2 C3 (as a 3-bit number) of the group that holds the block. */
	int condition(int block) {
		int group = block < 128 ? block & 3 : Math.min((block & 15) / 5, 3);
		byte[] t = blocks[trailer(block)];
		return (t[7] >> (4 + group) & 1) << 2 | (t[8] >> group & 1) << 1 | (t[8] >> (4 + group) & 1);
	}

	/** Key B is readable (and so no key) when the trailer's condition is 000, 001 or 010. */
	boolean keyBReadable(int block) {
		return condition(trailer(block)) <= 2;
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		int block = cmd.length > 1 ? cmd[1] & 0xff : 0;
		switch (cmd[0] & 0xff) {
		case 0x60:
		case 0x61: {
			byte[] t = blocks[trailer(block)];
			int k = cmd[0] == 0x60 ? 0 : 10;
			sector = -1;
			if (cmd.length != 12 || !Arrays.equals(Arrays.copyOfRange(cmd, 2, 6), Arrays.copyOfRange(uid, uid.length - 4, uid.length))
					|| !Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), Arrays.copyOfRange(t, k, k + 6)))
				return StandInTag.FAILURE;
			sector = sectorOf(block);
			keyB = k == 10;
			return new byte[0];
		}
		case 0x30: {
			int c = condition(block);
			boolean allowed = sector == sectorOf(block) && !(keyB && keyBReadable(block))
					&& (block == trailer(block) || c != 7 && (keyB || c != 3 && c != 5));
			if (!allowed) {
				sector = -1;
				return StandInTag.FAILURE;
			}
			byte[] out = blocks[block].clone();
			if (block == trailer(block)) {
				Arrays.fill(out, 0, 6, (byte) 0);
				if (!keyBReadable(block))
					Arrays.fill(out, 10, 16, (byte) 0);
			}
			return out;
		}
		default:
			// Every other command, WRITE and the value commands included, fails here and drops the
			// authentication, unlike a real chip, which carries them out.
			sector = -1;
			return StandInTag.FAILURE;
		}
	}
}
