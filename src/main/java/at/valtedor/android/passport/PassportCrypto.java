package at.valtedor.android.passport;

import at.valtedor.common.ByteArrayUtils;
import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class for cryptographic operations on the passport chip.
 *
 * This class provides:
 * - APDU (smart card command) construction, including secure messaging APDUs
 * - Convenience 3DES/MAC computations used both for BAC and for secure messaging
 */
public final class PassportCrypto {
	/**
	 * Increments a counter value as used in secure messaging.
	 * In case of an overflow, the original value will be replaced with the value zero.
	 * @param counter the counter value to increment
	 */
	public static BigInteger incrementCounter(BigInteger counter) {
		// The counter wraps from the 64-bit maximum to zero so it always fits in 8 bytes, e.g.
		// FFFFFFFFFFFFFFFF becomes 0 and 0x1A becomes 0x1B.
		if (counter.compareTo(new BigInteger("FFFFFFFFFFFFFFFF", 16)) == 0) {
			return BigInteger.ZERO;
		}
		else {
			return counter.add(BigInteger.ONE);
		}
	}

	/**
	 * Verifies the DO'8E' MAC of a secure-messaging response from the passport chip.
	 */
	public static boolean verifyMac(byte[] ksMAC, ArrayList responseTlvs, BigInteger counter) {
		// The MAC is checked over every data object except DO'8E', re-encoded and joined in the
		// order received.
		ArrayList list = new ArrayList();
		byte[] mac = new byte[0];
		for (int i = 0; i < responseTlvs.size(); i++) {
			Tlv tlv = (Tlv)responseTlvs.get(i);
			if (!tlv.matchesTag(TAG_8E)) {
				list.add(tlv.encode());
			}
			else {
				// If several DO'8E' objects arrive, the last one is used; if none arrives, mac
				// stays empty.
				mac = tlv.getValue();
			}
		}
		byte[] computedMac = computeMacWithCounter(ksMAC, ByteArrayUtils.concatList(list), counter);
		// The computed MAC is either 8 bytes or null, so a response without DO'8E' or a failed
		// computation never matches.
		boolean match = (computedMac != null && computedMac.length == mac.length);
		for (int i = 0; i < mac.length && match; i++) {
			if (computedMac[i] != mac[i]) {
				match = false;
			}
		}
		return match;
	}

	/**
	 * Builds a smart card APDU (short or extended form).
	 */
	public static byte[] buildApdu(byte ins, byte p1, byte p2, byte[] data, int le) {
		byte[] header = new byte[] {0, ins, p1, p2};
		boolean extendedLengthEncoding = false;
		int cc = (data != null) ? data.length : 0;
		byte[] cHeader = null;
		if (cc != 0) {
			// If either field needs the extended form, both Lc and Le use it, e.g. 300 data bytes
			// give Lc 00 01 2C.
			if (cc >= 256 || le > 256) {
				// Data longer than 65535 bytes is cut to 65535, the largest extended Lc.
				if (cc >= 65536) {
					cc = 65535;
					data = Arrays.copyOf(data, cc);
					cHeader = new byte[] {0, (byte)(0xff & (cc >>> 8)), (byte)(0xff & cc)};
				}
				else {
					cHeader = new byte[] {0, (byte)(0xff & (cc >>> 8)), (byte)(0xff & cc)};
				}
				extendedLengthEncoding = true;
			}
			else {
				cHeader = new byte[] {(byte)(0xff & cc)};
			}
		}
		byte[] eHeader = null;
		if (le != 0) {
			if (!extendedLengthEncoding && le <= 256) {
				// In short form, Le 256 is sent as 00.
				eHeader = new byte[] {(byte)(0xff & ((le < 256) ? le : 0))};
			}
			else {
				// Le of 65536 or more is sent as 00 00, which asks for the maximum.
				if (le >= 65536) {
					// Mark the maximum permissable value
					le = 0;
				}
				// Without Lc, the extended Le carries its own leading zero byte; with Lc, that
				// byte already opened Lc.
				if (cc == 0) {
					eHeader = new byte[] {0, (byte)(0xff & (le >>> 8)), (byte)(0xff & le)};
				}
				else {
					eHeader = new byte[] {(byte)(0xff & (le >>> 8)), (byte)(0xff & le)};
				}
			}
		}
		return ByteArrayUtils.concatArrays(header, cHeader, data, eHeader);
	}

