/*
 * Turns one MIFARE Classic tag into a read-only snapshot. The first constructor connects, tries
 * keys sector by sector through readSector, closes the tag and builds the application directory
 * from sectors 0 and 16. The second constructor records only a description for a tag seen through
 * NfcA. readSector also raises the shared readable flag as blocks load. A lost tag stops the loop
 * and leaves the later sectors null, and nothing touches the tag after construction.
 */
package at.valtedor.android.nfc.tag;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import at.valtedor.android.appid.ApplicationDirectory;
import at.valtedor.android.appid.Block;
import at.valtedor.android.appid.Sector;
import at.valtedor.android.appid.SectorTrailer;

import java.io.IOException;

/**
 * Reads a MIFARE Classic tag once, in the constructor, and keeps the sectors it could open. A
 * sector that no key opened stays null. Built from NfcA, on a device without MIFARE Classic
 * support, nothing is read and the size is unknown (-1).
 */
public final class MifareClassicInfo {
	/**
	 * Tried as key A after the keys of the key setup: factory default, MAD and NFC Forum key.
	 */
	private static final byte[][] WELL_KNOWN_KEYS = new byte[][] {
		MifareClassic.KEY_DEFAULT,
		MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
		MifareClassic.KEY_NFC_FORUM
	};

	private boolean fromNfcA = false;
	/**
	 * Set when the tag went away while it was being read. The sectors after that stay null.
	 */
	private boolean tagLost = false;
	private boolean readable = false;
	private int size = -1;
	private int dataLength = 0;
	private int sectorCount = 0;
	private String description;
	private Sector[] sectors = new Sector[0];
	private ApplicationDirectory sectorMap = null;

	/**
	 * Reads every sector, authenticating with key A, then key B of the key setup (per sector when
	 * the full keyset is used), then the well-known keys as key A. The MAD is taken from sector 0
	 * and, on tags that have it, sector 16.
	 */
	public MifareClassicInfo(MifareClassic tag, CardCredentials credentials) {
		// Size, block and sector counts come from the tag object before connecting, and sectors
		// gets one slot per sector for getSector to index.
		this.size = tag.getSize();
		this.dataLength = tag.getBlockCount();
		this.sectorCount = tag.getSectorCount();
		this.description = describe(tag.getType(), this.size, tag.isEmulated());
		this.sectors = new Sector[this.sectorCount];
		// readSector rethrows TagLostException, so it ends the loop for all remaining sectors;
		// catching it before IOException, its superclass, keeps the two outcomes apart.
		try {
			tag.connect();
			for (int i = 0; i < this.sectorCount; ++i) {
				this.sectors[i] = readSector(tag, credentials, i);
			}
		} catch (TagLostException e) {
			this.tagLost = true;
		} catch (IOException e) {
			// not connected - nothing read
		} finally {
			try {
				// close runs on every path, including a failed connect.
				tag.close();
			} catch (IOException e) {
				// already closed
			}
		}
		// The directory is built even after a lost tag or failed connect; getSector gives null for
		// unread sectors and for index 16 on tags with no sector 16.
		this.sectorMap = new ApplicationDirectory(getSector(0), getSector(16));
	}

	/**
	 * For devices that cannot talk MIFARE Classic: the tag is only known through NfcA.
	 */
	public MifareClassicInfo(NfcA tag) {
		this.fromNfcA = true;
		// Size -1 adds no size suffix, so the text is plain "Mifare Classic", while sectors stays
		// empty and sectorMap null.
		this.description = describe(MifareClassic.TYPE_CLASSIC, -1, false);
	}

	/**
	 * Devices whose controller speaks MIFARE Classic declare the "com.nxp.mifare" feature.
	 */
	public static boolean isMifareSupported(Context context) {
		return context != null && context.getPackageManager().hasSystemFeature("com.nxp.mifare");
	}

