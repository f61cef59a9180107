/*
 * Reads an NFC Forum Type 3 (FeliCa) tag once, in the constructor, and keeps the result for
 * display. The constructor connects a FelicaReader and takes the system code from the overridable
 * readSystemCode hook. It then reads block 0, optionally decodes it as the attribute block, reads
 * blocks 1, 2 and onward until the stop rule ends, and disconnects. Blocks and their numbers go
 * into two parallel lists that the index-based getters read. The per-block hooks return fixed
 * defaults here, and the static describe methods turn the enums into resource-string or HTML text.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.tech.NfcF;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.felica.AccessMode;
import at.valtedor.android.felica.FelicaReader;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;

public class Type3Tag
{
	/**
	 * Set only when block 0 was read and parseAttributes was true; the other attribute fields keep
	 * their 0 defaults otherwise.
	 */
	private boolean hasAttributes      = false;
	private int     majorVersion       = 0;
	private int     minorVersion       = 0;
	private int     blocksPerRead      = 0;
	private int     blocksPerWrite     = 0;
	private int     maxBlocks          = 0;
	/**
	 * Raw bytes 9 and 10 of block 0, decoded only when describeWriteState and describeAccessFlag
	 * are called.
	 */
	private byte    writeState         = 0;
	private byte    accessFlag         = 0;
	private int     ndefLength         = 0;
	private int     checksum           = 0;
	/**
	 * True when the stored checksum differs from the sum the constructor recomputes over bytes 0
	 * to 13.
	 */
	private boolean checksumMismatch   = false;

	/**
	 * Entry i of blocks pairs with entry i of blockNumbers; a block inside maxBlocks whose read
	 * returned null is stored as a null entry.
	 */
	protected ArrayList<byte[]>  blocks;
	protected ArrayList<Integer> blockNumbers;
	/**
	 * Copied from blocks.size() at the end of reading; stays 0 when block 0 could not be read, so
	 * getBlock gives null, getBlockNumber gives -1 and getCapacity gives 0.
	 */
	protected int                blockCount = 0;
	protected int                systemCode;
	protected int                status;
	protected String             name;

	/**
	 * Same as the three-argument constructor with attribute parsing turned on.
	 */
	public Type3Tag(NfcF tag, byte[] idm)
	{
		this(tag, idm, true);
	}

	/**
	 * parseAttributes only controls whether block 0 is parsed as attributes. Data blocks are read
	 * either way, but without attributes maxBlocks stays 0, so reading stops at the first block
	 * that returns null.
	 */
	public Type3Tag(NfcF tag, byte[] idm, boolean parseAttributes)
	{
		blocks = new ArrayList<byte[]>();
		blockNumbers = new ArrayList<Integer>();

		// Connect to the remote NFC device
		FelicaReader felica = new FelicaReader(tag, idm);
		try
		{
			felica.connect();
		} catch (Exception e)
		{
		}

		// Determine the system code (subclasses may query the card)
		systemCode = this.readSystemCode(felica);

		// Read the attributes
		int readServiceCode = (systemCode | 0xb);
		// The read service code is the system code with the low bits 0xb, so the base hook's 0
		// gives 0x000b. Block 0 must return at least 16 bytes, because the attributes use bytes 0
		// to 15; otherwise nothing is stored and no data blocks are read.
		byte[] data = felica.readBlocks(readServiceCode, AccessMode.eNormal, 0);
		if (data != null && data.length >= 16)
		{
			// Block 0 is kept as the first entry whether or not it is decoded as attributes.
			blocks.add(data);
			blockNumbers.add(0);

			if (parseAttributes)
			{
				hasAttributes = true;
				// The masks undo sign extension of the byte; for example 0x10 gives major 1, minor
				// 0.
				majorVersion = (data[0] >>> 4) & 0xf;
				minorVersion = data[0] & 0xf;
				blocksPerRead = data[1] & 0xff;
				blocksPerWrite = data[2] & 0xff;
				// Big-endian 16-bit count; bytes 0x00, 0x0d give maxBlocks 13.
				maxBlocks = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
				writeState = data[9];
				accessFlag = data[10];
				// Three-byte big-endian length; bytes 0x00, 0x01, 0x20 give 288.
				ndefLength = ((data[11] & 0xff) << 16) | ((data[12] & 0xff) << 8) | (data[13] & 0xff);
				checksum = ((data[14] & 0xff) << 8) | (data[15] & 0xff);

				// The recomputed checksum is the sum of bytes 0 to 13 kept to 16 bits. For
				// example, 0x10, 0x04, 0x01, 0x00, 0x0d and 0x01 at byte 10, with the rest zero,
				// sum to 0x0023, which must equal bytes 14 and 15.
				int y = 0;
				for (int x = 0; x < 14; ++x)
					y = (y + (data[x] & 0xff)) & 0xffff;
				checksumMismatch = (checksum != y);
			}

			// Read the data blocks
			int blockNumber = 1;
			// The store test and the loop test are the same condition, so the first block not
			// stored also ends the loop; list index therefore equals block number for the lists
			// built here. Reading ends at block 0xffff at the latest.
			do
			{
				data = felica.readBlocks(readServiceCode, AccessMode.eNormal, blockNumber);
				// Inside maxBlocks, a null read still takes a slot. Beyond it, the first null ends
				// the run. With maxBlocks 13, blocks 1 to 13 are stored; blocks from 14 on are
				// kept only until one returns null.
				if (data != null || blockNumber <= maxBlocks)
				{
					blocks.add(data);
					blockNumbers.add(blockNumber);
				}
				blockNumber++;
			} while ((data != null || blockNumber <= maxBlocks) && blockNumber <= 0xffff);

			blockCount = blocks.size();
		}

		// Disconnect from the remote NFC device
		try
		{
			// Runs whether or not block 0 was read, so the reader is released on every path
			// through the constructor.
			felica.disconnect();
		} catch (Exception e)
		{
		}

		// Set after reading, so these values hold no matter how many blocks were read.
		status = 0;
		name = "Generic NFC Forum Type 3 Tag";
	}

	/**
	 * Hook for the system code that the service codes are built from; returning 0 gives 0x000b for
	 * reading and 0x0009 for writing. It runs inside the base constructor, before a subclass's own
	 * field initializers have run.
	 */
	protected int readSystemCode(FelicaReader felica)
	{
		return 0;
	}

	/**
	 * Every index is reported as plain data here.
	 */
	public ChipDataType getBlockType(int idx)
	{
		return ChipDataType.eData;
	}

	/**
	 * Always false here.
	 */
	public boolean supportsExtended()
	{
		return false;
	}

	/**
	 * Every index is reported as unknown here.
	 */
	public BlockAccess getBlockAccess(int idx)
	{
		return BlockAccess.eUnknown;
	}

	/**
	 * Returns null for eAuthNone, eNotApplicable and eUnknown, so callers must handle null; the
	 * other three modes give the resource text with the operations listed.
	 */
	public static String describeAuthMode(AuthMode mode)
	{
		String r = null;
		switch (mode)
		{
			case eAuthNone:
				break;
			case eAuthRead:
				r = NFCTagInfoApplication.getStringById(R.string.Authentication_required) + ": " + NFCTagInfoApplication.getStringById(R.string.read);
				break;
			case eAuthWrite:
				r = NFCTagInfoApplication.getStringById(R.string.Authentication_required) + ": " + NFCTagInfoApplication.getStringById(R.string.write);
				break;
			case eAuthReadWrite:
				r = NFCTagInfoApplication.getStringById(R.string.Authentication_required) + ": " + NFCTagInfoApplication.getStringById(R.string.read) + ", " + NFCTagInfoApplication.getStringById(R.string.write);
				break;
		}
		return r;
	}

	/**
	 * Every index is reported as unknown here.
	 */
	public AuthMode getAuthMode(int idx)
	{
		return AuthMode.eUnknown;
	}

	/**
	 * The default branch covers eNone; every other value gets its short code before the resource
	 * text.
	 */
	public static String describeChipDataType(ChipDataType dataType)
	{
		String r;
		switch (dataType)
		{
			case eData:
				r = NFCTagInfoApplication.getStringById(R.string.data);
				break;
			case eS_PAD:
				r = "S_PAD: " + NFCTagInfoApplication.getStringById(R.string.scratch_pad_data);
				break;
			case eREG:
				r = "REG: " + NFCTagInfoApplication.getStringById(R.string.subtraction_register);
				break;
			case eRC:
				r = "RC: " + NFCTagInfoApplication.getStringById(R.string.random_challenge);
				break;
			case eMAC:
				r = "MAC: " + NFCTagInfoApplication.getStringById(R.string.MAC_calculation_result);
				break;
			case eID:
				r = "ID: " + NFCTagInfoApplication.getStringById(R.string.identifier);
				break;
			case eD_ID:
				r = "D_ID: " + NFCTagInfoApplication.getStringById(R.string.device_identifier);
				break;
			case eSER_C:
				r = "SER_C: " + NFCTagInfoApplication.getStringById(R.string.service_code);
				break;
			case eSYS_C:
				r = "SYS_C: " + NFCTagInfoApplication.getStringById(R.string.system_code);
				break;
			case eCKV:
				r = "CKV: " + NFCTagInfoApplication.getStringById(R.string.card_key_version);
				break;
			case eCK:
				r = "CK: " + NFCTagInfoApplication.getStringById(R.string.card_key);
				break;
			case eMC:
				r = "MC: " + NFCTagInfoApplication.getStringById(R.string.memory_configuration);
				break;
			case eWCNT:
				r = "WCNT: " + NFCTagInfoApplication.getStringById(R.string.write_counter);
				break;
			case eMAC_A:
				r = "MAC_A: " + NFCTagInfoApplication.getStringById(R.string.authentication_MAC);
				break;
			case eSTATE:
				r = "STATE: " + NFCTagInfoApplication.getStringById(R.string.polling_and_authentication_state);
				break;
			case eCRC_CHECK:
				r = "CRC_CHECK: " + NFCTagInfoApplication.getStringById(R.string.CRC_verification_result);
				break;
			default:
				r = NFCTagInfoApplication.getStringById(R.string.unknown);
				break;
		}
		return r;
	}

	/**
	 * Output uses font tags for HTML rendering. Colours follow the state: green for writable or
	 * not locked, red for read-only, locked or no access, magenta for MAC or partial writing, blue
	 * for write-only, orange for factory lock, grey for not applicable or unknown.
	 */
	public static String describeBlockAccessHtml(BlockAccess blockAccess)
	{
		String r;
		switch (blockAccess)
		{
			case eWriteableUnlocked:
				r = "<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.writable) + "</font> (<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.not_locked) + "</font>)";
				break;
			case eWriteableLocked:
				r = "<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.writable) + "</font> (<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.locked) + "</font>)";
				break;
			case eWriteableWithMacUnlocked:
				r = "<font color=\"#cc00cc\">" + NFCTagInfoApplication.getStringById(R.string.writable_with_MAC) + "</font> (<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.not_locked) + "</font>)";
				break;
			case eWriteableWithMacLocked:
				r = "<font color=\"#cc00cc\">" + NFCTagInfoApplication.getStringById(R.string.writable_with_MAC) + "</font> (<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.locked) + "</font>)";
				break;
			case eWriteablePartial:
				r = "<font color=\"#cc00cc\">" + NFCTagInfoApplication.getStringById(R.string.partially_writable) + "</font>";
				break;
			case eReadOnlyUnlocked:
				r = "<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.read_only) + "</font> (<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.not_locked) + "</font>)";
				break;
			case eReadOnlyLocked:
				r = "<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.read_only) + "</font> (<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.locked) + "</font>)";
				break;
			case eReadOnlyFactory:
				r = "<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.read_only) + "</font> (<font color=\"#ff6500\">" + NFCTagInfoApplication.getStringById(R.string.factory_locked) + "</font>)";
				break;
			case eWriteOnlyUnlocked:
				r = "<font color=\"#6565ff\">" + NFCTagInfoApplication.getStringById(R.string.write_only) + "</font> (<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.not_locked) + "</font>)";
				break;
			case eWriteOnlyLocked:
				r = "<font color=\"#6565ff\">" + NFCTagInfoApplication.getStringById(R.string.write_only) + "</font> (<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.locked) + "</font>)";
				break;
			case eWriteOnlyWithMacUnlocked:
				r = "<font color=\"#cc00cc\">" + NFCTagInfoApplication.getStringById(R.string.write_only_with_MAC) + "</font> (<font color=\"#00cc00\">" + NFCTagInfoApplication.getStringById(R.string.not_locked) + "</font>)";
				break;
			case eWriteOnlyWithMacLocked:
				r = "<font color=\"#cc00cc\">" + NFCTagInfoApplication.getStringById(R.string.write_only_with_MAC) + "</font> (<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.locked) + "</font>)";
				break;
			case eNoAccessLocked:
				r = "<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.no_access) + "</font> (<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.locked) + "</font>)";
				break;
			case eNoAccess:
				r = "<font color=\"#cc0000\">" + NFCTagInfoApplication.getStringById(R.string.no_access) + "</font>";
				break;
			case eNotApplicable:
				r = "<font color=\"#999999\">" + NFCTagInfoApplication.getStringById(R.string.not_applicable) + "</font>";
				break;
			default:
				r = "<font color=\"#999999\">" + NFCTagInfoApplication.getStringById(R.string.unknown) + "</font>";
				break;
		}
		return r;
	}

	/**
	 * Fixed English text with no resource lookup; eNotApplicable and eUnknown have no case and
	 * return null.
	 */
	public static String describeBlockAccess(BlockAccess blockAccess)
	{
		String r = null;
		switch (blockAccess)
		{
			case eWriteableUnlocked:
				r = "read, write, unlocked";
				break;
			case eWriteableLocked:
				r = "read, write, locked";
				break;
			case eWriteableWithMacUnlocked:
				r = "read, write-MAC, unlocked";
				break;
			case eWriteableWithMacLocked:
				r = "read, write-MAC, locked";
				break;
			case eWriteablePartial:
				r = "read, partial-write";
				break;
			case eReadOnlyUnlocked:
				r = "read, no-write, unlocked";
				break;
			case eReadOnlyLocked:
				r = "read, no-write, locked";
				break;
			case eReadOnlyFactory:
				r = "read, no-write, factory-locked";
				break;
			case eWriteOnlyUnlocked:
				r = "no-read, write, unlocked";
				break;
			case eWriteOnlyLocked:
				r = "no-read, write, locked";
				break;
			case eWriteOnlyWithMacUnlocked:
				r = "no-read, write-MAC, unlocked";
				break;
			case eWriteOnlyWithMacLocked:
				r = "no-read, write-MAC, locked";
				break;
			case eNoAccessLocked:
				r = "no-read, no-write, locked";
				break;
			case eNoAccess:
				r = "no-access";
				break;
		}
		return r;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * Counts every stored entry at 16 bytes, including block 0 and null entries; 14 entries give
	 * 224.
	 */
	public final int getCapacity()
	{
		return blockCount * 16;
	}

	/**
	 * Low byte first: 0x000b becomes {0x0b, 0x00}, and a system code of 0x1230 gives 0x123b,
	 * returned as {0x3b, 0x12}.
	 */
	public final byte[] getReadServiceCode()
	{
		int readServiceCode = (systemCode | 0xb);
		return new byte[] { (byte) (readServiceCode & 0xff), (byte) ((readServiceCode >>> 8) & 0xff), };
	}

	/**
	 * idx is a list position; getBlockNumber maps it to the tag's block number. A block that
	 * failed to read inside maxBlocks returns null here.
	 */
	public final byte[] getBlock(int idx)
	{
		if (idx < 0 || idx >= blockCount)
			return null;
		return blocks.get(idx);
	}

	/**
	 * Returns -1 for a position outside 0 to blockCount - 1.
	 */
	public final int getBlockNumber(int idx)
	{
		if (idx < 0 || idx >= blockCount)
			return -1;
		return blockNumbers.get(idx).intValue();
	}

	/**
	 * Same layout as getReadServiceCode with low bits 0x9; a system code of 0 gives {0x09, 0x00}.
	 */
	public final byte[] getWriteServiceCode()
	{
		int writeServiceCode = (systemCode | 0x9);
		return new byte[] { (byte) (writeServiceCode & 0xff), (byte) ((writeServiceCode >>> 8) & 0xff), };
	}

	public static String toHexString(byte[] b)
	{
		return HexCodec.toReversedHex(b);
	}

	public final boolean hasAttributes()
	{
		return hasAttributes;
	}

	public final int getMajorVersion()
	{
		return majorVersion;
	}

	public final int getMinorVersion()
	{
		return minorVersion;
	}

	public final int getBlocksPerRead()
	{
		return blocksPerRead;
	}

	public final int getBlocksPerWrite()
	{
		return blocksPerWrite;
	}

	public final int getMaxBlocks()
	{
		return maxBlocks;
	}

	/**
	 * Only 0x00 and 0x0f have names; any other byte is shown as unknown with its hex value.
	 */
	public final String describeWriteState()
	{
		String r;
		switch (writeState)
		{
			case 0:
				r = NFCTagInfoApplication.getStringById(R.string.writing_data_finished) + " (0x00)";
				break;
			case 0x0f:
				r = NFCTagInfoApplication.getStringById(R.string.writing_data_in_progress) + " (0x0f)";
				break;
			default:
				r = NFCTagInfoApplication.getStringById(R.string.unknown) + " (0x" + HexCodec.toHex(new byte[] { writeState }) + ")";
				break;
		}
		return r;
	}

	/**
	 * 0 means read-only and 1 means read/write; other bytes are shown as unknown with their hex
	 * value.
	 */
	public final String describeAccessFlag()
	{
		String r;
		switch (accessFlag)
		{
			case 0:
				r = NFCTagInfoApplication.getStringById(R.string.read_only) + " (0x00)";
				break;
			case 1:
				r = NFCTagInfoApplication.getStringById(R.string.read) + "/" + NFCTagInfoApplication.getStringById(R.string.write) + " (0x01)";
				break;
			default:
				r = NFCTagInfoApplication.getStringById(R.string.unknown) + " (0x" + HexCodec.toHex(new byte[] { accessFlag }) + ")";
				break;
		}
		return r;
	}

	public final int getNdefLength()
	{
		return ndefLength;
	}

	/**
	 * The value stored in bytes 14 and 15 of block 0, not the recomputed sum.
	 */
	public final int getChecksum()
	{
		return checksum;
	}

	public final boolean isChecksumMismatch()
	{
		return checksumMismatch;
	}

	/**
	 * Includes block 0, so a tag with 13 data blocks reports 14.
	 */
	public final int getBlockCount()
	{
		return blockCount;
	}

}
