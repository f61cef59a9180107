/*
 * Reads one payment application from a contactless card over IsoDep, starting from its directory
 * template. The constructor sends SELECT, GET PROCESSING OPTIONS and READ RECORD in that order. It
 * stops early when SELECT or GPO gets no 9000, which leaves later fields at their defaults. Every
 * response is kept in a list, and each data object is taken from the first response that holds its
 * tag. The getters only return these results; the AIP and AFL accessors read bits and bytes of the
 * stored arrays.
 */
package at.valtedor.android.cardbrand;

import android.nfc.tech.IsoDep;

import at.valtedor.android.passport.PassportCrypto;
import at.valtedor.common.ByteArrayUtils;
import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One application template of the payment system directory: the application is selected, its
 * processing options are got with a PDOL filled with zeros, every record its file locator names is
 * read, and the data objects are decoded. Integer fields are -1 and string fields null when absent.
 */
public final class EmvApplication {

	private String aid = null;
	private String name = null;
	private int priority = -1;
	private boolean selectable = false;
	private boolean readable = false;
	private byte[] interchangeProfile = new byte[0];
	private byte[] fileLocator = new byte[0];
	private String pan = null;
	private String cardholderName = null;
	private int expiryMonth = -1;
	private int expiryYear = -1;
	private int serviceCode = -1;
	private byte[] track1 = null;
	private byte[] track2 = null;
	private String track1Discretionary = null;
	private String track2Discretionary = null;
	private int magStripeVersion = -1;

