/*
 * Reads a FeliCa Lite or Lite-S tag into the block lists inherited from Type3Tag and explains each
 * block's type, access rights and authentication. The constructor scans four block-number ranges
 * through a FelicaReader, stores what it can read and keeps block 0x88 as mcBlock. It names the
 * chip by how far the reads got: status 1 after any block from 0x80 to 0x8F, 2 after any at 0x90
 * or above. getBlockAccess and getAuthMode then decode mcBlock, so without it blocks up to 0x0E
 * report unknown.
 */
package at.valtedor.android.felica;

import android.nfc.tech.NfcF;

import at.valtedor.android.nfc.tag.AuthMode;
import at.valtedor.android.nfc.tag.BlockAccess;
import at.valtedor.android.nfc.tag.ChipDataType;
import at.valtedor.android.nfc.tag.Type3Tag;

public final class FeliCaCard extends Type3Tag {
	private byte[] mcBlock = null;

	public FeliCaCard(NfcF nfc, byte[] idm, boolean parseAttributes) {
		super(nfc, idm, parseAttributes);
		int blockno;
		byte[] block;
		FelicaReader io = new FelicaReader(nfc, idm);
		// A connect failure is ignored and every scan loop still runs.
		try {	io.connect(); }
		catch (Exception e) { }
		// Service number used for every read: the system code with 0x0b ORed into its low bits.
		int n = this.systemCode | 0x0b;
		// S_PAD and REG blocks; missing blocks below 0x0e are kept as null
		blockno = this.blockCount;
		// Starts after the blocks already held. Blocks below 0x0E are always tried and stored even
		// when null; from 0x0E on, reading continues only while the previous read succeeded, up to
		// 0x7F. E.g. if 0x0D fails, the loop ends without trying 0x0E.
		do {
			block = io.readBlocks(n, AccessMode.eNormal, blockno);
			if (block != null || blockno < 0x0e) {
				this.blocks.add(block);
				this.blockNumbers.add(blockno);
			}
		} while (++blockno < 0x0e || (block != null && blockno < 0x80));
		// system blocks RC to MC
		blockno = 0x80;
		// 0x80 to 0x87 are always tried, but only successful reads are stored; 0x88 and later are
		// tried only while the previous read succeeded, so mcBlock is set only if 0x87 was read.
		// Each success sets status 1.
		do {
			block = io.readBlocks(n, AccessMode.eNormal, blockno);
			if (block != null) {
				this.blocks.add(block);
				this.blockNumbers.add(blockno);
				this.status = 1;
				if (blockno == 0x88)
					this.mcBlock = block;
			}
		} while (++blockno < 0x88 || (block != null && blockno < 0x90));
		// WCNT, MAC_A and STATE blocks
		blockno = 0x90;
		// 0x90 is always tried, later blocks only while each read succeeds, up to 0x9F; any
		// success sets status 2, overriding 1.
		do {
			block = io.readBlocks(n, AccessMode.eNormal, blockno);
			if (block != null) {
				this.blocks.add(block);
				this.blockNumbers.add(blockno);
				this.status = 2;
			}
			blockno++;
		} while (block != null && blockno < 0xa0);
		// CRC_CHECK and following blocks
		blockno = 0xa0;
		// Same pattern from 0xA0, stopping at the first failed read or at 0xFFFE.
		do {
			block = io.readBlocks(n, AccessMode.eNormal, blockno);
			if (block != null) {
				this.blocks.add(block);
				this.blockNumbers.add(blockno);
				this.status = 2;
			}
			blockno++;
		} while (block != null && blockno < 0xffff);
		try {	io.disconnect(); }
		catch (Exception e) { }
		// The null placeholders kept below 0x0E count as blocks too.
		this.blockCount = blocks.size();
		// Status 0, when no system block was read, leaves the name set before.
		switch (this.status) {
		case 1:
			this.name = "FeliCa Lite";
			break;
		case 2:
			this.name = "FeliCa Lite-S";
			break;
		}
	}
	
	@Override
	protected final int readSystemCode(FelicaReader io) {
		// Reads block 0x84 on service 0x0B and builds the code from byte 0 as high byte plus the
		// top two bits of byte 1. E.g. bytes 88 B4 give 0x8800 | 0x0B | 0x80 = 0x888B, masked to
		// 0x8880. A failed or short read returns 0x0B & 0xffc0 = 0.
		int block = 0x0b;
		int systemCode = block;
		int n = systemCode | 0x0b;
		byte[] result = io.readBlocks(n, AccessMode.eNormal, 0x84);
		if (result != null && result.length >= 16) {
			byte b = result[0];
			systemCode = (b << 8) & 0xff00;
			systemCode |= block;
			systemCode |= (result[1] & 0xc0);
		}
		return systemCode &= 0xffc0;
	}

