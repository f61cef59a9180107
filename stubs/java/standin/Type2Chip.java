/*
 * Stand-in for an NFC Forum Type 2 tag chip (NTAG21x family, MIFARE Ultralight / Ultralight C):
 * memory in 4-byte pages ("page" lines of the card file), READ 30, FAST_READ 3A, and where the
 * card holds them GET_VERSION 60 ("version"), READ_SIG 3C ("signature"), READ_CNT 39 ("counter",
 * 3 bytes LSB first) and the Ultralight C AUTHENTICATE 1A ("authkey", 16 bytes). Anything else, or
 * an address past the end of memory, gets the 4-bit NAK 0.
 */
package standin;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Type2Chip implements StandInTag.Chip {
	static final byte[] NAK = { 0x00 };

	protected final StandInTag card;
	protected final byte[] memory;

	public Type2Chip(StandInTag card) {
		this.card = card;
		this.memory = card.joined("page");
	}

	protected int pages() {
		return memory.length / 4;
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		int pages = pages();
		switch (cmd[0] & 0xff) {
		case 0x30: {
			int page = cmd[1] & 0xff;
			if (page >= pages)
				return NAK;
			byte[] out = new byte[16];
			for (int i = 0; i < 16; i++)
				out[i] = memory[(page * 4 + i) % memory.length];
			return out;
		}
		case 0x3a: {
			int start = cmd[1] & 0xff, end = cmd[2] & 0xff;
			return start > end || end >= pages ? NAK : Arrays.copyOfRange(memory, start * 4, end * 4 + 4);
		}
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

	/** The NDEF TLV (03) of the data area, as the NFC service finds it behind the CC in page 3. */
	@Override
	public byte[] ndef() {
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