	/**
	 * Pads the data with 0x80 followed by zero bytes up to a multiple of 8 bytes.
	 * @param data the data block
	 * @param forceNoPadding if true, data whose length is already a multiple of 8 is left unpadded
	 * @return the padded data
	 */
	private static byte[] padBlock(byte[] data, boolean forceNoPadding) {
		// pad is 1 to 8, e.g. 5 bytes get 80 00 00, while 16 bytes get a whole extra block unless
		// forceNoPadding is set.
		int pad = 8 - (data.length & 0x07);
		if (!forceNoPadding || pad != 8) {
			byte[] newData = new byte[data.length + pad];
			System.arraycopy(data, 0, newData, 0, data.length);
			System.arraycopy(PADDING_MARKER, 0, newData, data.length, pad);
			data = newData;
		}
		return data;
	}

	/**
	 * Derives a 3DES key from a key seed and a counter value.
	 */
	public static byte[] deriveKey(byte[] kseed, byte[] mode) {
		return sha1DesKey(kseed, mode);
	}

	/**
	 * Computes a cryptographic message authentication code for the specified data.
	 * The input data is padded before the MAC is computed. The method may return <code>null</code>.
	 * @param keyMAC the MAC key
	 * @param data the data to compute the MAC for
	 * @param sequenceCounter if the MAC is for secure messaging, its sequence counter; otherwise <code>null</code>
	 * @return the computed MAC value; the first 8 bytes
	 */
	private static byte[] computeMacWithCounter(byte[] keyMAC, byte[] data, BigInteger sequenceCounter) {
		// MAC input is always padded, so block-aligned data still gains a block.
		data = padBlock(data, false);
		// keyMAC needs at least 16 bytes: bytes 0 to 7 form K1, bytes 8 to 15 form K2.
		SecretKeySpec desKey = new SecretKeySpec(keyMAC, 0, 8, "DES");
		SecretKeySpec deaKey = new SecretKeySpec(keyMAC, 8, 8, "DES");
		byte[] reta = null;
		javax.crypto.Cipher des;
		try {
			des = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
			if (sequenceCounter != null) {
				// The counter is left-padded to 16 hex digits, i.e. 8 big-endian bytes, e.g. 0x1A
				// gives 000000000000001A; only the low 64 bits are kept.
				String ssc = sequenceCounter.toString(16);
				ssc = "0000000000000000" + ssc;
				byte[] sscBuff = HexCodec.fromHex(ssc.substring(ssc.length() - 16));
				try {
					des.init(javax.crypto.Cipher.ENCRYPT_MODE, desKey);
					// Encrypting the counter gives the same result as chaining it as a first block
					// from a zero start value.
					reta = des.doFinal(sscBuff);
				}
				catch (Exception e) {
					return null;
				}
			}
		}
		catch (Exception e) {
			return null;
		}
		try {
			if (reta == null) {
				// No sequence counter: start with zeroes
				reta = new byte[ZERO_IV.length];
				System.arraycopy(ZERO_IV, 0, reta, 0, ZERO_IV.length);
			}
			// After padding, the length is a multiple of 8, so data[i + j] stays in bounds.
			for (int i = 0; i < data.length; i += 8) {
				for (int j = 0; j < 8; j++) {
					reta[j] ^= data[i + j];
				}
				try {
					des.init(javax.crypto.Cipher.ENCRYPT_MODE, desKey);
					reta = des.doFinal(reta);
				}
				catch (Exception e) {
					return null;
				}
			}
			try {
				// CBC with K1, then decrypt with K2 and re-encrypt with K1: the ISO 9797-1 retail
				// MAC, giving 8 bytes or null on any failure.
				des.init(javax.crypto.Cipher.DECRYPT_MODE, deaKey);
				reta = des.doFinal(reta);
			}
			catch (Exception e) {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
		try {
			des.init(javax.crypto.Cipher.ENCRYPT_MODE, desKey);
			reta = des.doFinal(reta);
		}
		catch (Exception e) {
			reta = null;
		}
		return reta;
	}

	/**
	 * Constructs a secure-messaging APDU.
	 */
	public static byte[] buildSecureApdu(byte[] ksENC, byte[] ksMAC, BigInteger ssc, byte cls, byte ins, byte p1, byte p2, byte[] dat, int le) {
		// Set the secure messaging indication bits in the class byte
		cls |= 0x0c;
		
		// Construct the secure messaging APDU header
		byte[] header = new byte[] {cls, ins, p1, p2};
		// The 4-byte header is padded to one full block for the MAC input: 0x80 followed by three
		// zeros.
		byte[] pHeader = new byte[] {PADDING_MARKER[0], PADDING_MARKER[1], PADDING_MARKER[2], PADDING_MARKER[3]};
		
		// Construct and encrypt the DO'87' encrypted data object
		byte[] dataDO87 = null;
		if (dat != null && dat.length != 0) {
			byte[] datEnc = tdesEncryptCbc(ksENC, dat, false);
			// The byte before the ciphertext is counted in the length, so it is ciphertext length
			// plus 1.
			dataDO87 = ByteArrayUtils.concatArrays(TAG_87, Tlv.encodeLength(datEnc.length + 1), new byte[] {0x01}, datEnc);
		}
			
		// Prepare the DO'97' expected length data object
		byte[] lenDO97 = null;
		boolean extendedLengthEncoding = false;
		if (le != 0) {
			// An Le above 256 needs a 2-byte DO'97' and forces extended length for the whole APDU;
			// 256 is sent as 00.
			if (le > 256) {
				if (le >= 65536) {
					le = 0;
				}
				lenDO97 = new byte[] {(byte)0x97, 0x02, (byte)(0xff & (le >>> 8)), (byte)(0xff & le)};
				extendedLengthEncoding = true;
			}
			else {
				lenDO97 = new byte[] {(byte)0x97, 0x01, (byte)(0xff & ((le < 256) ? le : 0))};
			}
		}
		
		// Compute the MAC for the secure communications APDU
		byte[] macDO8E = computeMacWithCounter(ksMAC, ByteArrayUtils.concatArrays(header, pHeader, dataDO87, lenDO97), ssc);
		byte[] lenDO8EMac = Tlv.encodeLength(macDO8E.length);
		
		// Construct the dataset to send
		int dataLen = ((dataDO87 != null) ? dataDO87.length : 0) + ((lenDO97 != null) ? lenDO97.length : 0) + 1 + ((lenDO8EMac != null) ? lenDO8EMac.length : 0) + ((macDO8E != null) ? macDO8E.length : 0);
		byte[] body = null;
		byte[] head = null;
		if (dataLen != 0) {
			// The body uses the extended form if DO'97' already forced it or if it reaches 256
			// bytes.
			if (dataLen < 256 && !extendedLengthEncoding) {
				// Short length encoding
				head = new byte[] {(byte)(0xff & dataLen)};
			}
			else if (dataLen < 65536) {
				// Extended length encoding
				head = new byte[] {0, (byte)(0xff & (dataLen >>> 8)), (byte)(0xff & dataLen)};
				extendedLengthEncoding = true;
			}
		}
		
		// Prepare the expected response length field
		if (!extendedLengthEncoding) {
			// The plain Le is always zero (the maximum); the length actually wanted travels inside
			// DO'97'.
			body = new byte[] {0};
		}
		else if (dataLen == 0) {
			body = new byte[] {0, 0, 0};
		}
		else {
			body = new byte[] {0, 0};
		}
		
		// Construct the secure-messaging APDU
		return ByteArrayUtils.concatArrays(header, head, dataDO87, lenDO97, TAG_8E, lenDO8EMac, macDO8E, body);
	}

	/**
	 * 3DES CBC encryption.
	 */
	public static byte[] tdesEncryptCbc(byte[] key, byte[] data, boolean forceNoPadding) {
		// forceNoPadding only skips padding for block-aligned data; other lengths are still
		// padded.
		data = padBlock(data, forceNoPadding);
		byte[] res = null;
		try {
			SecretKeySpec desedeKey = new SecretKeySpec(key, "DESede");
			IvParameterSpec iv = new IvParameterSpec(ZERO_IV);
			javax.crypto.Cipher desede = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
			desede.init(javax.crypto.Cipher.ENCRYPT_MODE, desedeKey, iv);
			res = desede.doFinal(data);
		}
		catch (Exception e) {}
		return res;
	}

	/**
	 * 3DES CBC decryption.
	 */
	public static byte[] tdesDecryptCbc(byte[] key, byte[] data) {
		// No padding is removed; data must be a multiple of 8 bytes and the result keeps any
		// padding.
		byte[] res = null;
		try {
			SecretKeySpec desedeKey = new SecretKeySpec(key, "DESede");
			IvParameterSpec iv = new IvParameterSpec(ZERO_IV);
			javax.crypto.Cipher desede = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
			desede.init(javax.crypto.Cipher.DECRYPT_MODE, desedeKey, iv);
			res = desede.doFinal(data);
		}
		catch (Exception e) {}
		return res;
	}

	/**
	 * Computes a cryptographic message authentication code for the specified data
	 * without a send sequence counter (zero initial value). May return <code>null</code>.
	 */
	public static byte[] computeMac(byte[] keyMAC, byte[] data) {
		return computeMacWithCounter(keyMAC, data, null);
	}

	/**
	 * Combines all but the first four bytes of two byte arrays to an unsigned BigInteger.
	 */
	public static BigInteger combineToBigInteger(byte[] seed1, byte[] seed2) {
		// Dropping 8 hex digits drops the first 4 bytes, e.g. two 8-byte seeds give an 8-byte
		// value; seeds shorter than 4 bytes throw.
		String postfix1 = HexCodec.toHex(seed1).substring(8);
		String postfix2 = HexCodec.toHex(seed2).substring(8);
		// Parsing from hex always yields a non-negative value.
		return new BigInteger(postfix1 + postfix2, 16);
	}

	/**
	 * Implements the Basic Access Control key derivation algorithm
	 * (SHA-1 of seed and mode, truncated to 16 bytes, with DES parity bits adjusted).
	 */
	private static byte[] sha1DesKey(byte[] kseed, byte[] mode) {
		byte[] md = new byte[16];
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.reset();
			byte[] digest = sha1.digest(ByteArrayUtils.concatArrays(kseed, mode));
			// Only the first 16 of the 20 digest bytes form the key.
			System.arraycopy(digest, 0, md, 0, 16);
		}
		catch (Exception e) {}
		byte[] key = new byte[md.length];
		for (int i = 0; i < md.length; i++) {
			// The low bit is cleared, then set so the byte has odd parity, e.g. 0x06 becomes 0x07
			// and 0x02 stays 0x02.
			key[i] = (byte)(0xfe & md[i]);
			int b = 1;
			for (int j = 0; j < 8; j++) {
				b ^= (0xff & (key[i] >>> j));
			}
			b &= 0x01;
			key[i] += b;
		}
		return key;
	}

	private static final byte[] ZERO_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
	private static final byte[] PADDING_MARKER = new byte[] {(byte)0x80, 0, 0, 0, 0, 0, 0, 0};
	public static final byte[] COUNTER_1 = new byte[] {0, 0, 0, 1};
	public static final byte[] COUNTER_2 = new byte[] {0, 0, 0, 2};
	public static final byte[] TAG_87 = new byte[] {(byte)0x87};
	public static final byte[] TAG_8E = new byte[] {(byte)0x8e};
	public static final byte[] TAG_99 = new byte[] {(byte)0x99};
}