	@Override
	public final ChipDataType getBlockType(int item) {
		// Every number below 0x0E is eS_PAD; numbers not listed, such as 0x89 to 0x8F or anything
		// above 0xA0, give eNone.
		ChipDataType type = ChipDataType.eNone;
		int blockno = this.getBlockNumber(item);
		if (blockno < 0x0e)
			type = ChipDataType.eS_PAD;
		else if (blockno == 0x0e)
			type = ChipDataType.eREG;
		else if (blockno == 0x80)
			type = ChipDataType.eRC;
		else if (blockno == 0x81)
			type = ChipDataType.eMAC;
		else if (blockno == 0x82)
			type = ChipDataType.eID;
		else if (blockno == 0x83)
			type = ChipDataType.eD_ID;
		else if (blockno == 0x84)
			type = ChipDataType.eSER_C;
		else if (blockno == 0x85)
			type = ChipDataType.eSYS_C;
		else if (blockno == 0x86)
			type = ChipDataType.eCKV;
		else if (blockno == 0x87)
			type = ChipDataType.eCK;
		else if (blockno == 0x88)
			type = ChipDataType.eMC;
		else if (blockno == 0x90)
			type = ChipDataType.eWCNT;
		else if (blockno == 0x91)
			type = ChipDataType.eMAC_A;
		else if (blockno == 0x92)
			type = ChipDataType.eSTATE;
		else if (blockno == 0xa0)
			type = ChipDataType.eCRC_CHECK;
		return type;
	}

	@Override
	public final boolean supportsExtended() {
		return true;
	}
	
	@Override
	public final BlockAccess getBlockAccess(int item) {
		BlockAccess result = BlockAccess.eUnknown;
		int blockno = this.getBlockNumber(item);
		byte[] data = this.getBlock(item);
		// For user blocks, mcBlock bytes 0-1 form a little-endian mask: the block's bit decides
		// writeable or read-only, and bit 15 clear gives the locked variants. Bytes 10-11 form a
		// second mask whose bit adds the MAC requirement. E.g. block 3 with mask 0x0008 and bytes
		// 10-11 zero gives eWriteableLocked.
		if (blockno <= 0x0e) {
			if (this.mcBlock != null && this.mcBlock.length >= 3) {
				int ai = (this.mcBlock[0] & 0xff) | ((this.mcBlock[1] << 8) & 0xff00);
				int separate = ((ai & 0x8000) == 0) ? 1 : 0;
				int acl  = (this.mcBlock[10] & 0xff) | ((this.mcBlock[11] << 8) & 0xff00);
				result = ((ai & (1 << blockno)) != 0) ?
					((((1<< blockno)&acl) != 0) ? ((separate == 1) ? BlockAccess.eWriteableWithMacLocked : BlockAccess.eWriteableWithMacUnlocked) : ((separate == 1) ? BlockAccess.eWriteableLocked : BlockAccess.eWriteableUnlocked)) :
					((separate == 1) ? BlockAccess.eReadOnlyLocked : BlockAccess.eReadOnlyLocked);
			}
		}
		else if (blockno == 0x80)
			result = BlockAccess.eWriteOnlyUnlocked;
		else if (blockno == 0x81) {
			if (data != null)
				result = BlockAccess.eReadOnlyFactory;
			else
				result = BlockAccess.eNoAccess;
		}

		else if (blockno == 0x83) {
			if (data != null)
				result = BlockAccess.eReadOnlyFactory;
			else
				result = BlockAccess.eNoAccess;
		}
		
		else if (blockno <= 0x84) {
			if (this.mcBlock != null && this.mcBlock.length >= 3) {
				boolean separate = (this.mcBlock[2] & 0xff) != 0xff;
				result = separate ? BlockAccess.eReadOnlyLocked : BlockAccess.eWriteableUnlocked;
			}
		}
		else if (blockno == 0x85) {
			if (data != null)
				result = BlockAccess.eReadOnlyFactory;
			else
				result = BlockAccess.eNoAccess;
		}
		else if (blockno == 0x86) {
			// Byte 2 other than 0xFF locks the block; bit 0 of byte 5 switches to MAC-protected
			// writing.
			if (this.mcBlock != null && this.mcBlock.length >= 6) {
				boolean separate = (this.mcBlock[2] & 0xff) != 0xff;
				boolean mac = (this.mcBlock[5] & 0x1) == 0x1;
				result = separate ?
						(mac ? BlockAccess.eWriteableWithMacLocked : BlockAccess.eReadOnlyLocked)
						:
						(mac ? BlockAccess.eWriteableWithMacUnlocked : BlockAccess.eWriteableUnlocked);
			}
		}
		else if (blockno == 0x87) {
			// Same two flags as for 0x86, but this block is never readable, so locked without MAC
			// means no access.
			if (this.mcBlock != null && this.mcBlock.length >= 6) {
				boolean separate = (this.mcBlock[2] & 0xff) != 0xff;
				boolean mac = (this.mcBlock[5] & 0x1) == 0x1;
				result = separate ?
						(mac ? BlockAccess.eWriteOnlyWithMacLocked : BlockAccess.eNoAccessLocked)
						:
						(mac ? BlockAccess.eWriteOnlyWithMacUnlocked : BlockAccess.eWriteOnlyUnlocked);
			}
		}
		else if (blockno == 0x88) {
			// Byte 2 and byte 1 each other than 0xFF restrict writing: both give read-only, one
			// gives partial write, neither gives full write.
			if (this.mcBlock != null && this.mcBlock.length >= 3) {
				boolean separate = (this.mcBlock[2] & 0xff) != 0xff;
				boolean op = (this.mcBlock[1] & 0xff) != 0xff;
				result 	= separate && op ? BlockAccess.eReadOnlyLocked
						:
						separate || op ? BlockAccess.eWriteablePartial
						:
						BlockAccess.eWriteableUnlocked;
			}
		}
		
		
		else if (blockno == 0x90) {
			if (data != null)
				result = BlockAccess.eReadOnlyFactory;
			else
				result = BlockAccess.eNoAccess;
		}
		else if (blockno == 0x91) {
			result = BlockAccess.eWriteableUnlocked;
		}
		else if (blockno == 0x92) {
			// Bit 0 of byte 12 takes precedence and gives MAC-protected writing; otherwise bit 7
			// of byte 1 clear gives read-only.
			if (this.mcBlock != null && this.mcBlock.length >= 13) {
				boolean mac = (this.mcBlock[1] & 0x80) == 0x0;
				boolean id = (this.mcBlock[12] & 0x1) == 0x1;
				result = id ? BlockAccess.eWriteableWithMacLocked
						:
						(mac ? BlockAccess.eReadOnlyLocked : BlockAccess.eWriteableUnlocked);
			}
		}
		else if (blockno == 0xa0) {
			if (data != null)
				result = BlockAccess.eReadOnlyFactory;
			else
				result = BlockAccess.eNoAccess;
		}
		// Unhandled numbers such as 0x89 to 0x8F return eUnknown, as do the mcBlock-based cases
		// when mcBlock is missing or too short.
		return result;
	}
	

