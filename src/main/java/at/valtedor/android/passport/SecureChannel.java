/*
 * Talks to a card over an IsoDep link: every command goes through sendApdu, which splits the reply
 * into data and a hex status word and keeps both in fields that callers read right after the call.
 * authenticate runs a challenge and mutual-authentication exchange using keys derived from the
 * seed, then replaces the session keys and the send counter that wrapped commands share. The
 * counter is advanced before each wrapped command and again inside sendApdu before the reply MAC
 * is checked. readFile and readFileSecure select a file, learn its length from its leading TLV
 * header, fetch it in blocks and leave the bytes in result.
 */
package at.valtedor.android.passport;

import android.nfc.tech.IsoDep;

import at.valtedor.common.ByteArrayUtils;
import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;
import at.valtedor.status.StatusWords;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public final class SecureChannel {

	/**
	 * Session keys for wrapped commands and reply checks; authenticate replaces both once mutual
	 * authentication succeeds.
	 */
	private byte[] encryptionKey = new byte[16];
	private byte[] macKey = new byte[16];
	/**
	 * Send sequence counter shared by buildSecureApdu and verifyMac; authenticate seeds it and
	 * every wrapped exchange advances it twice.
	 */
	private BigInteger sendCounter = BigInteger.ZERO;

	private IsoDep isoDep;
	private int timeout = 5000;
	/**
	 * Sticky failure flag: while set, sendApdu sends nothing and only tries to reconnect, and it
	 * is cleared only when that reconnect succeeds.
	 */
	private boolean ioError;

	/**
	 * Uppercase hex of the two status bytes, such as "9000", or one of the local markers N000,
	 * N001 and N002 when no usable status arrived.
	 */
	private String statusWord = "9000";
	private byte[] responseData = new byte[0];
	/**
	 * Bytes of the last file that readFile or readFileSecure read completely; a failed read leaves
	 * the earlier content in place.
	 */
	private byte[] result = new byte[0];
	private ArrayList<Tlv> responseTlvs = new ArrayList<Tlv>();
	private byte[] baseEncKey;
	private byte[] baseMacKey;

	/**
	 * Set only by a successful authenticate; while false, the secure select and read methods fall
	 * back to their plain versions.
	 */
	private boolean secureSession = false;

	private Random random = new SecureRandom();

	/**
	 * Only derives the two base keys from the seed, each with its own counter constant; no card
	 * I/O happens until a command is sent.
	 */
	public SecureChannel(IsoDep isoDep, byte[] keySeed) {
		this.isoDep = isoDep;
		this.ioError = false;
		this.baseEncKey = PassportCrypto.deriveKey(keySeed, PassportCrypto.COUNTER_1);
		this.baseMacKey = PassportCrypto.deriveKey(keySeed, PassportCrypto.COUNTER_2);
	}

	/**
	 * The timeout is kept so the reconnect in sendApdu can apply it again after closing the link;
	 * errors thrown by IsoDep are ignored here.
	 */
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
		if(isoDep != null) {
			try {
				isoDep.setTimeout(timeout);
			}
			catch (Exception ex) {

			}
		}
	}

	/**
	 * Returns true only when the card's MAC over its answer matches and the card echoed the
	 * terminal nonce; on any failure the previous keys, counter and session flag stay as they
	 * were.
	 */
	public final boolean authenticate() {
		// get challenge
		boolean success = sendApdu(PassportCrypto.buildApdu((byte) 0x84, (byte) 0, (byte) 0, new byte[0], 8), false);
		byte[] rndIcc = null;
		if (success && responseData.length >= 8) {
			rndIcc = new byte[8];
			System.arraycopy(responseData, 0, rndIcc, 0, rndIcc.length);
		}
		else {
			return false;
		}

		// mutual authentication
		byte[] rndIfd = randomBytes(8);
		byte[] kIfd = randomBytes(16);
		byte[] data = ByteArrayUtils.concatArrays(rndIfd, rndIcc, kIfd);
		byte[] cryptogram = PassportCrypto.tdesEncryptCbc(baseEncKey, data, true);
		byte[] mac = PassportCrypto.computeMac(baseMacKey, cryptogram);
		data = ByteArrayUtils.concatArrays(cryptogram, mac);
		success = sendApdu(PassportCrypto.buildApdu((byte) 0x82, (byte) 0, (byte) 0, data, 40), false);
		byte[] respData = null;
		// The last 8 bytes of the reply are the card's MAC over the rest; e.g. a 40-byte reply
		// gives 32 bytes of cryptogram and 8 of MAC, and the cryptogram is decrypted only if the
		// MAC matches byte for byte.
		if (success && responseData.length >= 40) {
			respData = new byte[responseData.length - 8];
			System.arraycopy(responseData, 0, respData, 0, responseData.length - 8);
			byte[] rmac = new byte[8];
			System.arraycopy(responseData, responseData.length - 8, rmac, 0, 8);
			byte[] calculatedMac = PassportCrypto.computeMac(baseMacKey, respData);
			boolean macOk = (calculatedMac.length == rmac.length);
			for (int i = 0; macOk && i < rmac.length; i++) {
				if (calculatedMac[i] != rmac[i]) {
					macOk = false;
					break;
				}
			}
			if (macOk) {
				byte[] decrypted = PassportCrypto.tdesDecryptCbc(baseEncKey, respData);
				byte[] rndIccEcho = new byte[8];
				byte[] rndIfdEcho = new byte[8];
				// The decrypted layout mirrors the command: card nonce at 0, echoed terminal nonce
				// at 8 and card key material at 16 to 31.
				System.arraycopy(decrypted, 0, rndIccEcho, 0, rndIccEcho.length);
				System.arraycopy(decrypted, 8, rndIfdEcho, 0, rndIfdEcho.length);

				boolean rndVerified = true;
				for (int i = 0; rndVerified && i < rndIfd.length; i++) {
					if (rndIfd[i] != rndIfdEcho[i]) {
						rndVerified = false;
						break;
					}
				}
				if (rndVerified) {
					byte[] kIccBytes = new byte[16];
					System.arraycopy(decrypted, 16, kIccBytes, 0, kIccBytes.length);
					// Each seed byte is the XOR of the two key halves, e.g. 0x3C ^ 0x0F = 0x33;
					// the session keys come from it with the same two counters used for the base
					// keys.
					byte[] kSeed = new byte[16];
					for (int i = 0; i < kSeed.length; i++) {
						kSeed[i] = (byte) (kIccBytes[i] ^ kIfd[i]);
					}
					encryptionKey = PassportCrypto.deriveKey(kSeed, PassportCrypto.COUNTER_1);
					macKey = PassportCrypto.deriveKey(kSeed, PassportCrypto.COUNTER_2);
					// The counter starts from combineToBigInteger applied to the card nonce and
					// the terminal nonce.
					sendCounter = PassportCrypto.combineToBigInteger(rndIccEcho, rndIfd);
					secureSession = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resets the response fields first, so a failed call never exposes the previous reply. A plain
	 * command succeeds only with status 9000, and a failed transmission marks ioError and triggers
	 * a reconnect while the current call still fails. With wrapped set, it also parses the reply
	 * TLVs, takes the status from the tag-99 object, checks the MAC and decrypts the tag-87 value
	 * into responseData.
	 */
	private boolean sendApdu(byte[] apdu, boolean wrapped) {
		responseData = new byte[0];
		responseTlvs.clear();
		statusWord = "N000";

		boolean success = false;

		// An empty APDU skips transmission entirely and leaves the N000 marker with success false.
		if (apdu.length > 0) {
			if (!ioError) {
				try {
					byte[] response = isoDep.transceive(apdu);
					if (response != null) {
						if (response.length >= 2) {
							// The last two bytes are the status word and the rest is data; e.g. a
							// reply 6F 01 90 00 gives data 6F 01 and status "9000".
							responseData = Arrays.copyOf(response, response.length - 2);
							statusWord = HexCodec.toHex(new byte[] { response[response.length - 2], response[response.length - 1] })
									.toUpperCase();
							success = "9000".equals(statusWord);
						}
						else {
							// A reply shorter than two bytes is not a transmission error, so
							// ioError stays clear.
							statusWord = "N000";
						}
					}
					else {
						statusWord = "N001";
						ioError = true;
					}

				}
				catch (IOException e) {
					ioError = true;
					statusWord = "N002";
				}
				catch (Exception ex) {
					// Other exceptions also force a reconnect but keep the N000 marker rather than
					// N002.
					ioError = true;
				}
			}
			else {
				statusWord = "N001";
				ioError = true;
			}

			// reconnect after a transmission error
			if (ioError) {
				// Each reconnect step catches its own exception, so a failing close does not stop
				// the connect, and the stored timeout is applied again before connecting.
				boolean connected = false;
				try {
					isoDep.close();
				}
				catch (Exception ex) {
				}
				try {
					isoDep.setTimeout(timeout);
				}
				catch (Exception ex) {
				}
				try {
					isoDep.connect();
					connected = true;
				}
				catch (Exception ex) {
				}
				// Cleared only when connect succeeded, so the next call can transmit; otherwise
				// the flag stays set and the next call retries the reconnect.
				if (connected) {
					ioError = false;
				}
			}
		}

		boolean needsDecryption = false;
		// Replies are unwrapped on success or whenever StatusWords.isErrorSw1 does not classify
		// the status as an error, since a wrapped reply carries its own status inside.
		if (success || !StatusWords.isErrorSw1(statusWord)) {
			needsDecryption = true;
		}

		if (wrapped && needsDecryption) {
			byte[] rdata = Arrays.copyOf(responseData, responseData.length);
			boolean hasRemaining = true;
			// A reply may hold several TLVs in a row; each pass parses one from the front and
			// keeps the remainder, and invalid objects are dropped.
			while (hasRemaining) {
				Tlv rtlv = new Tlv(rdata);
				rdata = rtlv.getRemaining();
				hasRemaining = rtlv.hasRemaining();
				if (rtlv.isValid()) {
					responseTlvs.add(rtlv);
					if (rtlv.matchesTag(PassportCrypto.TAG_99)) {
						// The tag-99 object must be exactly 2 bytes to replace the status; any
						// other size sets N000.
						if (rtlv.getValueLength() == 2) {
							statusWord = HexCodec.toHex(rtlv.getValue()).toUpperCase();
						}
						else {
							statusWord = "N000";
						}
					}
				}
			}

			// The counter moves on once more for the reply, after the caller already moved it for
			// the command, so verifyMac sees the value that follows the command's.
			sendCounter = PassportCrypto.incrementCounter(sendCounter);
			// A MAC mismatch discards data, TLVs and status and fails even when the inner status
			// was 9000.
			if (!PassportCrypto.verifyMac(macKey, responseTlvs, sendCounter)) {
				responseData = new byte[0];
				responseTlvs.clear();
				statusWord = "N000";
				return false;
			}

			// decrypt
			DecryptedData ddata = new DecryptedData(findTagValue(PassportCrypto.TAG_87), encryptionKey);
			responseData = ddata.getData();

			// Success now follows the status taken from the tag-99 object when one was present,
			// not the outer one.
			success = "9000".equals(statusWord);
		}

		return success;
	}

	public final String getStatusWord() {
		return statusWord;
	}

	/**
	 * Searches from the end, so with repeated tags the last occurrence wins; returns null when no
	 * TLV matches.
	 */
	private byte[] findTagValue(byte[] tag) {
		byte[] value = null;
		for (int i = responseTlvs.size() - 1; i >= 0; i--) {
			Tlv tlv = responseTlvs.get(i);
			if (tlv.matchesTag(tag)) {
				value = tlv.getValue();
				break;
			}
		}
		return value;
	}

	/**
	 * SELECT (INS 0xA4) by file identifier with P1 0x02 and P2 0x0C, asking for no response data;
	 * status 6284 also counts as selected.
	 */
	public final boolean selectFile(byte[] fid) {
		return sendApdu(PassportCrypto.buildApdu((byte) 0xA4, (byte) 0x02, (byte) 0x0c, fid, 0), false)
				|| "6284".equals(statusWord);
	}

	/**
	 * With a session, the counter is advanced before the wrapped SELECT is built; as in
	 * selectFile, 6284 is accepted.
	 */
	private boolean selectFileSecure(byte[] fid) {
		boolean selected = false;
		if (!secureSession) {
			selected = selectFile(fid);
		}
		else {
			sendCounter = PassportCrypto.incrementCounter(sendCounter);
			if (!sendApdu(PassportCrypto.buildSecureApdu(encryptionKey, macKey, sendCounter, (byte) 0, (byte) 0xA4, (byte) 0x02, (byte) 0x0c,
					fid, 0), true)) {
				if ("6284".equals(statusWord)) {
					selected = true;
				}
			}
			else {
				selected = true;
			}
		}
		return selected;
	}

	/**
	 * Same as selectFile except P1 0x04, which selects by application identifier.
	 */
	public final boolean selectApplication(byte[] aid) {
		return sendApdu(PassportCrypto.buildApdu((byte) 0xA4, (byte) 0x04, (byte) 0x0c, aid, 0), false)
				|| "6284".equals(statusWord);
	}

	/**
	 * Reads a whole file in stages. A first READ BINARY asks for 256 bytes at offset 0; a shorter
	 * reply is kept as the file start and its TLV header gives totalLength. If that first read
	 * fails or returns nothing, the header is read a byte or two at a time to learn the length.
	 * Any data still missing is then fetched from the current offset, shrinking the block on
	 * wrong-length errors, and result is set only on the path that returns true.
	 */
	public final boolean readFile(byte[] fid) {
		if (!selectFile(fid)) {
			return false;
		}

		ArrayList<byte[]> rdata = new ArrayList<byte[]>();
		int blocksize = 256;
		boolean fileInfoDetermined = false;
		int totalLength = 0;
		int offset = 0;
		boolean lengthMismatch = false;
		boolean finished = false;
		boolean valid = true;
		// Runs while the last read succeeded or failed only with a wrong length, and stops once
		// blocksize reaches 0.
		while (!finished && (valid || lengthMismatch) && blocksize > 0) {
			if (!valid) {
				// After a failed read the file is selected again before the next command.
				if (!selectFile(fid)) {
					return false;
				}
			}
			if (fileInfoDetermined) {
				// Once the length is known, a request never goes past the end; e.g. totalLength
				// 300 at offset 256 limits a 256-byte block to 44.
				if (blocksize > (totalLength - offset)) {
					blocksize = totalLength - offset;
				}
			}

			if (blocksize > 0) {
				valid = readBinary(blocksize, offset);
				lengthMismatch = StatusWords.isWrongLength(statusWord);
				if (valid && responseData.length > 0) {
					finished = true;
				}
				else {
					finished = false;
				}
				if (finished) {
					byte[] ddata = Arrays.copyOf(responseData, responseData.length);
					rdata.add(ddata);
					offset += ddata.length;
					if (blocksize == 256) {
						if (blocksize > ddata.length) {
							blocksize = ddata.length;
							// e.g. a 1-byte tag, a 1-byte length field and length 100 give
							// totalLength 1 + 1 + 100 = 102.
							byte[] tagBytes = Tlv.readTag(responseData, 0);
							if (tagBytes != null && tagBytes.length > 0) {
								int lengthFieldSize = Tlv.lengthFieldSize(responseData, tagBytes.length);
								if (lengthFieldSize != -1) {
									int length = Tlv.decodeLength(responseData, tagBytes.length);
									if (length != -1) {
										totalLength = tagBytes.length + lengthFieldSize + length;
										fileInfoDetermined = true;
									}
								}
							}
							// the answer was shorter than requested, so keep
							// reading with the returned length
							lengthMismatch = true;
							// Clearing finished sends control to the shrink step below; if the
							// header was parsed, the next pass clamps the block to what remains
							// and ends once nothing does.
							finished = false;
						}
					}
				}
			}
			else {
				// nothing left to read
				valid = true;
				lengthMismatch = false;
				finished = true;
				break;
			}

			if (!finished) {
				// Only a first 256-byte read that failed or returned nothing reaches the header
				// lookahead; after any shorter block the else branch shrinks the block instead.
				if (blocksize == 256) {
					// read the TLV header in small steps to find the file length
					byte[] cdata = new byte[0];
					finished = true;
					// Lookahead reads n bytes at offset cdata.length; e.g. with a 1-byte tag and a
					// 3-byte length field, the first 2-byte read leaves the length incomplete, so
					// n becomes 1 + 3 - 2 = 2.
					int n = 2;
					while (finished && !fileInfoDetermined && n > 0) {
						if (!valid) {
							if (!selectFile(fid)) {
								return false;
							}
						}

						int blocksizeLookahead = n;
						valid = readBinary(blocksizeLookahead, cdata.length);
						if (valid && responseData.length >= blocksizeLookahead) {
							finished = true;
						}
						else {
							finished = false;
						}
						if (finished) {
							cdata = ByteArrayUtils.concatArrays(cdata, responseData);
							byte[] tagBytes = Tlv.readTag(cdata, 0);
							if (tagBytes != null && tagBytes.length > 0) {
								int lengthFieldSize = Tlv.lengthFieldSize(cdata, tagBytes.length);
								if (lengthFieldSize != -1) {
									int length = Tlv.decodeLength(cdata, tagBytes.length);
									if (length != -1) {
										totalLength = tagBytes.length + lengthFieldSize + length;
										fileInfoDetermined = true;
									}
									else {
										if (cdata.length < tagBytes.length + lengthFieldSize) {
											// the length field is incomplete,
											// read the missing bytes
											n = tagBytes.length + lengthFieldSize - cdata.length;
											finished = true;
										}
										else {
											finished = false;
										}
									}
								}
								else {
									if (cdata.length == tagBytes.length) {
										// only the tag was read so far, read
										// the first length byte
										n = 1;
										finished = true;
									}
									else {
										finished = false;
									}
								}
							}
						}
						else {
							// retry with a shorter read
							finished = true;
							// When n drops to 0, the lookahead ends without a length and readFile
							// fails.
							n--;
						}
					}

					// The header bytes become the only collected data, and the main loop resumes
					// after them with 246 bytes, or just the remainder when that is smaller.
					if (fileInfoDetermined) {
						rdata.clear();
						rdata.add(cdata);
						offset = cdata.length;
						if (totalLength > offset) {
							// more data remains
							valid = true;
							lengthMismatch = true;
							finished = false;
							if (blocksize > (totalLength - offset)) {
								blocksize = totalLength - offset;
							}
							else if (blocksize > 10) {
								blocksize -= 10;
							}
							else {
								--blocksize;
							}
						}
						else {
							finished = true;
						}
					}
					else {
						// the file length could not be determined
						valid = true;
						lengthMismatch = true;
						finished = false;
						// blocksize 0 with finished false ends the loop, so readFile returns
						// false.
						blocksize = 0;
					}
				}
				else {
					// retry with a smaller block size; the loop stops unless
					// the error was a wrong length
					if (blocksize > 10) {
						blocksize -= 10;
					}
					else {
						--blocksize;
					}
				}
			}
		}

		// An unfinished loop means a read failed with another error or the block shrank to 0.
		if (!finished) {
			return false;
		}

		// Reached when the loop did not learn the length, e.g. after a full 256-byte first block;
		// the header is then parsed from the collected bytes.
		if (!fileInfoDetermined) {
			byte[] odata = ByteArrayUtils.concatList(rdata);
			byte[] tagBytes = Tlv.readTag(odata, 0);
			if (tagBytes != null && tagBytes.length > 0) {
				int lengthFieldSize = Tlv.lengthFieldSize(odata, tagBytes.length);
				if (lengthFieldSize != -1) {
					int length = Tlv.decodeLength(odata, tagBytes.length);
					if (length != -1) {
						totalLength = tagBytes.length + lengthFieldSize + length;
						fileInfoDetermined = true;
					}
				}
			}
			rdata.clear();
			rdata.add(odata);
			offset = odata.length;
		}

		if (fileInfoDetermined) {
			// Reads until offset reaches totalLength; when the length is still unknown this loop
			// is skipped.
			while (totalLength > offset) {
				if (blocksize > (totalLength - offset)) {
					blocksize = totalLength - offset;
				}
				if (!valid) {
					if (!selectFile(fid)) {
						return false;
					}
				}
				valid = readBinary(blocksize, offset);
				lengthMismatch = StatusWords.isWrongLength(statusWord);
				if (valid && responseData.length > 0) {
					byte[] ddata = Arrays.copyOf(responseData, responseData.length);
					rdata.add(ddata);
					offset += ddata.length;
				}
				else if (!valid && !lengthMismatch) {
					// the error is not a wrong length, so stop
					return false;
				}
				else {
					// A wrong-length error shrinks the request and retries at the same offset; a
					// block that reaches 0 fails the read.
					if (blocksize > 10) {
						blocksize -= 10;
					}
					else {
						--blocksize;
					}
					if (blocksize <= 0) {
						return false;
					}
				}
			}
		}

		// concatLimited joins the collected blocks with totalLength as its limit.
		result = ByteArrayUtils.concatLimited(totalLength, rdata);

		return true;
	}

	/**
	 * Offsets below 0x8000 go into P1 and P2 of READ BINARY (INS 0xB0); e.g. offset 0x1234 gives
	 * P1 0x12 and P2 0x34. Larger offsets use INS 0xB1 with an offset object of tag 0x54 holding 2
	 * to 4 big-endian bytes, and the reply's 0x53 or 0x73 wrapper is removed. Statuses 6281 and
	 * 6282 still count as success, so the data returned with them is kept.
	 */
	private boolean readBinary(int len, int offset) {
		boolean ok;
		if (len < 0 || offset < 0) {
			ok = false;
			statusWord = "N000";
			return ok;
		}

		if (offset < 0x8000) {
			ok = sendApdu(PassportCrypto.buildApdu((byte) 0xB0, (byte) (offset >>> 8 & 0xff), (byte) (offset & 0xff), new byte[0], len), false);
			if (!ok && ("6282".equals(statusWord) || "6281".equals(statusWord))) {
				ok = true;
			}
		}
		else {
			int numberOfBytes;
			if (offset < 0x10000) {
				numberOfBytes = 2;
			}
			else if (offset < 0x1000000) {
				numberOfBytes = 3;
			}
			else {
				numberOfBytes = 4;
			}

			byte[] offsetData = new byte[2 + numberOfBytes];
			offsetData[0] = (byte) 0x54;
			offsetData[1] = (byte) (numberOfBytes & 0xff);

			for (int i = 0; i < numberOfBytes; i++) {
				// e.g. offset 0x12345 needs 3 bytes and gives 54 03 01 23 45.
				offsetData[offsetData.length - i - 1] = (byte) (offset >> 8 * i & 0xff);
			}

			ok = sendApdu(PassportCrypto.buildApdu((byte) 0xB1, (byte) 0x00, (byte) 0x00, offsetData, len), false);
			if (!ok && ("6282".equals(statusWord) || "6281".equals(statusWord))) {
				ok = true;
			}

			if (ok) {
				Tlv tlv = new Tlv(responseData);
				if (tlv.isValid() && (tlv.matchesTag(new byte[] { 0x53 }) || tlv.matchesTag(new byte[] { 0x73 }))) {
					responseData = tlv.getValue();
				}
			}
		}

		return ok;
	}

	/**
	 * Same offset encoding as readBinary but sent wrapped; without a session it defers to
	 * readBinary, and the counter moves only after the argument check, so a rejected call leaves
	 * it unchanged.
	 */
	private boolean readBinarySecure(int len, int offset) {
		if (!secureSession) {
			return readBinary(len, offset);
		}

		boolean ok;
		if (len < 0 || offset < 0) {
			ok = false;
			statusWord = "N000";
			return ok;
		}

		// increment send sequence counter
		sendCounter = PassportCrypto.incrementCounter(sendCounter);

		if (offset < 0x8000) {
			ok = sendApdu(PassportCrypto.buildSecureApdu(encryptionKey, macKey, sendCounter, (byte) 0x0c, (byte) 0xB0, (byte) (offset >>> 8 & 0xff),
					(byte) (offset & 0xff), new byte[0], len), true);
			if (!ok && ("6282".equals(statusWord) || "6281".equals(statusWord))) {
				ok = true;
			}
		}
		else {
			int numberOfBytes;
			if (offset < 0x10000) {
				numberOfBytes = 2;
			}
			else if (offset < 0x1000000) {
				numberOfBytes = 3;
			}
			else {
				numberOfBytes = 4;
			}

			byte[] offsetData = new byte[2 + numberOfBytes];
			offsetData[0] = (byte) 0x54;
			offsetData[1] = (byte) (numberOfBytes & 0xff);

			for (int i = 0; i < numberOfBytes; i++) {
				offsetData[offsetData.length - i - 1] = (byte) (offset >> 8 * i & 0xff);
			}

			ok = sendApdu(
					PassportCrypto.buildSecureApdu(encryptionKey, macKey, sendCounter, (byte) 0x0c, (byte) 0xB1, (byte) 0x00, (byte) 0x00, offsetData, len),
					true);
			if (!ok && ("6282".equals(statusWord) || "6281".equals(statusWord))) {
				ok = true;
			}

			if (ok) {
				Tlv tlv = new Tlv(responseData);
				if (tlv.isValid() && (tlv.matchesTag(new byte[] { 0x53 }) || tlv.matchesTag(new byte[] { 0x73 }))) {
					responseData = tlv.getValue();
				}
			}
		}

		return ok;
	}

	/**
	 * Each byte is the low 8 bits of one int from the SecureRandom.
	 */
	private byte[] randomBytes(int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) (random.nextInt() & 0xff);
		}
		return bytes;
	}

	/**
	 * Returns the last completely read file; a later failed read does not clear it.
	 */
	public final byte[] getResult() {
		return result;
	}

	public final boolean isIoError() {
		return ioError;
	}

	/**
	 * Same stages as readFile, using wrapped select and read commands; without a session it defers
	 * to readFile. After a failed read it calls authenticate again and reselects, ignoring what
	 * authenticate returns, and a failed 256-byte first read is retried with 230 bytes before any
	 * header lookahead.
	 */
	public final boolean readFileSecure(byte[] fid) {
		if (!secureSession) {
			return readFile(fid);
		}

		if (!selectFileSecure(fid)) {
			return false;
		}

		ArrayList<byte[]> rdata = new ArrayList<byte[]>();
		int blocksize = 256;
		boolean fileInfoDetermined = false;
		int totalLength = 0;
		int offset = 0;
		boolean lengthMismatch = false;
		boolean finished = false;
		boolean valid = true;
		while (!finished && (valid || lengthMismatch) && blocksize > 0) {
			if (!valid) {
				// re-authenticate before selecting the file again
				authenticate();
				if (!selectFileSecure(fid)) {
					return false;
				}
			}
			if (fileInfoDetermined) {
				if (blocksize > (totalLength - offset)) {
					blocksize = totalLength - offset;
				}
			}

			if (blocksize > 0) {
				valid = readBinarySecure(blocksize, offset);
				lengthMismatch = StatusWords.isWrongLength(statusWord);
				if (valid && responseData.length > 0) {
					finished = true;
				}
				else {
					finished = false;
				}
				if (finished) {
					byte[] ddata = Arrays.copyOf(responseData, responseData.length);
					rdata.add(ddata);
					offset += ddata.length;
					if (blocksize == 256) {
						if (blocksize > ddata.length) {
							blocksize = ddata.length;
							byte[] tagBytes = Tlv.readTag(responseData, 0);
							if (tagBytes != null && tagBytes.length > 0) {
								int lengthFieldSize = Tlv.lengthFieldSize(responseData, tagBytes.length);
								if (lengthFieldSize != -1) {
									int length = Tlv.decodeLength(responseData, tagBytes.length);
									if (length != -1) {
										totalLength = tagBytes.length + lengthFieldSize + length;
										fileInfoDetermined = true;
									}
								}
							}
							// the answer was shorter than requested, so keep
							// reading with the returned length
							lengthMismatch = true;
							finished = false;
						}
					}
				}
			}
			else {
				// nothing left to read
				valid = true;
				lengthMismatch = false;
				finished = true;
				break;
			}

			if (!finished) {
				if (blocksize == 256) {
					// retry with 230 byte blocks
					blocksize = 230;
				}
				else {
					// A block size of exactly 230 leads to the header lookahead; any other size
					// shrinks as in readFile.
					if (blocksize == 230) {
						// read the TLV header in small steps to find the file
						// length
						byte[] cdata = new byte[0];
						finished = true;
						int n = 2;
						while (finished && !fileInfoDetermined && n > 0) {
							if (!valid) {
								// re-authenticate before selecting the file
								// again
								authenticate();
								if (!selectFileSecure(fid)) {
									return false;
								}
							}

							int blocksizeLookahead = n;
							valid = readBinarySecure(blocksizeLookahead, cdata.length);
							if (valid && responseData.length >= blocksizeLookahead) {
								finished = true;
							}
							else {
								finished = false;
							}
							if (finished) {
								cdata = ByteArrayUtils.concatArrays(cdata, responseData);
								byte[] tagBytes = Tlv.readTag(cdata, 0);
								if (tagBytes != null && tagBytes.length > 0) {
									int lengthFieldSize = Tlv.lengthFieldSize(cdata, tagBytes.length);
									if (lengthFieldSize != -1) {
										int length = Tlv.decodeLength(cdata, tagBytes.length);
										if (length != -1) {
											totalLength = tagBytes.length + lengthFieldSize + length;
											fileInfoDetermined = true;
										}
										else {
											if (cdata.length <= tagBytes.length + lengthFieldSize) {
												// the length field is
												// incomplete, read the
												// missing bytes
												n = tagBytes.length + lengthFieldSize - cdata.length;
												finished = true;
											}
											else {
												finished = false;
											}
										}
									}
									else {
										if (cdata.length == tagBytes.length) {
											// only the tag was read so far,
											// read the first length byte
											n = 1;
											finished = true;
										}
										else {
											finished = false;
										}
									}
								}
							}
							else {
								// retry with a shorter read
								finished = true;
								n--;
							}
						}

						if (fileInfoDetermined) {
							rdata.clear();
							rdata.add(cdata);
							offset = cdata.length;
							if (totalLength > offset) {
								// more data remains
								valid = true;
								lengthMismatch = true;
								finished = false;
								// blocksize is 230 here, so resumed reads ask for at most 220
								// bytes, or the remainder when that is smaller.
								if (blocksize > (totalLength - offset)) {
									blocksize = totalLength - offset;
								}
								else if (blocksize > 10) {
									blocksize -= 10;
								}
								else {
									--blocksize;
								}
							}
							else {
								finished = true;
							}
						}
						else {
							// the file length could not be determined
							valid = true;
							lengthMismatch = true;
							finished = false;
							// blocksize 0 with finished false ends the loop, so readFileSecure
							// returns false.
							blocksize = 0;
						}
					}
					else {
						// retry with a smaller block size; the loop stops
						// unless the error was a wrong length
						if (blocksize > 10) {
							blocksize -= 10;
						}
						else {
							--blocksize;
						}
					}
				}
			}
		}

		if (!finished) {
			return false;
		}

		if (!fileInfoDetermined) {
			byte[] odata = ByteArrayUtils.concatList(rdata);
			byte[] tagBytes = Tlv.readTag(odata, 0);
			if (tagBytes != null && tagBytes.length > 0) {
				int lengthFieldSize = Tlv.lengthFieldSize(odata, tagBytes.length);
				if (lengthFieldSize != -1) {
					int length = Tlv.decodeLength(odata, tagBytes.length);
					if (length != -1) {
						totalLength = tagBytes.length + lengthFieldSize + length;
						fileInfoDetermined = true;
					}
				}
			}
			rdata.clear();
			rdata.add(odata);
			offset = odata.length;
		}

		if (fileInfoDetermined) {
			while (totalLength > offset) {
				if (blocksize > (totalLength - offset)) {
					blocksize = totalLength - offset;
				}
				// A failed read re-runs authenticate before reselecting, because the wrapped
				// commands depend on the session keys and counter.
				if (!valid) {
					// re-authenticate before selecting the file again
					authenticate();
					if (!selectFileSecure(fid)) {
						return false;
					}
				}
				valid = readBinarySecure(blocksize, offset);
				lengthMismatch = StatusWords.isWrongLength(statusWord);
				if (valid && responseData.length > 0) {
					byte[] ddata = Arrays.copyOf(responseData, responseData.length);
					rdata.add(ddata);
					offset += ddata.length;
				}
				else if (!valid && !lengthMismatch) {
					// the error is not a wrong length, so stop
					return false;
				}
				else {
					if (blocksize > 10) {
						blocksize -= 10;
					}
					else {
						--blocksize;
					}
					if (blocksize <= 0) {
						return false;
					}
				}
			}
		}

		// concatLimited joins the collected blocks with totalLength as its limit.
		result = ByteArrayUtils.concatLimited(totalLength, rdata);

		return true;
	}

}