	EmvApplication(final IsoDep isoDep, final byte[] template) {
		/* directory entry: AID (4F), label (50), priority indicator (87) */
		byte[] aidBytes = find(template, new byte[] {0x4F});
		byte[] v = find(template, new byte[] {0x50});
		this.name = (v != null) ? HexCodec.toAscii(v) : null;
		v = find(template, new byte[] {(byte)0x87});
		// Only the low nibble counts, so 0x81 gives priority 1.
		this.priority = ((v != null) && (v.length > 0)) ? (v[0] & 0x0F) : -1;
		// Name and priority are read even without an AID, but then nothing is sent to the card.
		if (aidBytes == null) {
			return;
		}
		this.aid = HexCodec.toHex(aidBytes).toUpperCase();

		// SELECT by name: P1 0x04 selects by AID, and the FCI that comes back is searched for the
		// PDOL.
		byte[] fci = transceive(isoDep, PassportCrypto.buildApdu((byte)0xA4, (byte)0x04, (byte)0x00, aidBytes, 256));
		this.selectable = (fci != null);
		if (!this.selectable) {
			return;
		}

		/* GET PROCESSING OPTIONS with every PDOL (9F38) entry filled with zeros of its length */
		byte[] pdol = find(fci, new byte[] {(byte)0x9F, 0x38});
		int pdolLength = 0;
		int offset = 0;
		// Each PDOL entry is a tag and a one-byte length, and only the lengths are summed.
		// Example: 9F66 04 9F02 06 gives pdolLength 10. The loop stops at an empty tag, or at a
		// tag with no length byte after it.
		while ((pdol != null) && (offset < pdol.length)) {
			byte[] tag = Tlv.readTag(pdol, offset);
			if ((tag.length == 0) || (offset + tag.length >= pdol.length)) {
				break;
			}
			offset += tag.length;
			pdolLength += pdol[offset++] & 0xFF;
		}
		// Template 83 carries pdolLength zero bytes; with no PDOL the data part is empty.
		byte[] pdolData = ByteArrayUtils.concatArrays(new byte[] {(byte)0x83}, Tlv.encodeLength(pdolLength), new byte[pdolLength]);
		// GET PROCESSING OPTIONS: CLA 80, INS A8, P1 P2 00 00, Lc the template length, then Le 00.
		byte[] gpo = transceive(isoDep, ByteArrayUtils.concatArrays(new byte[] {(byte)0x80, (byte)0xA8, 0x00, 0x00, (byte)pdolData.length}, pdolData, new byte[] {0x00}));
		if (gpo == null) {
			return;
		}
		v = find(gpo, new byte[] {(byte)0x80});
		if (v != null) {
			/* format 1: AIP followed by AFL */
			this.interchangeProfile = Arrays.copyOf(v, Math.min(2, v.length));
			this.fileLocator = Arrays.copyOfRange(v, this.interchangeProfile.length, v.length);
		} else {
			/* format 2: AIP (82) and AFL (94) inside template 77 */
			v = find(gpo, new byte[] {(byte)0x82});
			this.interchangeProfile = (v != null) ? v : this.interchangeProfile;
			v = find(gpo, new byte[] {(byte)0x94});
			this.fileLocator = (v != null) ? v : this.fileLocator;
		}

		/* READ RECORD for each record of each AFL entry (SFI, first, last, signed) */
		ArrayList responses = new ArrayList();
		// The GPO response is the first entry in the list, so the lookups below search it before
		// any record.
		responses.add(gpo);
		// readable stays true with an empty AFL and turns false if any READ RECORD fails; the
		// remaining records are still read.
		this.readable = true;
		// Each AFL entry has four bytes, and any trailing partial entry is ignored.
		for (int i = 0; i + 4 <= this.fileLocator.length; i += 4) {
			// The SFI is the upper five bits, so 0x10 gives SFI 2.
			int sfi = (this.fileLocator[i] & 0xFF) >>> 3;
			// If the first record number is above the last, nothing is read for that entry.
			for (int record = this.fileLocator[i + 1] & 0xFF; record <= (this.fileLocator[i + 2] & 0xFF); record++) {
				/**
				 * P2 is SFI << 3 | 4, so SFI 2 gives 0x14.
				 */
				byte[] r = transceive(isoDep, PassportCrypto.buildApdu((byte)0xB2, (byte)record, (byte)((sfi << 3) | 0x04), null, 256));
				if (r != null) {
					responses.add(r);
				} else {
					this.readable = false;
				}
			}
		}

		// The first match in list order wins, so a tag in the GPO response takes precedence over
		// the same tag in a record.
		v = find(responses, new byte[] {0x5A});
		this.pan = (v != null) ? digits(v) : null;
		v = find(responses, new byte[] {0x5F, 0x20});
		this.cardholderName = (v != null) ? HexCodec.toAscii(v).trim() : null;
		v = find(responses, new byte[] {0x5F, 0x24});
		if (v != null) {
			/* YYMMDD */
			String s = digits(v);
			// The year is taken as 2000 + YY. A non-numeric or short field leaves year or month at
			// -1.
			this.expiryYear = number(s, 0, 2);
			this.expiryYear = (this.expiryYear != -1) ? 2000 + this.expiryYear : -1;
			this.expiryMonth = number(s, 2, 4);
		}
		v = find(responses, new byte[] {0x5F, 0x30});
		// All digits up to the first F are parsed, so a two-byte code gives at most four digits.
		this.serviceCode = (v != null) ? number(digits(v), 0, 2 * v.length) : -1;
		this.track1 = find(responses, new byte[] {0x56});
		this.track2 = find(responses, new byte[] {0x57});
		// 9F6B is used only when no response holds tag 57.
		this.track2 = (this.track2 != null) ? this.track2 : find(responses, new byte[] {(byte)0x9F, 0x6B});
		v = find(responses, new byte[] {(byte)0x9F, 0x1F});
		this.track1Discretionary = (v != null) ? HexCodec.toAscii(v) : null;
		v = find(responses, new byte[] {(byte)0x9F, 0x20});
		this.track2Discretionary = (v != null) ? digits(v) : null;
		v = find(responses, new byte[] {(byte)0x9F, 0x6C});
		// Read as a big-endian two-byte value; any other length gives -1.
		this.magStripeVersion = ((v != null) && (v.length == 2)) ? ((v[0] & 0xFF) << 8) | (v[1] & 0xFF) : -1;
	}

	/**
	 * Sends a command APDU and returns the response data without the status word, or null if the
	 * status word is not 9000 or the command failed.
	 */
	static byte[] transceive(final IsoDep isoDep, final byte[] command) {
		try {
			byte[] response = isoDep.transceive(command);
			// Only exactly 90 00 counts; any other status word gives null.
			if ((response != null) && (response.length >= 2) && (response[response.length - 2] == (byte)0x90) && (response[response.length - 1] == 0x00)) {
				return Arrays.copyOf(response, response.length - 2);
			}
		} catch (Exception e) {
			// no answer
		}
		return null;
	}