	@Override
	public final AuthMode getAuthMode(int item) {
		AuthMode mode = AuthMode.eUnknown;
		int blockno = this.getBlockNumber(item);
		if (blockno <= 0x0e) {
			// When bit 0 of mcBlock byte 12 is clear, no block needs authentication. When it is
			// set, bytes 0-1 (ai), 6-7 (ar) and 8-9 (aw) are little-endian masks. With the block's
			// ai bit set, the aw and ar bits give write, read or both; with it clear, only ar
			// counts. E.g. block 2 with ai, ar and aw all 0x0004 gives eAuthReadWrite.
			if (this.mcBlock != null && this.mcBlock.length >= 13) {
				int ai = (this.mcBlock[0] & 0xff) | ((this.mcBlock[1] << 8) & 0xff00);
				int aw = (this.mcBlock[8] & 0xff) | ((this.mcBlock[9] << 8) & 0xff00);
				int ar = (this.mcBlock[6] & 0xff) | ((this.mcBlock[7] << 8) & 0xff00);
				boolean permanent = (this.mcBlock[12] & 0x1) == 0x1;
				mode = permanent
					? 	( ((ai & (1<<blockno)) != 0) ?	( ((aw & (1<<blockno)) != 0 && (ar & (1<<blockno)) != 0) ? AuthMode.eAuthReadWrite : ( ((aw & (1<<blockno)) != 0) ? AuthMode.eAuthWrite :  ( ((ar & (1<<blockno)) != 0) ? AuthMode.eAuthRead : AuthMode.eAuthNone) ) ) : ( ((ar & (1<<blockno)) != 0) ? AuthMode.eAuthRead : AuthMode.eAuthNone) )
					:	AuthMode.eAuthNone;
			}
		}
		else if (blockno <= 0x84)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x85)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x86)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x87)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x88)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x90)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x91)
			mode = AuthMode.eNotApplicable;
		else if (blockno == 0x92) {
			// Bit 0 of byte 12 set means writes need authentication.
			if (this.mcBlock != null && this.mcBlock.length >= 13) {
				boolean secured = (this.mcBlock[12] & 0x1) == 0x1;
				mode = secured ? AuthMode.eAuthWrite : AuthMode.eAuthNone;
			}
		}
		else if (blockno == 0xa0)
			mode = AuthMode.eNotApplicable;
		// Numbers not handled, such as 0x89 to 0x8F or 0x93 to 0x9F, return eUnknown.
		return mode;
	}
}
