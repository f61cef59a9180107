/*
 * Builds a page image of the tag in its constructor, then answers layout, access and configuration
 * queries from that image without talking to the tag again. The constructor connects and reads
 * GET_VERSION. It derives the page layout from the storage size, then reads the pages, the one-way
 * counters and the signature, plus the register pages on NTAG I2C, and closes. Every failed
 * command sets tagLost when the tag is lost and reconnects, which puts the tracked sector back to
 * 0. The configuration getters decode CFG0 and CFG1 through authConfig and accessConfig, so they
 * return defaults when those pages were not read.
 */
package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.tag.AccessRights;
import at.valtedor.android.nfc.tag.AuthCondition;
import at.valtedor.android.nfc.tag.TagMemory;
import at.valtedor.android.nfc.tag.TagRegion;

import java.util.Arrays;

/**
 * NXP Type 2 Tag that answers GET_VERSION: MIFARE Ultralight EV1, NTAG21x, NTAG21xF and NTAG I2C.
 * The version reply gives the layout. The pages read lie below pageCount; on Ultralight EV1 and NTAG21x
 * they end with the configuration pages CFG0, CFG1, PWD and PACK. NTAG I2C (the special
 * layout) has two configuration register pages and two session register pages outside the data
 * pages instead. Pages are numbered sector * 256 + page.
 */
public final class UltralightMemory extends TagMemory {
	/** Name of the tag */
	private String typeName;
	/** GET_VERSION reply read as in the memory view: vendor, type, subtype, version, size, protocol */
	private VersionInfo versionInfo;
	/** Originality signature, null if it could not be read */
	private OriginalityChecker checker;
	/** Product type: 3 MIFARE Ultralight, 4 NTAG */
	private int productType;
	/** Product subtype: 1 17 pF, 2 50 pF, 4 NTAG21xF (field detection pin), 5 NTAG I2C */
	private int productSubtype;
	/** NTAG I2C: configuration and session registers instead of the configuration pages */
	private boolean specialLayout;
	/** User memory pages from the storage size, -1 if unknown */
	private int userPages = -1;
	/** First page after the data pages of sector 0 */
	private int dataEnd = -1;
	/** Page of the dynamic lock bytes, -1 if none */
	private int lockPage = -1;
	/** Data pages covered by one dynamic lock bit */
	private int pagesPerLockBit = 2;
	/** CFG0, or the first configuration register page on NTAG I2C; -1 if unknown */
	private int configPage = -1;
	/** First session register page on NTAG I2C, -1 if none */
	private int sessionPage = -1;
	/** Page holding AUTH0, followed by the ACCESS page; -1 if the tag has no password */
	private int protectionPage = -1;
	/** CFG0 and CFG1, or the two configuration register pages on NTAG I2C */
	private byte[] authConfig;
	private byte[] accessConfig;
	/** The two session register pages on NTAG I2C */
	private byte[] sessionAuthConfig;
	private byte[] sessionAccessConfig;
	/** Sector selected on the tag */
	private int sector;

