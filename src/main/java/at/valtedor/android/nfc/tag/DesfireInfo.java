/*
 * Probes a card once over IsoDep in the constructor and keeps the raw GetVersion reply, the
 * application and file tree read with the all-zero key, the card types detected in that tree, and
 * whether the link failed. The card channel is created, used and disconnected inside the
 * constructor, so every getter only reads stored state. The version getters index straight into
 * the stored reply and fail on null, so callers check isSupported first; getTypeName is the only
 * one that guards this itself.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.tech.IsoDep;

import at.valtedor.android.desfire.CardChannel;
import at.valtedor.android.desfire.CardException;
import at.valtedor.android.desfire.CardType;
import at.valtedor.android.desfire.DesfireApplication;
import at.valtedor.common.HexCodec;
import at.valtedor.status.StatusWords;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

/**
 * Class to determine and present information on Mifare DESFire cards: the version information,
 * the applications with their files, and the known card types found among them
 *
 */
public final class DesfireInfo {

	/* GetVersion reply: 7 bytes hardware info (vendor, type, subtype, major and minor version,
	   storage size, protocol), 7 bytes software info (same layout), then UID (7 bytes), batch
	   number (5 bytes), production week and year (BCD); null if not read */
	private byte[] version = null;

	private DesfireApplication fileSystem = null;

	private CardType[] applications = null;

	private boolean commFailed = false;

	/**
	 * The steps run in a fixed order. The version is read first. Applications are read only on a
	 * supported, error-free channel. checkConnection runs before hasError is sampled, so a link
	 * lost during reading is recorded in commFailed before disconnect.
	 */
	public DesfireInfo(IsoDep iso) {
		CardChannel cc = new CardChannel(iso);
		byte[] versionData = null;
		try {
			versionData = cc.detectMode();
		} catch (CardException e) { }
		// A CardException leaves versionData null, and a reply shorter than 28 bytes is dropped,
		// since the getters read up to index 27.
		if ((versionData != null) && (versionData.length >= 28) && cc.isSupported()) {
			this.version = versionData;
		}

		if (cc.isSupported() && !cc.hasError()) {
			/* read applications and files, authenticating with the default (all zero) DES key */
			this.fileSystem = new DesfireApplication(cc, CardChannel.ZEROS8);
			// detectCards works on the tree just read, so applications stays null whenever
			// fileSystem does.
			this.applications = CardType.detectCards(this.fileSystem);
		}

		cc.checkConnection();
		this.commFailed = cc.hasError();
		cc.disconnect();
	}

	/**
	 * get information on whether communication with the card failed (the caller keeps this as
	 * its own commFailed, so that a failed card is not probed any further)
	 * @return true, if communication with the card failed
	 */
	public final boolean hasCommFailed() {
		return this.commFailed;
	}

	/**
	 * @return true, if the card could be read as DESFire card (applications and files)
	 */
	public final boolean isAccessible() {
		return (this.fileSystem != null);
	}

	/**
	 * @return true, if the version information was read; the version getters need it
	 */
	public final boolean isSupported() {
		return (this.version != null);
	}

	public final String getTypeName() {
		String typeName = "Mifare DESFire";
		if (this.version != null) {
			// A known hardware type replaces the default name. Only type 0x01 then gets a suffix
			// from byte 3: for example, 0x12 appends " EV2". Other types and other byte-3 values
			// get none.
			if (!getHwTypeName().isEmpty()) typeName = getHwTypeName();
			if (this.version[1] == (byte)0x01) {
				/* DESFire generation by major hardware version */
				switch (this.version[3]) {
					case (byte)0x01: typeName += " EV1"; break;
					case (byte)0x12: typeName += " EV2"; break;
					case (byte)0x33: typeName += " EV3"; break;
				}
			}
		}
		return typeName;
	}

	public final DesfireApplication getFileSystem() {
		return this.fileSystem;
	}

