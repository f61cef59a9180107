/*
 * Stand-in for a MIFARE DESFire (EV1) chip as its public datasheet describes it: native commands
 * ("cmd data", answer "status data"), also wrapped in ISO 7816-4 APDUs (CLA 90: "90 cmd 00 00
 * [Lc data] 00", answer "data 91 status") unless the card has a "native" line: such a card takes
 * a wrapped frame as native command 90, which it does not know.
 * Card file content: "version" (the three GetVersion frames), "app AID KS1 KS2" (key settings and
 * key count; AID 000000 is the PICC), "key AID NO VERSION KEY" (DES or 2-key 3DES),
 * "file AID NO TYPE COMM AR(2) ..." with, after the access rights: the data (data files, types
 * 0 and 1); lower limit, upper limit, limited credit value, its flag, value (value file, type 2);
 * record size, maximum records, the records oldest first (record files, types 3 and 4). AIDs and
 * numbers are written LSB first, as the card sends them.
 * Legacy authentication (0A) with the key's DES/3DES, the session key from both random numbers;
 * access rights checked on every read, answers MACed or enciphered as the file's communication
 * mode asks once a key is in use (plain for free access); answers over 59 bytes go in AF frames.
 * ISO 7816-4 commands (CLA 00) find no file (6A82) or are not supported (6D00).
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesfireChip implements StandInTag.Chip {
	private final StandInTag card;
	private byte[] aid = new byte[3];
	private final List<byte[]> frames = new ArrayList<>();
	private int authKey = -1, pendingKey = -1;
	private byte[] rndB, pendingValue, sessionKey;

	public DesfireChip(StandInTag card) {
		this.card = card;
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		if (cmd[0] == 0x00)
			return EmvChip.sw(null, cmd.length > 1 && cmd[1] == (byte) 0xa4 ? 0x6a82 : 0x6d00);
		boolean wrapped = cmd[0] == (byte) 0x90 && cmd.length >= 5 && card.get("native") == null;
		byte[] answer;
		try {
			answer = wrapped ? command(cmd[1], Arrays.copyOfRange(cmd, 5, cmd.length > 5 ? 5 + (cmd[4] & 0xff) : 5))
					: command(cmd[0], Arrays.copyOfRange(cmd, 1, cmd.length));
		} catch (RuntimeException e) {
			answer = status(0x7e); // shorter than its parameters: length error
		}
		if (!wrapped)
			return answer;
		byte[] out = Arrays.copyOfRange(answer, 1, answer.length + 2);
		out[out.length - 2] = (byte) 0x91;
		out[out.length - 1] = answer[0];
		return out;
	}

	/** A native command: status byte, then the data. */
	private byte[] command(byte code, byte[] data) {
		if (code != (byte) 0xaf)
			frames.clear();
		switch (code & 0xff) {
		case 0x60:
			frames.addAll(card.all("version"));
			return next();
		case 0xaf:
			if (pendingKey >= 0)
				return authenticate(data);
			return frames.isEmpty() ? status(0x1c) : next();
		case 0x5a:
			authKey = -1;
			if (!Arrays.equals(data, new byte[3]) && find("app", data, -1) == null)
				return status(0xa0);
			aid = data;
			return status(0);
		case 0x0a: {
			byte[] line = find("key", aid, data[0]);
			authKey = -1;
			if (line == null)
				return status(0x40);
			if ((find("app", aid, -1)[4] & 0xc0) != 0)
				return status(0xae);
			pendingKey = data[0];
			byte[] k = Arrays.copyOfRange(line, 5, line.length);
			pendingValue = k.length == 8 ? concat(k, k) : k;
			rndB = new byte[8];
			new SecureRandom().nextBytes(rndB);
			return concat(new byte[] { (byte) 0xaf }, cbc(pendingValue, rndB, false));
		}
		case 0x45:
			return concat(status(0), Arrays.copyOfRange(find("app", aid, -1), 3, 5));
		case 0x64: {
			byte[] key = find("key", aid, data[0]);
			return data[0] >= (find("app", aid, -1)[4] & 0x0f) ? status(0x40) : concat(status(0), new byte[] { key == null ? 0 : key[4] });
		}
		case 0x6a: {
			if (!Arrays.equals(aid, new byte[3]))
				return status(0x9d);
			if (!listable())
				return status(0xae);
			byte[] ids = new byte[0];
			for (byte[] app : card.all("app"))
				if (!Arrays.equals(Arrays.copyOf(app, 3), new byte[3]))
					ids = concat(ids, Arrays.copyOf(app, 3));
			return concat(status(0), ids);
		}
		case 0x6f:
		case 0xf5: {
			if (Arrays.equals(aid, new byte[3]))
				return status(0x9d);
			if (!listable())
				return status(0xae);
			if (code == 0x6f) {
				byte[] ids = new byte[0];
				for (byte[] file : card.all("file"))
					if (Arrays.equals(Arrays.copyOf(file, 3), aid))
						ids = concat(ids, new byte[] { file[3] });
				return concat(status(0), ids);
			}
			byte[] file = find("file", aid, data[0]);
			if (file == null)
				return status(0xf0);
			byte[] settings = Arrays.copyOfRange(file, 4, 8);
			if (file[4] <= 1)
				return concat(status(0), settings, le3(file.length - 8));
			if (file[4] == 2)
				return concat(status(0), settings, Arrays.copyOfRange(file, 8, 21));
			return concat(status(0), settings, Arrays.copyOfRange(file, 8, 14), le3((file.length - 14) / recordSize(file)));
		}
		case 0xbd:
		case 0xbb:
		case 0x6c: {
			byte[] file = Arrays.equals(aid, new byte[3]) ? null : find("file", aid, data[0]);
			if (file == null)
				return status(Arrays.equals(aid, new byte[3]) ? 0x9d : 0xf0);
			int type = code == (byte) 0xbd ? 0 : code == (byte) 0xbb ? 3 : 2;
			if (type == 2 ? file[4] != 2 : file[4] != type && file[4] != type + 1)
				return status(0x9e);
			int ar = (file[6] & 0xff) | (file[7] & 0xff) << 8;
			int mode = access(ar >>> 12, (ar >>> 4) & 0x0f, type == 2 ? (ar >>> 8) & 0x0f : 0x0f);
			if (mode > 3)
				return status(mode);
			byte[] out;
			if (type == 2)
				out = Arrays.copyOfRange(file, 21, 25);
			else if (type == 0) {
				int offset = le(data, 1), length = le(data, 4);
				if (offset > file.length - 8)
					return status(0xbe);
				out = Arrays.copyOfRange(file, 8 + offset, length == 0 ? file.length : 8 + offset + length);
			} else {
				int size = recordSize(file), count = (file.length - 14) / size, offset = le(data, 1), n = le(data, 4);
				if (count == 0 || offset >= count)
					return status(0xbe);
				int end = count - offset, start = n == 0 ? 0 : end - n;
				out = Arrays.copyOfRange(file, 14 + start * size, 14 + end * size);
			}
			return send(secure(out, mode == 0 ? 0 : file[5] & 0x03));
		}
		// Every other native command gets 1C here, including the EV1 authentications 1A and AA and
		// the write, credit and create commands, which a real DESFire EV1 card carries out.
		default:
			return status(0x1c);
		}
	}

	/** Second step of the authentication: the reader's RndA and RndB', the card answers ek(RndA'). */
	private byte[] authenticate(byte[] data) {
		int keyNo = pendingKey;
		pendingKey = -1;
		if (data.length != 16)
			return status(0x7e);
		byte[] plain = cbc(pendingValue, data, true);
		byte[] rndA = Arrays.copyOf(plain, 8);
		if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(rndB)))
			return status(0xae);
		authKey = keyNo;
		sessionKey = concat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4));
		if (!Arrays.equals(Arrays.copyOf(pendingValue, 8), Arrays.copyOfRange(pendingValue, 8, 16)))
			sessionKey = concat(sessionKey, Arrays.copyOfRange(rndA, 4, 8), Arrays.copyOfRange(rndB, 4, 8));
		return concat(status(0), cbc(pendingValue, rotate(rndA), false));
	}

	/** 0 plain, 1 the file's communication mode, or an error status (AE no authentication, 9D denied). */
	private int access(int... keys) {
		for (int k : keys)
			if (k == 0x0e)
				return 0;
		for (int k : keys)
			if (authKey >= 0 && k == authKey)
				return 1;
		return authKey < 0 ? 0xae : 0x9d;
	}

	/** Directory listing: free (key settings bit 1) or after authentication with the master key. */
	private boolean listable() {
		return (find("app", aid, -1)[3] & 0x02) != 0 || authKey == 0;
	}

	/** Plain (0), MACed (1: first half of the last DES CBC block) or enciphered (3: data, CRC16, zeros). */
	private byte[] secure(byte[] data, int mode) {
		if (mode == 1) {
			byte[] c = cbc(sessionKey, Arrays.copyOf(data, (data.length + 7) / 8 * 8), false);
			return concat(data, Arrays.copyOfRange(c, c.length - 8, c.length - 4));
		}
		if (mode != 3)
			return data;
		int crc = 0x6363;
		for (byte b : data) {
			int ch = (b ^ crc) & 0xff;
			ch = (ch ^ (ch << 4)) & 0xff;
			crc = (crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4);
		}
		byte[] plain = concat(data, new byte[] { (byte) crc, (byte) (crc >> 8) });
		return cbc(sessionKey, Arrays.copyOf(plain, (plain.length + 7) / 8 * 8), false);
	}

	/** CBC with a zero IV: y = E(x ^ y') sending, and the card's reading of the reader's frames x = E(y) ^ y'. */
	private static byte[] cbc(byte[] key, byte[] data, boolean reading) {
		try {
			byte[] k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			if (key.length == 8)
				System.arraycopy(key, 0, k, 8, 8);
			Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			byte[] out = new byte[data.length], chain = new byte[8];
			for (int i = 0; i < data.length; i += 8) {
				byte[] block = Arrays.copyOfRange(data, i, i + 8);
				byte[] y = des.doFinal(reading ? block : xor(block, chain));
				System.arraycopy(reading ? xor(y, chain) : y, 0, out, i, 8);
				chain = reading ? block : y;
			}
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] send(byte[] data) {
		for (int i = 0; i < data.length; i += 59)
			frames.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + 59)));
		return frames.isEmpty() ? status(0) : next();
	}

	private byte[] next() {
		byte[] frame = frames.remove(0);
		return concat(status(frames.isEmpty() ? 0 : 0xaf), frame);
	}

	/** The first content line of this kind for the application (and number, unless -1). */
	private byte[] find(String kind, byte[] app, int number) {
		for (byte[] line : card.all(kind))
			if (Arrays.equals(Arrays.copyOf(line, 3), app) && (number < 0 || line[3] == number))
				return line;
		return null;
	}

	private static int recordSize(byte[] file) {
		return le(file, 8);
	}

	private static int le(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16;
	}

	private static byte[] le3(int n) {
		return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16) };
	}

	private static byte[] rotate(byte[] b) {
		byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
		r[r.length - 1] = b[0];
		return r;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	private static byte[] status(int status) {
		return new byte[] { (byte) status };
	}

	private static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			int n = out.length;
			out = Arrays.copyOf(out, n + p.length);
			System.arraycopy(p, 0, out, n, p.length);
		}
		return out;
	}
}