	/**
	 * Creates a new tag for the supplied connection, reads contents of tag already
	 *
	 * @param tag tag communication object
	 */
	public UltralightMemory(UltralightEv1Connection tag) {
		super();
		byte[] version = null;
		// Last page to read; it stays 255 when the layout is unknown, so readPages runs until the
		// first page that fails.
		int last = 255;
		this.tagLost = false;

		try {
			tag.connect();
		} catch (Exception e) {
			tagLost = true;
		}
		if (!tag.isConnected()) {
			tagLost = true;
		}
		// sector mirrors the sector selected on the tag; read compares page >> 8 with it before
		// every read.
		sector = 0;

		try {
			version = tag.readVersion();
		} catch (Exception e) {
			lost(e);
		}
		if (version == null) {
			reconnect(tag);
		}
		// header, vendor, product type, subtype, major and minor version, storage size, protocol
		versionInfo = VersionInfo.parse(version);

		// The storage size code must match exactly; an unlisted code leaves userPages at -1, and
		// the pages are then probed instead.
		if (versionInfo != null) {
			productType = versionInfo.productType;
			productSubtype = versionInfo.productSubtype;
			// The storage size byte only bounds the user memory, so the known sizes are listed.
			switch (versionInfo.storageSizeByte & 0xff) {
			case 0x0b: userPages = 12; break;	// 48 bytes
			case 0x0e: userPages = 32; break;	// 128 bytes
			case 0x0f: userPages = 36; break;	// 144 bytes
			case 0x11: userPages = 126; break;	// 504 bytes
			case 0x13: userPages = 222; break;	// 888 bytes
			case 0x15: userPages = 476; break;	// 1904 bytes (NTAG I2C 2k)
			default: break;
			}
		}
		specialLayout = (productType == 4) && (productSubtype == 5);
		// NTAG I2C plus: minor version 2
		boolean plus = specialLayout && (versionInfo.minorVersion == 2);

		if (userPages > 0) {
			// Example: NTAG213 has 36 user pages starting at page 4, so dataEnd is 40.
			dataEnd = 4 + userPages;
			// NTAG I2C plus keeps sector 0 as on the 1k and adds all of sector 1 on the 2k
			if (plus) {
				dataEnd = 0xe2;
			}
			// tags beyond 48 bytes of user memory have dynamic lock bytes after the data pages;
			// a bit locks 2 pages up to 32 pages from page 16, else 16 pages, doubled until 16
			// bits cover them
			if (userPages > 12) {
				// Example: 222 user pages give 210 dynamic pages, more than 32, so one bit covers
				// 16 pages and 16 bits cover 256. 476 give 464, which doubles this to 32 pages per
				// bit. 36 give 24 and keep 2.
				int dynamicPages = userPages - 12;
				lockPage = dataEnd;
				if (dynamicPages > 32) {
					pagesPerLockBit = 16;
					while (dynamicPages > pagesPerLockBit * 16) {
						pagesPerLockBit *= 2;
					}
				}
			}
			if (!specialLayout) {
				// Example NTAG213: lock bytes at page 40, CFG0 at 41 and PACK at 44, so last is 44
				// and 45 pages are read.
				configPage = (lockPage >= 0) ? lockPage + 1 : dataEnd;
				protectionPage = configPage;
				last = configPage + 3;
				pageCount = last + 1;
			} else {
				// configuration registers at page 0xE8 of the sector with the lock bytes, session
				// registers at page 0xF8 of sector 3
				configPage = (lockPage & ~0xff) + 0xe8;
				sessionPage = 3 * 256 + 0xf8;
				if (plus) {
					// AUTH0, ACCESS, PWD, PACK and PT_I2C follow the lock bytes
					protectionPage = lockPage + 1;
					last = configPage + 1;
				} else {
					last = lockPage;
				}
				// On the plus 2k 512 pages are kept: pages 0 to 233 are read here and sector 1
				// further down. Otherwise the image ends at last.
				pageCount = (plus && (userPages > 222)) ? 512 : last + 1;
			}
		}
		// blocks must already hold every page index, because readPages stores each page with set
		// by index.
		while (blocks.size() < Math.max(pageCount + sectionCount, last + 1)) {
			blocks.add(null);
		}

		int read = readPages(tag, 0, last);
		if (userPages < 0) {
			// unknown layout: the pages up to the first that could not be read
			pageCount = read;
			dataEnd = read;
			while (blocks.size() > pageCount) {
				blocks.remove(blocks.size() - 1);
			}
		} else if (pageCount > last + 1) {
			// NTAG I2C plus 2k: the user memory of sector 1
			readPages(tag, 256, pageCount - 1);
		}

		// On NTAG I2C these stay null here; they are filled from the register pages after the
		// signature is read.
		if (!specialLayout) {
			authConfig = getBlock(configPage);
			accessConfig = getBlock(configPage + 1);
		}

		// one-way counters: three on the Ultralight EV1, the NFC counter (2) on NTAG21x if enabled
		if (productType == 3) {
			for (int i = 0; i < 3; i++) {
				readCounter(tag, i);
			}
		} else if (isNfcCounterEnabled()) {
			readCounter(tag, 2);
		}

		// READ_SIG: the 32-byte originality signature over the UID
		byte[] signature = null;
		try {
			// 0x00 is the address byte of READ_SIG. A one-byte reply is a NAK and leaves signature
			// null, which leads to a reconnect.
			byte[] resp = tag.transceive(new byte[] {(byte)0x3c, 0x00});
			if (resp == null) {
				throw new TagLostException();
			}
			else if (resp.length > 1) { // Not Nak
				signature = resp;
			}
		} catch (Exception e) {
			lost(e);
		}
		if (signature == null) {
			reconnect(tag);
		} else {
			checker = OriginalityChecker.create(signature, tag);
			checker.verify();
		}

		if (specialLayout && (configPage >= 0)) {
			// a read of four pages returns both register pages first
			byte[] data = read(tag, configPage);
			// A reply shorter than eight bytes keeps the earlier values, which are null on NTAG
			// I2C.
			if ((data != null) && (data.length >= 8)) {
				authConfig = Arrays.copyOfRange(data, 0, 4);
				accessConfig = Arrays.copyOfRange(data, 4, 8);
			}
			data = read(tag, sessionPage);
			if ((data != null) && (data.length >= 8)) {
				sessionAuthConfig = Arrays.copyOfRange(data, 0, 4);
				sessionAccessConfig = Arrays.copyOfRange(data, 4, 8);
			}
		}

		// A connection that dropped during any step also marks the reading as interrupted, even if
		// no TagLostException was seen.
		if (!tag.isConnected()) {
			tagLost = true;
		}
		try {
			tag.close();
		} catch (Exception e) { }

		typeName = "NXP NFC Forum Type 2 Tag";
		if (specialLayout) {
			// More than 222 user pages means the 476-page code, which names the 2k.
			typeName = "NTAG I2C " + (plus ? "plus " : "") + ((userPages > 222) ? "2k" : "1k");
		} else if (productType == 3) {
			typeName = "MIFARE Ultralight EV1";
		} else if (productType == 4) {
			String model = null;
			// The user page count taken from the storage size picks the model; an unlisted size
			// keeps the generic name.
			switch (userPages) {
			case 12: model = "210"; break;
			case 32: model = "212"; break;
			case 36: model = "213"; break;
			case 126: model = "215"; break;
			case 222: model = "216"; break;
			default: break;
			}
			if (model != null) {
				// Example: 36 user pages with subtype 4 give NTAG213F.
				typeName = "NTAG" + model + ((productSubtype == 4) ? "F" : "");
			}
		}
	}

