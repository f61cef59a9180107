package at.valtedor.android.nfc.tag;

import android.nfc.tech.NfcA;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;

import java.util.Arrays;

/**
 * Topaz/Jewel tag memory reader
 * 
 * Reads the tag memory through raw NfcA commands. All data is fetched and
 * cached during construction.
 *
 */
public final class TagMemoryReader {

	/** NFC-A technology object */
	private NfcA nfcA = null;
	
	/** tag UID */
	private byte[] uid;
	
	/** tag name */
	private String typeName;
	
	/** type bytes */
	private byte[] typeBytes;
	
	/** whether there is extended data in the tag */
	private boolean hasExtendedData;
	
	/** tag memory */
	private byte[] memoryData;
	
	/** unreadable flag per block */
	private boolean[] blockUnreadable;
	
	/** number of memory blocks */
	private int blockCount;
	
	/** ID used for communication with the tag */
	private byte[] randomId = new byte[4];

	/**
	 * Instantiate a new TAG class. All required data is fetched and cached
	 * during initialization.
	 * 
	 * @param tech technology object
	 */
	public TagMemoryReader(NfcA tech) {
		// store the original tag object: needed for transceive and close
		nfcA = tech;

		// initialize "random" ID, which is really the tag UID
		randomId = nfcA.getTag().getId();
		// The UID comes from the tag object first; it is replaced below by bytes read from tag
		// memory if that read succeeds.
		uid = nfcA.getTag().getId();
		// Every command copies 4 bytes of randomId, so it must hold at least 4; readChipInfo
		// resets it to zeros before the first command.
		if (randomId == null || randomId.length < 4)
			randomId = new byte[4];
		// getUid never returns null; an empty array means the UID is unknown.
		if (uid == null)
			uid = new byte[0];
		
		// set default values
		typeName = "Jewel IC";
		// These defaults remain if the chip info read fails: zero blocks, so the memory and lock
		// arrays end up empty.
		blockCount = 0;
		hasExtendedData = false;
		typeBytes = new byte[0];

		// connect to the tag first
		try {
			// Connect errors are ignored; the transceive calls that follow then fail too and every
			// read yields null.
			nfcA.connect();
		} catch (Exception e) {
		}

		byte[] info;

		// read the 2 header bytes to determine the chip type
		info = this.readChipInfo();
		if (info != null && info.length >= 2) {
			typeBytes = new byte[] { info[0], info[1] };
			// Static memory is 15 blocks of 8 bytes (120 bytes) for any chip that answers with at
			// least 2 header bytes.
			blockCount = 15;

			// Order matters: the exact 0x01 pairs and 0x11 are tested before the 0x1X mask, so
			// only other 0x1X values enable extended data.
			if (info[0] == 0x01 && info[1] == 0x00)
				// IRT101DA(A) (jewel IC)
				typeName = "Jewel IRT101DA(A)";
			else if (info[0] == 0x01 && info[1] == 0x3C)
				// IRT5001 (jewel IC)
				typeName = "Jewel IRT5001";
			else if (info[0] == 0x11)
				typeName = "Topaz NFC IRT5011";
			else if ((byte) (info[0] & 0xF0) == 0x10) {
				// regular Topaz NFC IC
				typeName = "Topaz NFC IC";
				hasExtendedData = true;
			} else
				typeName = "Jewel IC";
		}

		// now that we have the tag's block count, initialize the memory buffer
		memoryData = new byte[blockCount << 3];
		// One unreadable flag per block and 8 data bytes per block: 15 blocks give 120 bytes.
		blockUnreadable = new boolean[blockCount];

		// try to read the base (non extended-data) memory
		info = this.readConfigPage();
		// The response must hold 2 header bytes plus all static memory, e.g. 2 + 120 = 122; with
		// zero blocks any 2-byte response passes and copies nothing.
		if (info != null && info.length >= 2 + memoryData.length) {
			// skip the 2 header bytes
			System.arraycopy(info, 2, memoryData, 0, memoryData.length);
			Arrays.fill(blockUnreadable, false);

			// fill the UID
			byte[] newUid;
			// The UID is the first 7 memory bytes reversed: newUid[0] = info[8] (memory byte 6)
			// down to newUid[6] = info[2] (memory byte 0).
			if (info.length >= 10) {
				newUid = new byte[7];
				for (int i = 0; i < newUid.length; i++)
					newUid[i] = info[newUid.length + 2 - 1 - i];
				uid = newUid;
			}

		} else
			// read failed: all blocks unreadable
			Arrays.fill(blockUnreadable, true);

		// now try reading the extended data from the card if available
		if (hasExtendedData) {
			// hasExtendedData implies 15 blocks, so bytes 9 and 10 exist; after a failed read they
			// are zero and nothing is extended. Byte 10 plus one is the full block count, e.g.
			// 0x3F gives 64 blocks (512 bytes).
			int typeTopaz = memoryData[9] & 0xFF;
			int blockCountNew = (memoryData[10] & 0xFF) + 1;

			// The buffers only grow; a count of 15 or less keeps the static layout.
			if ((typeTopaz & 0xF0) == 0x10 && blockCountNew > blockCount) {
				// create new data and unreadable block storage with the correct
				// size
				byte[] oldMemoryData = memoryData;
				boolean[] oldBlockUnreadable = blockUnreadable;
				memoryData = new byte[blockCountNew << 3];
				blockUnreadable = new boolean[blockCountNew];
				// Static data and unreadable flags are carried into the larger arrays before the new
				// blocks are read.
				System.arraycopy(oldMemoryData, 0, memoryData, 0,
						oldMemoryData.length);
				System.arraycopy(oldBlockUnreadable, 0, blockUnreadable, 0,
						oldBlockUnreadable.length);

				// read data for the new blocks
				for (int i = blockCount; i < blockCountNew; ++i) {
					// read block
					byte[] readData = readBlock(i);
					// Failed or short reads leave the block's bytes zero and flag it unreadable.
					if (readData != null && readData.length >= 8) {
						// if the operation was successful, store the data in
						// our memory buffer
						System.arraycopy(readData, 0, memoryData, i << 3, 8);
						blockUnreadable[i] = false;
					} else
						// mark blocks we can't read
						blockUnreadable[i] = true;
				}

				// keep the new block count
				blockCount = blockCountNew;
			}
		}

		// disconnect from tag
		try {
			// Close errors are ignored; all getters work on cached data only.
			nfcA.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Read a block from the tag (8 bytes).
	 * 
	 * @param block
	 * @return block contents
	 */
	private byte[] readBlock(int block) {
		// Byte 0 is the command code, byte 1 the block number (low 8 bits only), bytes 10..13 the
		// 4-byte ID.
		byte[] cmd = new byte[] { (byte) 0x02, (byte) (block & 0xFF), (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00 };

		if (randomId != null && randomId.length >= 4)
			System.arraycopy(randomId, 0, cmd, 10, 4);

		byte[] readData = null;

		if (nfcA != null)
			try {
				// do the read command
				readData = nfcA.transceive(cmd);
			} catch (Exception e) {
			}

		return readData;
	}

	/**
	 * Get the memory area a block is residing in.
	 * 
	 * @param block
	 * @return memory area
	 */
	private TopazMemoryArea getArea(int block) {
		// Block 0 UID, 1-12 data, 13 reserved, 14 lock/OTP, 15 on extended data; indices outside
		// 0..blockCount-1 give eNone.
		TopazMemoryArea result = TopazMemoryArea.eNone;

		// first, check if the block exists
		if (block >= 0 && block < blockCount) {
			if (block <= 0)
				// UID
				result = TopazMemoryArea.eUID;
			else if (block < 13)
				// regular data
				result = TopazMemoryArea.eData;
			else if (block < 14)
				// reserved
				result = TopazMemoryArea.eReserved;
			else if (block < 15)
				// lock and OTP
				result = TopazMemoryArea.eLockAndOTP;
			else if (hasExtendedData)
				// extended blocks if we have a valid extended-tag
				result = TopazMemoryArea.eExtendedData;
		}

		return result;
	}

	/**
	 * Read version and chip info from tag.
	 * 
	 * @return chip info bytes
	 */
	private byte[] readChipInfo() {
		// Must run before the other reads, which embed randomId; it stays zero unless the response
		// has at least 6 bytes, then bytes 2..5 are used.
		byte[] readData = null;

		// "random" ID is initially set to zero
		randomId = new byte[4];

		if (nfcA != null)
			try {
				// send read-info command
				byte[] cmd = new byte[] { (byte) 0x78, (byte) 0x00, (byte) 0x00,
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };
				readData = nfcA.transceive(cmd);

				// store the "random" ID which will be used for all further
				// commands
				if (readData.length >= 6)
					System.arraycopy(readData, 2, randomId, 0, 4);
			} catch (Exception e) {
			}

		return readData;
	}

	/**
	 * Read all static memory blocks from tag.
	 * 
	 * @return 2 header bytes followed by the memory data
	 */
	private byte[] readConfigPage() {
		// Bytes 3..6 carry the 4-byte ID; the rest stay zero.
		byte[] cmd = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };
		byte[] readData = null;

		if (randomId != null && randomId.length >= 4)
			System.arraycopy(randomId, 0, cmd, 3, 4);

		if (nfcA != null)
			try {
				// do the read command
				readData = nfcA.transceive(cmd);
			} catch (Exception e) {
			}

		return readData;
	}

	/**
	 * 
	 * @return memory size
	 */
	public final int getSize() {
		// 8 bytes per block, e.g. 15 blocks give 120.
		return blockCount << 3;
	}

	/**
	 * Get memory data of a specific block.
	 * 
	 * @param offset
	 *            block index
	 * @return memory data or null in case the block does not exist or could
	 *         not be read
	 */
	public final byte[] getBlock(int offset) {
		// Null when out of range or flagged unreadable; otherwise a new 8-byte copy.
		byte[] blockData = null;

		// check if the request lies within the tag's memory
		if (offset >= 0 && offset < blockCount) {
			// copy 8 bytes of data if the block is readable
			if (!blockUnreadable[offset]) {
				blockData = new byte[8];
				System.arraycopy(memoryData, offset << 3, blockData, 0, 8);
			}
		}

		return blockData;
	}

	/**
	 * Get the tag's name.
	 * 
	 * @return name of the tag
	 */
	public final String getName() {
		return typeName;
	}

	/**
	 * Check if a block is covered by the lock bits.
	 * 
	 * @param offset
	 *            block offset
	 * @return <code>true</code> if the block has a lock bit
	 */
	public final boolean isLockable(int offset) {
		// Extended-data blocks report false even when read; this follows the area only, not
		// blockUnreadable.
		TopazMemoryArea area = getArea(offset);
		return area == TopazMemoryArea.eData || area == TopazMemoryArea.eUID
				|| area == TopazMemoryArea.eReserved
				|| area == TopazMemoryArea.eLockAndOTP;
	}

	/**
	 * 
	 * @param offset
	 * @return memory area name
	 */
	public final String getAreaName(int offset) {
		String name;
		switch (getArea(offset)) {
		case eData:
			name = NFCTagInfoApplication.getStringById(R.string.data);
			break;
		case eExtendedData:
			name = NFCTagInfoApplication.getStringById(R.string.extended_data);
			break;
		case eUID:
			name = NFCTagInfoApplication.getStringById(R.string.UID);
			break;
		case eLockAndOTP:
			name = NFCTagInfoApplication.getStringById(R.string.lock_bits) + "/" + NFCTagInfoApplication.getStringById(R.string.OTP);
			break;
		case eReserved:
			name = NFCTagInfoApplication.getStringById(R.string.reserved);
			break;
		default:
			name = NFCTagInfoApplication.getStringById(R.string.unknown);
			break;
		}

		return name;
	}

	/**
	 * 
	 * @return tag UID
	 */
	public final byte[] getUid() {
		return uid;
	}

	/**
	 * Check the lock bit of a block.
	 * 
	 * @param offset
	 *            block offset
	 * @return <code>true</code> if the block's lock bit is set, if the lock
	 *         bits could not be read or if the block does not exist;
	 *         <code>false</code> for blocks from 15 on
	 */
	public final boolean isLocked(int offset) {
		// Out-of-range blocks report true, blocks from 15 on report false.
		boolean result = true;

		if (offset >= 0 && offset < blockCount) {
			if (offset < 15) {
				// lock bytes are only available if block 14 could be read
				if (!blockUnreadable[14]) {
					// Lock bytes are the first two bytes of block 14 (14 * 8 = 112). Block n < 8
					// uses bit n of byte 112, blocks 8..14 bit n-8 of byte 113, e.g. block 10 is
					// bit 2 of byte 113; a clear bit gives false.
					byte lockByte0 = memoryData[112];
					byte lockByte1 = memoryData[113];

					if (offset < 8) {
						if ((lockByte0 & (1 << offset)) == 0)
							result = false;
					} else if (((1 << (offset - 8)) & lockByte1) == 0)
						result = false;
				}
			} else
				result = false;
		}

		return result;
	}

	/**
	 * Get version number of the tag.
	 * 
	 * @return version bytes
	 */
	public final byte[] getVersion() {
		// Empty when the chip info read failed.
		return typeBytes;
	}

	/**
	 * Query block count on the tag.
	 * 
	 * @return block count
	 */
	public final int getBlockCount() {
		return blockCount;
	}

}
