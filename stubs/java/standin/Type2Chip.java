/*
 * Stand-in for an NFC Forum Type 2 tag chip (NTAG21x family, NTAG I2C, MIFARE Ultralight /
 * Ultralight C): memory in 4-byte pages ("page" lines from page 0, padded with zero pages up to
 * "pages" NNNN; "at" AAAA DATA puts pages at address sector * 256 + page), READ 30 (rolling over to
 * page 0 at the end of memory), FAST_READ 3A, SECTOR_SELECT C2 FF (ACK, then the sector, answered
 * by silence), and where the card holds them GET_VERSION 60 ("version"), READ_SIG 3C
 * ("signature"), READ_CNT 39 ("counter", 3 bytes LSB first) and the Ultralight C AUTHENTICATE 1A
 * ("authkey", 16 bytes). On NTAG21x a READ shows the ASCII mirror set in CFG0. Anything else, or an
 * address without memory, gets the 4-bit NAK 0.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.BitSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Type2Chip implements StandInTag.Chip {
	static final byte[] NAK = { 0x00 };
	static final byte[] ACK = { 0x0a };

	protected final StandInTag card;
	protected final byte[] memory;
	private final BitSet present = new BitSet();
	private final int count;
	private int sector;
	private boolean selecting;

	public Type2Chip(StandInTag card) {
		this.card = card;
		byte[] pages = card.joined("page"), size = card.get("pages");
		count = Math.max(pages.length / 4, size == null ? 0 : (size[0] & 0xff) << 8 | (size[1] & 0xff));
		int end = count;
		for (byte[] at : card.all("at"))
			end = Math.max(end, ((at[0] & 0xff) << 8 | (at[1] & 0xff)) + (at.length - 2) / 4);
		memory = Arrays.copyOf(pages, end * 4);
		present.set(0, count);
		for (byte[] at : card.all("at")) {
			int page = (at[0] & 0xff) << 8 | (at[1] & 0xff);
			System.arraycopy(at, 2, memory, page * 4, at.length - 2);
			present.set(page, page + (at.length - 2) / 4);
		}
	}

	protected int pages() {
		return count;
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		if (selecting) {
			selecting = false;
			if (cmd.length != 4 || present.nextSetBit((cmd[0] & 0xff) * 256) >> 8 != (cmd[0] & 0xff))
				return NAK;
			sector = cmd[0] & 0xff;
			return StandInTag.FAILURE;
		}
		int base = sector * 256;
		switch (cmd[0] & 0xff) {
		case 0x30: {
			int page = base + (cmd[1] & 0xff);
			if (!present.get(page))
				return NAK;
			byte[] view = view(), out = new byte[16];
			for (int i = 0; i < 4; i++) {
				int p = page < count && page + i >= count ? page + i - count : page + i;
				if (present.get(p))
					System.arraycopy(view, p * 4, out, i * 4, 4);
			}
			return out;
		}
		case 0x3a: {
			int start = base + (cmd[1] & 0xff), end = base + (cmd[2] & 0xff);
			return start > end || present.nextClearBit(start) <= end ? NAK : Arrays.copyOfRange(view(), start * 4, end * 4 + 4);
		}
		case 0xc2:
			selecting = (cmd[1] & 0xff) == 0xff;
			return selecting ? ACK : NAK;
		case 0x60:
			return answer(card.get("version"));
		case 0x3c:
			return answer(card.get("signature"));
		case 0x39:
			return answer(card.get("counter"));
		case 0x1a:
			return authenticate(card.get("authkey"));
		default:
			return NAK;
		}
	}

	/**
	 * The memory as READ shows it: on NTAG21x (CFG0 four pages before the end) MIRROR_CONF puts the
	 * UID and/or the NFC counter, as hex text, at MIRROR_PAGE and MIRROR_BYTE.
	 */
	private byte[] view() {
		byte[] version = card.get("version");
		if (version == null || version[2] != 4 || version[3] == 5)
			return memory;
		int cfg = (count - 4) * 4, mode = (memory[cfg] >> 6) & 3, page = memory[cfg + 2] & 0xff;
		if (mode == 0 || page < 4)
			return memory;
		byte[] c = card.get("counter");
		StringBuilder uid = new StringBuilder();
		for (byte b : card.uid)
			uid.append(String.format("%02X", b));
		String counter = String.format("%02X%02X%02X", c[2], c[1], c[0]);
		byte[] text = (mode == 1 ? uid : mode == 2 ? counter : uid + "x" + counter).toString().getBytes(StandardCharsets.US_ASCII);
		byte[] out = memory.clone();
		System.arraycopy(text, 0, out, page * 4 + ((memory[cfg] >> 4) & 3), text.length);
		return out;
	}

	static byte[] answer(byte[] value) {
		return value != null ? value : NAK;
	}

	/** First step of the Ultralight C authentication: AF and ek(RndB) under the 2-key 3DES key. */
	static byte[] authenticate(byte[] key) {
		if (key == null)
			return NAK;
		try {
			byte[] rndB = new byte[8];
			new SecureRandom().nextBytes(rndB);
			byte[] k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
			byte[] out = new byte[9];
			out[0] = (byte) 0xaf;
			System.arraycopy(des.doFinal(rndB), 0, out, 1, 8);
			return out;
		} catch (Exception e) {
			return NAK;
		}
	}

	/** The NDEF TLV (03) of the data area, as the NFC service reads it behind the CC in page 3. */
	@Override
	public byte[] ndef() {
		byte[] memory = view();
		if (memory.length < 16 || (memory[12] & 0xff) != 0xe1)
			return null;
		int i = 16;
		while (i < memory.length) {
			int type = memory[i++] & 0xff;
			if (type == 0x00)
				continue;
			if (type == 0xfe || i >= memory.length)
				return null;
			int length = memory[i++] & 0xff;
			if (length == 0xff) {
				length = (memory[i] & 0xff) << 8 | (memory[i + 1] & 0xff);
				i += 2;
			}
			if (type == 0x03)
				return Arrays.copyOfRange(memory, i, i + length);
			i += length;
		}
		return null;
	}
}