	/**
	 * A lost tag marks the reading as interrupted.
	 */
	private void lost(Exception e) {
		if (e instanceof TagLostException) {
			tagLost = true;
		}
	}

	/**
	 * After a NAK the tag is idle again; reconnecting also selects sector 0.
	 */
	private void reconnect(UltralightEv1Connection tag) {
		try {
			tag.reconnect();
		} catch (Exception e) {
			tagLost = true;
		}
		sector = 0;
	}

	/**
	 * Reads four pages from the given page number on, selecting its sector first.
	 *
	 * @return the reply, null if the page could not be read
	 */
	private byte[] read(UltralightEv1Connection tag, int page) {
		byte[] data = null;
		try {
			// SECTOR_SELECT is acknowledged by silence
			if ((page >> 8) != sector) {
				if (tag.selectSector(page >> 8)) {
					sector = page >> 8;
				}
			}
			// If the select failed, the sector is unchanged and no read is sent; data stays null
			// and the tag is reconnected below.
			if ((page >> 8) == sector) {
				data = tag.readPage(page & 0xff);
			}
		} catch (Exception e) {
			lost(e);
		}
		// Fewer than four bytes cannot fill one page, so such a reply counts as a failure.
		if ((data == null) || (data.length < 4)) {
			reconnect(tag);
			return null;
		}
		return data;
	}

	/**
	 * Reads pages first to last into blocks, stopping at the first page that cannot be read. After
	 * a failed read of four pages the pages are read one at a time.
	 *
	 * @return the number of pages read
	 */
	private int readPages(UltralightEv1Connection tag, int first, int last) {
		int page = first;
		boolean single = false;
		// Example with last 44: a 16-byte reply at page 0 fills pages 0 to 3. If the read at page
		// 40 fails, the loop retries page 40 alone and from then on keeps only the first page of
		// each reply.
		while (page <= last) {
			byte[] data = read(tag, page);
			if (data == null) {
				// A second failure, or a lost tag, ends the loop, and the later pages stay null.
				if (single || tagLost) {
					break;
				}
				single = true;
				continue;
			}
			// The page <= last bound drops the extra pages of a reply near the end of the range.
			for (int i = 0; (i + 4 <= data.length) && (page <= last) && (!single || (i == 0)); i += 4) {
				blocks.set(page, Arrays.copyOfRange(data, i, i + 4));
				page++;
			}
		}
		// Counts only the pages stored, so from page 0 it equals the number of the first page that
		// could not be read.
		return page - first;
	}