	public final CardType[] getApplications() {
		return this.applications;
	}

	public final String getSerialNumber() {
		return HexCodec.toHex(Arrays.copyOfRange(this.version, 14, 21));
	}

	public final String getBatchNumber() {
		return HexCodec.toHex(Arrays.copyOfRange(this.version, 21, 26));
	}

	/**
	 * @return production year and week (both BCD) as ISO week, e.g. "2012-W23"
	 */
	public final String getProductionDate() {
		// %02x prints each BCD byte's nibbles directly, so year byte 0x12 gives "2012" with no
		// conversion, while a non-BCD byte prints hex letters.
		return String.format(Locale.US, "20%02x-W%02x", this.version[27] & 0xFF, this.version[26] & 0xFF);
	}

	/**
	 * @return production date as HTML, in red if week or year are no valid BCD week and year
	 */
	public final String getProductionDateText() {
		// Week 0, a week above 53, or a non-BCD byte in either field turns the date red; the year
		// only has to be valid BCD.
		int week = fromBcd(this.version[26]);
		if ((fromBcd(this.version[27]) < 0) || (week < 1) || (week > 53))
			return "<font color=\"#cc0000\">" + getProductionDate() + "</font>";
		return getProductionDate();
	}

	public final String getManufacturer() {
		return vendorName(this.version[0]);
	}

	public final String getSwVendor() {
		return vendorName(this.version[7]);
	}

	public final String getHwTypeHex() {
		return typeHex(this.version[1], this.version[2]);
	}

	public final String getSwTypeHex() {
		return typeHex(this.version[8], this.version[9]);
	}

	public final String getHwTypeName() {
		switch (this.version[1]) {
			case (byte)0x01: return "Mifare DESFire";
			case (byte)0x02: return "Mifare Plus";
			case (byte)0x08: return "Mifare DESFire Light";
		}
		return "";
	}

	public final String getHwVersion() {
		return (this.version[3] & 0xFF) + "." + (this.version[4] & 0xFF);
	}

	public final String getSwVersion() {
		return (this.version[10] & 0xFF) + "." + (this.version[11] & 0xFF);
	}

	public final String getStorageSizeText() {
		return sizeText(this.version[5]);
	}

	public final String getFullStorageSizeText() {
		return sizeText(this.version[12]);
	}

	public final byte getCommProtocol() {
		return this.version[6];
	}

	public final byte getProtocolType() {
		return this.version[13];
	}

	private static String vendorName(byte code) {
		String vendor = (String)StatusWords.manufacturers.get(Byte.valueOf(code));
		return (vendor != null) ? vendor : "0x" + HexCodec.toHex(new byte[]{code});
	}

	private static String typeHex(byte type, byte subtype) {
		return "0x" + HexCodec.toHex(new byte[]{type}) + " / 0x" + HexCodec.toHex(new byte[]{subtype});
	}

	/* storage size byte: size is 2^n for the upper 7 bits n, between 2^n and 2^(n+1) if bit 0 is set */
	private static String sizeText(byte code) {
		// Code 0x18 gives n 12 and "4096", and 0x19 gives "4096 - 8192". BigInteger keeps n up to
		// 127 from overflowing an int shift.
		int n = (code & 0xFF) >>> 1;
		String size = BigInteger.ONE.shiftLeft(n).toString();
		if ((code & 0x01) != 0) size += " - " + BigInteger.ONE.shiftLeft(n + 1).toString();
		return size;
	}

	/* returns -1 if not a valid BCD byte */
	private static int fromBcd(byte b) {
		// A nibble above 9 makes the byte invalid, so 0x23 gives 23 and 0x2A gives -1. The mask
		// after the shift drops the sign-extended bits of negative bytes.
		int hi = (b >>> 4) & 0x0F;
		int lo = b & 0x0F;
		return ((hi > 9) || (lo > 9)) ? -1 : (hi * 10 + lo);
	}
}
