/*
 * Stand-in for an eMRTD chip (ePassport or ID card, ICAO Doc 9303 parts 10 and 11): an ISO 7816-4
 * card whose LDS application ("aid" line) holds the elementary files of the card file, each under
 * its file id in hex ("011E" EF.COM, "0101" DG1, "011D" EF.SOD ...; lines of one file are joined).
 * It answers SELECT by DF name (A4 04) and by file id (A4 02), READ BINARY (B0), GET CHALLENGE (84)
 * and MUTUAL AUTHENTICATE (82): Basic Access Control with the keys from the MRZ of its own DG1
 * (document number, birth date, expiry date with their check digits; SHA-1 key derivation, 3DES,
 * retail MAC). Files read 6982 until BAC succeeds; then SELECT and READ BINARY come with secure
 * messaging (DO87/DO97/DO99/DO8E, send sequence counter), errors come back plain, and a plain
 * command or a wrong MAC ends the session.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PassportChip implements StandInTag.Chip {
	private final StandInTag card;
	private final byte[] kEnc, kMac;
	private final SecureRandom random = new SecureRandom();
	private boolean inApp;
	private String file;
	private byte[] rndIcc, sEnc, sMac;
	private long ssc;

	public PassportChip(StandInTag card) throws Exception {
		this.card = card;
		byte[] dg1 = card.joined("0101");
		String mrz = new String(dg1, 5, dg1.length - 5, StandardCharsets.US_ASCII);
		String line2 = mrz.substring(mrz.length() / 2);
		String info = mrz.length() == 90 ? mrz.substring(5, 15) + mrz.substring(30, 37) + mrz.substring(38, 45)
				: line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 28);
		byte[] seed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(info.getBytes(StandardCharsets.US_ASCII)), 16);
		kEnc = key(seed, 1);
		kMac = key(seed, 2);
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		try {
			if ((cmd[0] & 0x0c) != 0x0c) {
				sEnc = null;
				byte[] data = cmd.length > 5 ? Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xff)) : new byte[0];
				int le = cmd.length == 5 ? cmd[4] & 0xff : cmd.length > 5 + data.length ? cmd[5 + data.length] & 0xff : -1;
				return execute(cmd[1], cmd[2], cmd[3], data, le == 0 ? 256 : le, false);
			}
			return sEnc == null ? sw(null, 0x6882) : secure(cmd);
		} catch (Exception e) {
			sEnc = null;
			return sw(null, 0x6f00);
		}
	}

	/** Unwraps a secure-messaging command, runs it and wraps the answer (ICAO 9303-11, 9.8). */
	private byte[] secure(byte[] cmd) throws Exception {
		byte[] body = Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xff));
		byte[] do87 = null, do97 = null, mac = null;
		for (int i = 0; i < body.length; i += 2 + (body[i + 1] & 0xff)) {
			byte[] object = Arrays.copyOfRange(body, i, i + 2 + (body[i + 1] & 0xff));
			if (object[0] == (byte) 0x87)
				do87 = object;
			else if (object[0] == (byte) 0x97)
				do97 = object;
			else if (object[0] == (byte) 0x8e)
				mac = Arrays.copyOfRange(object, 2, object.length);
		}
		ssc++;
		byte[] header = { cmd[0], cmd[1], cmd[2], cmd[3], (byte) 0x80, 0, 0, 0 };
		if (mac == null || !Arrays.equals(mac, mac(sMac, join(counter(), header, do87, do97)))) {
			sEnc = null;
			return sw(null, 0x6988);
		}
		byte[] data = do87 == null ? new byte[0] : unpad(des(Cipher.DECRYPT_MODE, sEnc, Arrays.copyOfRange(do87, 3, do87.length)));
		int le = do97 == null ? -1 : do97[2] == 0 ? 256 : do97[2] & 0xff;
		byte[] answer = execute(cmd[1], cmd[2], cmd[3], data, le, true);
		int sw1 = answer[answer.length - 2] & 0xff;
		if (sw1 >= 0x64 && sw1 < 0x70)
			return answer;
		byte[] plain = Arrays.copyOf(answer, answer.length - 2);
		byte[] out = plain.length == 0 ? new byte[0] : des(Cipher.ENCRYPT_MODE, sEnc, pad(plain));
		if (out.length > 0)
			out = join(out.length < 0x7f ? new byte[] { (byte) 0x87, (byte) (out.length + 1), 1 }
					: new byte[] { (byte) 0x87, (byte) 0x81, (byte) (out.length + 1), 1 }, out);
		if (out.length + 14 > 256)
			return sw(null, 0x6700);
		out = join(out, new byte[] { (byte) 0x99, 2, (byte) sw1, answer[answer.length - 1] });
		ssc++;
		out = join(out, new byte[] { (byte) 0x8e, 8 }, mac(sMac, join(counter(), out)));
		return sw(out, sw1 << 8 | answer[answer.length - 1] & 0xff);
	}

	private byte[] execute(byte ins, byte p1, byte p2, byte[] data, int le, boolean secured) throws Exception {
		switch (ins & 0xff) {
		case 0xa4:
			if (p1 == 0x04) {
				if (!Arrays.equals(data, card.get("aid")))
					return sw(null, 0x6a82);
				inApp = true;
				file = null;
				return sw(null, 0x9000);
			}
			if (p1 != 0x02 || data.length != 2)
				return sw(null, 0x6a86);
			String id = String.format("%02X%02X", data[0], data[1]);
			// Files are found only inside the LDS application, so EF.CardAccess (011C), which a
			// real chip keeps in the master file, cannot be selected before the application is.
			if (!inApp || card.all(id).isEmpty())
				return sw(null, 0x6a82);
			file = id;
			return sw(null, 0x9000);
		case 0xb0: {
			if (!secured)
				return sw(null, 0x6982);
			if (file == null)
				return sw(null, 0x6986);
			byte[] content = card.joined(file);
			// P1 is always the offset's high byte, so a READ BINARY by short file identifier (P1
			// bit 8 set), which real chips accept, gives an offset of 32768 or more and so 6B00
			// here.
			int offset = (p1 & 0xff) << 8 | p2 & 0xff;
			if (offset > content.length)
				return sw(null, 0x6b00);
			int end = Math.min(content.length, offset + le);
			return sw(Arrays.copyOfRange(content, offset, end), end - offset < le ? 0x6282 : 0x9000);
		}
		case 0x84:
			rndIcc = new byte[8];
			random.nextBytes(rndIcc);
			return sw(rndIcc, 0x9000);
		case 0x82: {
			if (rndIcc == null || data.length != 40)
				return sw(null, 0x6700);
			byte[] challenge = rndIcc;
			rndIcc = null;
			byte[] cryptogram = Arrays.copyOf(data, 32);
			if (!Arrays.equals(mac(kMac, cryptogram), Arrays.copyOfRange(data, 32, 40)))
				return sw(null, 0x6300);
			byte[] s = des(Cipher.DECRYPT_MODE, kEnc, cryptogram);
			if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge))
				return sw(null, 0x6300);
			byte[] kIcc = new byte[16];
			random.nextBytes(kIcc);
			byte[] r = des(Cipher.ENCRYPT_MODE, kEnc, join(challenge, Arrays.copyOf(s, 8), kIcc));
			byte[] seed = new byte[16];
			for (int i = 0; i < 16; i++)
				seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
			sEnc = key(seed, 1);
			sMac = key(seed, 2);
			ssc = ByteBuffer.wrap(join(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
			return sw(join(r, mac(kMac, r)), 0x9000);
		}
		default:
			// INTERNAL AUTHENTICATE 88 and the MSE and GENERAL AUTHENTICATE commands of Chip
			// Authentication and PACE answer 6D00 here even where the card file holds DG14 or
			// DG15, unlike a real chip with those files.
			return sw(null, 0x6d00);
		}
	}

	/** 3DES key from a key seed and counter: the first 16 bytes of SHA-1(seed || counter). */
	private static byte[] key(byte[] seed, int counter) throws Exception {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(join(seed, new byte[] { 0, 0, 0, (byte) counter })), 16);
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(join(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}

	/** ISO 9797-1 MAC algorithm 3 (retail MAC) with padding method 2. */
	private static byte[] mac(byte[] key, byte[] data) throws Exception {
		Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
		byte[] chain = des.doFinal(pad(data));
		Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
		ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
		byte[] h = ecb.doFinal(chain, chain.length - 8, 8);
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
		return ecb.doFinal(h);
	}

	private static byte[] pad(byte[] data) {
		byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private static byte[] unpad(byte[] data) {
		int end = data.length - 1;
		while (data[end] == 0)
			end--;
		return Arrays.copyOf(data, end);
	}

	private byte[] counter() {
		return ByteBuffer.allocate(8).putLong(ssc).array();
	}

	private static byte[] join(byte[]... parts) {
		ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p == null ? 0 : p.length).sum());
		for (byte[] part : parts)
			if (part != null)
				out.put(part);
		return out.array();
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] out = Arrays.copyOf(data == null ? new byte[0] : data, (data == null ? 0 : data.length) + 2);
		out[out.length - 2] = (byte) (sw >> 8);
		out[out.length - 1] = (byte) sw;
		return out;
	}
}