	/**
	 * READ_CNT: adds the 24-bit counter, least significant byte first, to the values.
	 */
	private void readCounter(UltralightEv1Connection tag, int counter) {
		byte[] data = null;
		try {
			data = tag.readCounter(counter);
		} catch (Exception e) {
			lost(e);
		}
		// A short reply or a NAK adds nothing, so strings and numbers stay paired.
		if ((data == null) || (data.length < 3)) {
			reconnect(tag);
			return;
		}
		strings.add(NFCTagInfoApplication.getStringById(R.string.Counter) + " " + counter);
		// Example: the bytes 05 01 00 give 0x000105 = 261.
		numbers.add((data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16));
	}

	@Override
	public final int getPageSize() {
		return 4;
	}

	@Override
	public final int getMemorySize() {
		return (pageCount + sectionCount) * 4;
	}

	@Override
	public final String getTypeName() {
		return typeName;
	}

	public boolean hasVersionInfo() {
		return versionInfo != null;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public boolean hasSignature() {
		return checker != null;
	}

	public OriginalityChecker getOriginalityChecker() {
		return checker;
	}

	public boolean isSpecialLayout() {
		return specialLayout;
	}

	public int getAuth0Page() {
		return configPage;
	}

	public int getAccessPage() {
		// On NTAG21x ACCESS follows CFG0; on NTAG I2C this is the second configuration register
		// page.
		return (configPage >= 0) ? configPage + 1 : -1;
	}

	public int getSessionPage() {
		return sessionPage;
	}

	public int getSessionAccessPage() {
		return (sessionPage >= 0) ? sessionPage + 1 : -1;
	}

	public byte[] getAuthConfig() {
		return authConfig;
	}

	public byte[] getAccessConfig() {
		return accessConfig;
	}

	public byte[] getSessionAuthConfig() {
		return sessionAuthConfig;
	}

	public byte[] getSessionAccessConfig() {
		return sessionAccessConfig;
	}

	/**
	 * MIRROR_CONF, bits 7-6 of CFG0 byte 0 (MIRROR) on NTAG21x.
	 */
	public MirrorMode getMirrorType() {
		if (specialLayout || (productType != 4) || (authConfig == null)) {
			return MirrorMode.eUnknown;
		}
		// The shift sign-extends a negative byte, so the mask 0x3 is needed. Example: 0xC4 gives
		// 3, which is eUidAndCounter.
		switch ((authConfig[0] >> 6) & 0x3) {
		case 1:
			return MirrorMode.eUid;
		case 2:
			return MirrorMode.eCounter;
		case 3:
			return MirrorMode.eUidAndCounter;
		default:
			return MirrorMode.eNone;
		}
	}

	/**
	 * MIRROR_PAGE, CFG0 byte 2.
	 */
	public int getMirrorPage() {
		// Gives 0 also when CFG0 was not read.
		return (authConfig != null) ? (authConfig[2] & 0xff) : 0;
	}

	/**
	 * MIRROR_BYTE, bits 5-4 of CFG0 byte 0.
	 */
	public int getMirrorOffset() {
		return (authConfig != null) ? ((authConfig[0] >> 4) & 0x3) : 0;
	}

	public String getMirrorDescription() {
		switch (getMirrorType()) {
		case eUid:
			return NFCTagInfoApplication.getStringById(R.string.UID);
		case eCounter:
			return NFCTagInfoApplication.getStringById(R.string.Counter);
		case eUidAndCounter:
			return NFCTagInfoApplication.getStringById(R.string.UID) + " + " + NFCTagInfoApplication.getStringById(R.string.Counter);
		default:
			return NFCTagInfoApplication.getStringById(R.string.no_ASCII_mirror);
		}
	}

	/**
	 * True if strong modulation is disabled: STRG_MOD_EN is bit 3 of CFG0 byte 0 on the Ultralight
	 * EV1 and bit 2 on NTAG21x.
	 */
	public boolean isStrongModulationDisabled() {
		if (specialLayout || (authConfig == null) || ((productType != 3) && (productType != 4))) {
			return false;
		}
		// Example: an NTAG21x MIRROR byte of 0x04 has the bit set, so strong modulation is enabled
		// and this returns false.
		return (authConfig[0] & ((productType == 3) ? 0x08 : 0x04)) == 0;
	}

	/**
	 * True for NTAG21xF, whose MIRROR byte also holds SLEEP_EN and FDP_CONF.
	 */
	public boolean hasFieldDetectionPin() {
		return !specialLayout && (productType == 4) && (productSubtype == 4) && (authConfig != null);
	}

	/**
	 * SLEEP_EN, bit 3 of CFG0 byte 0 on NTAG21xF.
	 */
	public boolean isSleepEnabled() {
		return hasFieldDetectionPin() && ((authConfig[0] & 0x08) != 0);
	}

	/**
	 * FDP_CONF, bits 1-0 of CFG0 byte 0 on NTAG21xF.
	 */
	public FieldDetectionMode getFieldDetection() {
		if (!hasFieldDetectionPin()) {
			return FieldDetectionMode.eUnknown;
		}
		// Example: a MIRROR byte of 0x02 gives eSelection.
		switch (authConfig[0] & 0x3) {
		case 1:
			return FieldDetectionMode.eStartOfFrame;
		case 2:
			return FieldDetectionMode.eSelection;
		case 3:
			return FieldDetectionMode.eSelectionUntilHalt;
		default:
			return FieldDetectionMode.eFieldOn;
		}
	}

	public String getFieldDetectionDescription() {
		switch (getFieldDetection()) {
		case eFieldOn:
			return "on: RF field on, off: RF field off";
		case eStartOfFrame:
			return "on: first valid start of frame, off: RF field off";
		case eSelection:
			return "on: tag selected, off: RF field off";
		case eSelectionUntilHalt:
			return "on: tag selected, off: HALT or RF field off";
		default:
			return NFCTagInfoApplication.getStringById(R.string.unknown);
		}
	}

	/**
	 * True if the NFC counter is enabled: NFC_CNT_EN, bit 4 of CFG1 byte 0 (ACCESS) on NTAG21x.
	 */
	public boolean isNfcCounterEnabled() {
		return !specialLayout && (productType == 4) && (accessConfig != null) && ((accessConfig[0] & 0x10) != 0);
	}

	/**
	 * AUTHLIM, bits 2-0 of CFG1 byte 0 (ACCESS); 0 means no limit.
	 */
	public int getAuthLimit() {
		// NTAG I2C and an unread ACCESS page both give 0, the same value as no limit.
		return (!specialLayout && (accessConfig != null)) ? (accessConfig[0] & 0x07) : 0;
	}

	/**
	 * AUTH0, CFG0 byte 3; -1 if not readable.
	 */
	public int getFirstProtectedPage() {
		return (!specialLayout && (authConfig != null)) ? (authConfig[3] & 0xff) : -1;
	}

	@Override
	public TagRegion getArea(int blockNumber) {
		// Pages 0 to 3 have the same role on every tag handled here. The other regions come from
		// the layout fields, and since negative numbers return above, a -1 field matches nothing.
		if (blockNumber < 0) {
			return TagRegion.eNone;
		} if (blockNumber < 2) {
			// UID
			return TagRegion.eUID;
		} if (blockNumber < 3) {
			// UID, internal and static lock bytes
			return TagRegion.eReservedAndLock;
		} if (blockNumber < 4) {
			// Page 3 is the capability container on NTAG and the one-time programmable bytes on
			// the Ultralight EV1.
			return (productType == 4) ? TagRegion.eCC : TagRegion.eOTP;
		} if (blockNumber == lockPage) {
			return TagRegion.eLock;
		}
		// On NTAG I2C both register pages take case 0, so both count as eConfig.
		if ((configPage >= 0) && (blockNumber >= configPage) && (blockNumber < configPage + (specialLayout ? 2 : 4))) {
			// CFG0, CFG1 (ACCESS), PWD, PACK; or the two configuration register pages
			switch (specialLayout ? 0 : blockNumber - configPage) {
			case 0:
				return TagRegion.eConfig;
			case 1:
				return TagRegion.eAuthConfig;
			case 2:
				return TagRegion.ePassword;
			default:
				return TagRegion.ePasswordAcknowledge;
			}
		}
		if ((sessionPage >= 0) && (blockNumber >= sessionPage) && (blockNumber < sessionPage + 2)) {
			return TagRegion.eSessionRegisters;
		}
		// protectionPage differs from configPage only on the NTAG I2C plus; on NTAG21x the two are
		// equal, so the check above has already matched.
		if (specialLayout && (protectionPage >= 0) && (blockNumber >= protectionPage) && (blockNumber < protectionPage + 5)) {
			// AUTH0, ACCESS, PWD, PACK, PT_I2C
			switch (blockNumber - protectionPage) {
			case 2:
				return TagRegion.ePassword;
			case 3:
				return TagRegion.ePasswordAcknowledge;
			default:
				return TagRegion.eAuthConfig;
			}
		}
		// Pages of sector 1 above the lock page count as data only on the plus 2k, where pageCount
		// reaches 512.
		if ((blockNumber < dataEnd) || ((blockNumber >= 256) && (blockNumber > lockPage) && (blockNumber < pageCount))) {
			return TagRegion.eData;
		}
		return TagRegion.eNone;
	}

	@Override
	public AccessRights getAccess(int blockNumber) {
		TagRegion area = getArea(blockNumber);
		byte[] bdata;
		switch (area) {
		case eUID:
			return AccessRights.eReadOnlyFactory;
		case eReservedAndLock:
			bdata = getBlock(2);
			if ((bdata == null) || (bdata.length < 4)) {
				return AccessRights.eNoAccess;
			}
			// read-only once the three block-locking bits are set
			return ((bdata[2] & 0x7) == 0x7) ? AccessRights.eReadOnlyLocked : AccessRights.eWriteablePartial;
		case eCC:
		case eOTP:
		case eData:
			// Pages below 16 are governed by the static lock bytes in page 2.
			if (blockNumber < 16) {
				return GenericType2Tag.staticLockAccess(getBlock(2), blockNumber);
			}
			bdata = getBlock(lockPage);
			if ((bdata == null) || (bdata.length < 4)) {
				return AccessRights.eUnknown;
			} else {
				// dynamic lock bits in bytes 0 and 1, counted over the data pages from page 16
				int bit = (((blockNumber < dataEnd) ? blockNumber : blockNumber - 256 + dataEnd) - 16) / pagesPerLockBit;
				// A bit number above 15 has no lock byte, so the page counts as unlocked.
				if ((bit < 16) && ((bdata[bit >> 3] & (1 << (bit & 7))) != 0)) {
					return AccessRights.eReadOnlyLocked;
				}
				return AccessRights.eWriteableUnlocked;
			}
		case eLock:
			return AccessRights.eWriteablePartial;
		case eConfig:
		case eAuthConfig:
			if (!specialLayout) {
				// CFGLCK, bit 6 of ACCESS, locks CFG0 and CFG1
				if (accessConfig == null) {
					return AccessRights.eUnknown;
				}
				return ((accessConfig[0] & 0x40) != 0) ? AccessRights.eReadOnlyLocked : AccessRights.eWriteableUnlocked;
			} if (area == TagRegion.eConfig) {
				// REG_LOCK_NFC, bit 0 of configuration register byte 6
				if (accessConfig == null) {
					return AccessRights.eUnknown;
				}
				return ((accessConfig[2] & 0x01) != 0) ? AccessRights.eReadOnlyLocked : AccessRights.eWriteableUnlocked;
			}
			// The second NTAG I2C register page counts as writable whenever it was read.
			return (getBlock(blockNumber) == null) ? AccessRights.eUnknown : AccessRights.eWriteableUnlocked;
		case ePassword:
		case ePasswordAcknowledge:
			// reading returns zeros
			return AccessRights.eWriteOnlyUnlocked;
		default:
			return AccessRights.eUnknown;
		}
	}

	@Override
	public AuthCondition getAuth(int blockNumber) {
		if (protectionPage < 0) {
			// NTAG I2C without password; otherwise the layout is unknown
			return specialLayout ? AuthCondition.eNotApplicable : AuthCondition.eUnknown;
		}
		byte[] auth0 = getBlock(protectionPage);
		byte[] access = getBlock(protectionPage + 1);
		// Pages in sector 1 and above give eUnknown, because AUTH0 holds a single byte.
		if ((auth0 == null) || (auth0.length < 4) || (access == null) || (access.length < 4) || (blockNumber >= 256)) {
			// configuration bits are not available, or the page lies beyond the reach of AUTH0
			return AuthCondition.eUnknown;
		}
		// AUTH0 (byte 3) is the first protected page; PROT (ACCESS bit 7) protects reads as well
		if (blockNumber < (auth0[3] & 0xff)) {
			// Example: AUTH0 0x10 leaves pages 0 to 15 free of any password.
			return AuthCondition.eAuthNone;
		}
		return ((access[0] & 0x80) != 0) ? AuthCondition.eAuthReadWrite : AuthCondition.eAuthWrite;
	}
}