	/**
	 * Collects every data object with the given tag in a sequence of BER-TLV objects, searching
	 * inside constructed objects that do not match.
	 */
	static ArrayList findAll(final byte[] data, final byte[] tag) {
		ArrayList found = new ArrayList();
		// The scan stops at the first object that Tlv reports as invalid, so any bytes after it
		// are skipped.
		Tlv tlv = new Tlv(data);
		while (tlv.isValid()) {
			if (tlv.matchesTag(tag)) {
				found.add(tlv);
			} else if (tlv.isConstructed()) {
				// A matching object is added whole and is not searched further. The search is
				// depth-first, so results follow byte order.
				found.addAll(findAll(tlv.getValue(), tag));
			}
			tlv = new Tlv(tlv.getRemaining());
		}
		return found;
	}

	private static byte[] find(final byte[] data, final byte[] tag) {
		ArrayList found = findAll(data, tag);
		// Only the first match in depth-first order is used.
		return found.isEmpty() ? null : ((Tlv)found.get(0)).getValue();
	}

	private static byte[] find(final ArrayList responses, final byte[] tag) {
		for (int i = 0; i < responses.size(); i++) {
			byte[] v = find((byte[])responses.get(i), tag);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/* BCD digits up to the first F padding nibble */
	private static String digits(final byte[] bcd) {
		String s = HexCodec.toHex(bcd).toUpperCase();
		// Example: bytes 12 34 5F give "12345".
		return (s.indexOf('F') >= 0) ? s.substring(0, s.indexOf('F')) : s;
	}

	private static int number(final String digits, final int start, final int end) {
		try {
			// The end is clamped to the string length. Example: number("12", 2, 4) parses an empty
			// string and returns -1.
			return Integer.parseInt(digits.substring(start, Math.min(end, digits.length())));
		} catch (Exception e) {
			return -1;
		}
	}

	private boolean isAipBit(final int index, final int mask) {
		// An AIP shorter than index + 1 makes every flag at that index false.
		return (this.interchangeProfile.length > index) && ((this.interchangeProfile[index] & mask) != 0);
	}

	public final String getAid() {
		return this.aid;
	}

	public final String getName() {
		return this.name;
	}

	public final int getPriority() {
		return this.priority;
	}

	public final boolean isSelectable() {
		return this.selectable;
	}

	public final boolean isReadable() {
		return this.readable;
	}

	public final byte[] getInterchangeProfile() {
		return this.interchangeProfile;
	}

	public final boolean isStaticDataAuthSupported() {
		return isAipBit(0, 0x40);
	}

	public final boolean isDynamicDataAuthSupported() {
		return isAipBit(0, 0x20);
	}

	public final boolean isCardholderVerificationSupported() {
		return isAipBit(0, 0x10);
	}

	public final boolean isTerminalRiskManagement() {
		return isAipBit(0, 0x08);
	}

	public final boolean isIssuerAuthenticationSupported() {
		return isAipBit(0, 0x04);
	}

	public final boolean isOnDeviceCvmSupported() {
		return isAipBit(0, 0x02);
	}

	public final boolean isCombinedDdaSupported() {
		return isAipBit(0, 0x01);
	}

	public final boolean isEmvMode() {
		return isAipBit(1, 0x80);
	}

	public final byte[] getFileLocator() {
		return this.fileLocator;
	}

	/* short EF, first/last record and signed record count of the first AFL entry */
	public final int getShortEf() {
		// Each of these returns -1 when the AFL has no complete four-byte entry.
		return (this.fileLocator.length >= 4) ? (this.fileLocator[0] & 0xFF) >>> 3 : -1;
	}

	public final int getFirstRecord() {
		return (this.fileLocator.length >= 4) ? this.fileLocator[1] & 0xFF : -1;
	}

	public final int getLastRecord() {
		return (this.fileLocator.length >= 4) ? this.fileLocator[2] & 0xFF : -1;
	}

	public final int getSignedRecords() {
		return (this.fileLocator.length >= 4) ? this.fileLocator[3] & 0xFF : -1;
	}

	public final String getPan() {
		return this.pan;
	}

	public final String getCardholderName() {
		return this.cardholderName;
	}

	public final int getExpiryMonth() {
		return this.expiryMonth;
	}

	public final int getExpiryYear() {
		return this.expiryYear;
	}

	public final int getServiceCode() {
		return this.serviceCode;
	}

	public final byte[] getTrack1() {
		return this.track1;
	}

	public final byte[] getTrack2() {
		return this.track2;
	}

	public final String getTrack1Discretionary() {
		return this.track1Discretionary;
	}

	public final String getTrack2Discretionary() {
		return this.track2Discretionary;
	}

	public final int getMagStripeVersion() {
		return this.magStripeVersion;
	}
}