	private static String describe(int type, int size, boolean emulated) {
		StringBuilder sb = new StringBuilder();
		// Unknown types fall back to the classic name, and an unmatched size, including -1, adds
		// nothing.
		switch (type) {
		case MifareClassic.TYPE_PLUS:
			sb.append("Mifare Plus");
			break;
		case MifareClassic.TYPE_PRO:
			sb.append("Mifare Pro");
			break;
		default:
			sb.append("Mifare Classic");
			break;
		}
		switch (size) {
		case MifareClassic.SIZE_MINI:
			sb.append(" Mini");
			break;
		case MifareClassic.SIZE_1K:
			sb.append(" 1K");
			break;
		case MifareClassic.SIZE_2K:
			sb.append(" 2K");
			break;
		case MifareClassic.SIZE_4K:
			sb.append(" 4K");
			break;
		}
		if (emulated) {
			sb.append(" (emulated)");
		}
		return sb.toString();
	}

	/**
	 * Returns null when no key opens the sector. A block that cannot be read stays an unloaded
	 * placeholder. The trailer gets the key that worked, since the tag never returns key A (and
	 * returns key B only when it is readable).
	 */
	private Sector readSector(MifareClassic tag, CardCredentials credentials, int sector) throws IOException {
		// With the full keyset the key arrays are indexed by sector, so they need at least
		// sectorCount entries.
		byte[] keyA = credentials.isUseFullKeyset() ? credentials.getKeySetA()[sector] : credentials.getKeyA();
		byte[] keyB = credentials.isUseFullKeyset() ? credentials.getKeySetB()[sector] : credentials.getKeyB();
		byte[] key = null;
		boolean isKeyB = false;
		if (tag.authenticateSectorWithKeyA(sector, keyA)) {
			key = keyA;
		} else if (tag.authenticateSectorWithKeyB(sector, keyB)) {
			key = keyB;
			isKeyB = true;
		} else {
			// The loop stops at the first key that opens the sector. These keys are tried only as
			// key A, so the trailer records them as key A.
			for (int i = 0; i < WELL_KNOWN_KEYS.length && key == null; ++i) {
				if (tag.authenticateSectorWithKeyA(sector, WELL_KNOWN_KEYS[i])) {
					key = WELL_KNOWN_KEYS[i];
				}
			}
		}
		if (key == null) {
			return null;
		}

		Sector s = new Sector(sector);
		int firstBlock = tag.sectorToBlock(sector);
		int blockCount = tag.getBlockCountInSector(sector);
		for (int i = 0; i < blockCount; ++i) {
			byte[] data;
			try {
				// A lost tag is rethrown to stop the whole read, while any other IO error skips
				// only this block.
				data = tag.readBlock(firstBlock + i);
			} catch (TagLostException e) {
				throw e;
			} catch (IOException e) {
				// access denied - block stays unloaded
				continue;
			}
			Block block;
			// The last block of each sector is the trailer, whether the sector has 4 or 16 blocks.
			if (i == blockCount - 1) {
				SectorTrailer trailer = new SectorTrailer(i, data, sector);
				if (isKeyB) {
					trailer.setKeyB(key);
				} else {
					trailer.setKeyA(key);
				}
				block = trailer;
			} else {
				block = new Block(i, data);
			}
			s.setBlock(block);
			// readable turns true once any block of any sector loads and never goes back.
			this.readable = this.readable || block.isLoaded();
		}
		return s;
	}

	public final boolean isFromNfcA() {
		return this.fromNfcA;
	}

	public final boolean isTagLost() {
		return this.tagLost;
	}

	/**
	 * True when at least one block was read.
	 */
	public final boolean isReadable() {
		return this.readable;
	}

	/**
	 * Memory size in bytes, -1 when unknown.
	 */
	public final int getSize() {
		return this.size;
	}

	/**
	 * Number of blocks.
	 */
	public final int getDataLength() {
		return this.dataLength;
	}

	public final int getSectorCount() {
		return this.sectorCount;
	}

	/**
	 * Null for a sector that could not be opened or an index out of range.
	 */
	public final Sector getSector(int index) {
		// The bounds check also covers the NfcA case, where sectors is empty.
		return (index >= 0 && index < this.sectors.length) ? this.sectors[index] : null;
	}

	/**
	 * The MAD, or null for a tag known only through NfcA.
	 */
	public final ApplicationDirectory getSectorMap() {
		return this.sectorMap;
	}

	public final String getDescription() {
		return this.description;
	}
}
