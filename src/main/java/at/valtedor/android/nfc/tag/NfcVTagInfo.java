/*
 * Reads an NfcV tag once, in the constructor, and keeps the results for the getters. It derives
 * the chip manufacturer and type from UID bytes and queries system information for AFI, block size
 * and count, and IC reference. It then reads blocks one by one until the tag answers with an error
 * or no usable reply, retrying with the multi-block request when no bytes came back. For
 * manufacturer code 0x38 it also classes blocks into system and user areas and appends sample
 * blocks. The request helpers share the nfcV handle, the uid and the tagLost flag.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.status.StatusWords;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class NfcVTagInfo {
	/**
	 * Read-only view keyed by uppercase two- or one-digit hex, consulted by getAfiName.
	 */
	public static final Map<String, String> familyNames;
	
	static {
		familyNames = Collections.unmodifiableMap(new AfiFamilyMap());
	}
    
	private NfcV nfcV = null;
	/**
	 * Set when a request fails with TagLostException; most request helpers clear it again after a
	 * successful transceive.
	 */
	private boolean tagLost = false;
    /**
     * Always 8 bytes once the constructor has checked it, so the uid[4..6] reads and the UID copy
     * into each request stay in range.
     */
    private byte[] uid;
    private byte dsfId;
    private byte responseFlags;
    
    private String icManufacturerName;
    private byte icManufacturerCode;
    private String icTypeName;
    /**
     * Single-byte array, left null when system information lacks the field or is too short.
     */
    private byte[] afi;
    private byte[] icReference;
	/**
	 * Both stay -1 unless system information supplies memory size fields.
	 */
	private int blockSize;
	private int blockCount;
	
	/**
	 * Bytes read from the tag; -1 after construction when nothing was read.
	 */
	private int dataSize;
    /**
     * Parallel lists indexed by block number: byte[] data, MemoryArea, and the Byte security
     * status from each response. They must be added to and removed from together.
     */
    private ArrayList blocks;
    private ArrayList memoryAreas;
    private ArrayList blockSecurity;
    
    /**
     * eNone, and any value without a case of its own, falls to the generic unknown label.
     */
    public static String describeMemoryArea(MemoryArea area) {
        String description = "";
        switch(area) {
        case eSystem:   description = NFCTagInfoApplication.getStringById(R.string.system_memory_area); break;
        case eUser:   description = NFCTagInfoApplication.getStringById(R.string.user_memory_area); break;
        case eSample:   description = NFCTagInfoApplication.getStringById(R.string.sample_memory_area); break;
        default:   description = NFCTagInfoApplication.getStringById(R.string.unknown); break;
        }
        return description;
    }
    
    /**
     * Builds an addressed request: a flags byte and a command byte, the UID in bytes 2-9, then the
     * low byte of the block number. Returns the raw reply, which the constructor parses as flags,
     * security byte, then data, or null when there is no handle or transceive threw.
     */
    private byte[] readSingleBlock(int blockNr) {
    	byte[] req = new byte[] { 
    			(byte)0x60, 0x20,
        		0, 0, 0, 0, 0, 0, 0, 0,
        		(byte)(blockNr & 0xFF)
        	};
    	
    	if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 2, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * Same as readSingleBlock but with a 16-bit block number, low byte first, so numbers above 255
     * can be sent: block 300 sends 0x2C then 0x01.
     */
    private byte[] readSingleBlockExt(int blockNr) {
    	byte[] req = new byte[] { 
    			(byte)0x68, 0x20,
        		0, 0, 0, 0, 0, 0, 0, 0,
        		(byte)(blockNr & 0xFF), 
        		(byte)((blockNr >> 8) & 0xFF)
        	};
    	
    	if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 2, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * The trailing byte is the block-count field, sent as 0. The calling loop advances one block
     * number per call.
     */
    private byte[] readMultipleBlocks(int blockNr) {
    	byte[] req = new byte[] { 
    			(byte)0x60, 0x23,
        		0, 0, 0, 0, 0, 0, 0, 0,
        		(byte)(blockNr & 0xFF), 0x00
        	};
    	
    	if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 2, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * 16-bit block number form of readMultipleBlocks, low byte first, followed by the block-count
     * byte of 0.
     */
    private byte[] readMultipleBlocksExt(int blockNr) {
    	byte[] req = new byte[] { 
    			(byte)0x68, 0x23,
        		0, 0, 0, 0, 0, 0, 0, 0,
        		(byte)(blockNr & 0xFF), 
        		(byte)((blockNr >> 8) & 0xFF), 
        		0x00
        	};
    	
    	if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 2, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * Carries an extra leading byte, so the UID moves to bytes 3-10; the block number is 16-bit,
     * low byte first. Its reply is parsed with data starting at byte 1 and no security byte.
     */
    private byte[] readSampleBlock(int blockNo) {
    	byte[] req = new byte[] { 
    			0x20, (byte)0xa1, 0x38,
        		0, 0, 0, 0, 0, 0, 0, 0,
        		(byte)(blockNo & 0xFF), 
        		(byte)((blockNo >>> 8) & 0xFF)
        	};
    	
    	if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 3, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * The constructor parses the reply as: byte 0 flags, byte 1 info flags, UID at bytes 2-9, then
     * optional fields from offset 10.
     */
    private byte[] getSystemInfo() {
    	byte[] req = new byte[] { 
    			0x20, 0x2B,
        		0, 0, 0, 0, 0, 0, 0, 0
        	};
		
		if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 2, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * Queried only when the plain request reported an error; its memory size field is one byte
     * wider.
     */
    private byte[] getExtendedSystemInfo() {
    	byte[] req = new byte[] { 
    			0x28, 0x2B,
        		0, 0, 0, 0, 0, 0, 0, 0
        	};
		
		if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 2, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    /**
     * Queried only for manufacturer code 0x38. The constructor reads reply bytes 5, 6 and 7 as the
     * system block count, the user block count and a multiplier.
     */
    private byte[] getSampleInfo() {
    	byte[] req = new byte[] { 
    			(byte)0x20, (byte)0xa0, 0x38,
        		0, 0, 0, 0, 0, 0, 0, 0
        	};
		
		if(uid.length >= 8)
			System.arraycopy(uid, 0, req, 3, 8);
		
		byte[] res = null;
		if(this.nfcV != null) {
			try {
				res = this.nfcV.transceive(req);
				this.tagLost = false;
			} catch (Exception e) {
				if(e.getClass().equals(TagLostException.class))
					this.tagLost = true;
			}
		}
		return res;
    }
    
    
    /**
     * All tag I/O happens here, in a fixed order: identity from the UID, connect, system
     * information, block reads, sample-area handling, close. Errors from connect and close are
     * swallowed, and request failures show up only as null replies.
     */
    public NfcVTagInfo(NfcV tag) {
    	this.nfcV = tag;
        this.uid = tag.getTag().getId();
        this.dsfId = tag.getDsfId();
        this.responseFlags = tag.getResponseFlags();
        
        this.blockSize = -1;
        this.blockCount = -1;
        
        if(this.uid == null || this.uid.length < 8)
			this.uid = new byte[8];
		
        // Byte 6 is taken as the manufacturer code; bytes 5 and 4 then refine the chip type below.
        this.icManufacturerCode = this.uid[6];
        this.icManufacturerName = (String)StatusWords.manufacturers.get(this.icManufacturerCode);
        // An unknown code leaves the name empty rather than null.
        if(this.icManufacturerName == null)
        	this.icManufacturerName = "";
        
		this.icTypeName = "";
		switch(this.icManufacturerCode) {
		case 0x04: // NXP
			switch(uid[5]) {
			case 0x01:
				// Bit 0x10 of uid[4] chooses between the two variants in each case.
				if((uid[4] & 0x10) == 0)
					this.icTypeName = "SL2 ICS2001 (ICODE SLI)";
				else
					this.icTypeName = "SL2 S2002/SL2 S2102 (ICODE SLIX)";
				break;
			case 0x02:
				if((uid[4] & 0x10) == 0)
					this.icTypeName = "SL2 ICS5301/SL2 ICS5401 (ICODE SLI-S)";
				else
					this.icTypeName = "SL2 S5302/SL2 S5402 (ICODE SLIX-S)";
				break;
			case 0x03:
				if((uid[4] & 0x10) == 0)
					this.icTypeName = "SL2 ICS5001/SL2 ICS5101 (ICODE SLI-L)";
				else
					this.icTypeName = "SL2 S5002/SL2 S5102 (ICODE SLIX-L)";
				break;
			}
			break;
			
		case 0x07: // Texas Instruments
			// Bit 0 of uid[5] is masked off, so 0xC1 matches the same case as 0xC0.
			switch(uid[5] & 0xFE) {
			case 0xC0:
				this.icTypeName = "Tag-it HF-I Standard Chip/Inlays";
				break;
			case 0xC4:
				this.icTypeName = "Tag-it HF-I Pro Chip/Inlays";
				break;
			case 0x80:
				this.icTypeName = "Tag-it HF-I Plus Chip";
				break;
			case 0x00:
				this.icTypeName = "Tag-it HF-I Plus Inlay";
				break;
			}
			break;
			
		case 0x16: // EM Microelectronic
			StringBuilder temp = null;
			// Bits 2-6 of uid[5] pick the model: uid[5]=0x0E gives (0x0E & 0x7C) >> 2 = 3. The
			// customer part is then bits 0-1 of uid[5] in decimal (here 2), followed by uid[4] in
			// hex.
			switch((uid[5] & 0x7C) >> 2) {
			case 0x01: temp = new StringBuilder("EM4034"); break;
			case 0x03: temp = new StringBuilder("EM4035"); break;
			case 0x07: temp = new StringBuilder("EM4133"); break;
			case 0x08: temp = new StringBuilder("EM4033"); break;
			default: temp = new StringBuilder("EM4x3x"); break;
			}
			temp.append(" (for customer ")
				.append((0x03 & uid[5]))
				.append(HexCodec.toHex(new byte[] { uid[4] }))
				.append(")");
			this.icTypeName = temp.toString();
			break;
			
		case 0x38:
			// Only uid[5]=0x02 together with uid[4]=0x10 gets a name; other values leave it empty.
			switch(uid[5] & 0xFF) {
			case 0x02:
				switch(uid[4] & 0xFF) {
				case 0x10:
					this.icTypeName = "HMT814 TheraMon";
					break;
				}
				break;
			}
		}
		
		boolean extendedMode = false;
		// If the connection is not open, each request below fails and returns null, leaving the
		// defaults in place.
		try { tag.connect(); } catch (Exception e) { }
		
		byte[] systemInformation = this.getSystemInfo();
		// Bit 0 of byte 0 set means the tag answered with an error; only then is the extended
		// query tried.
		if(systemInformation != null && systemInformation.length > 1) {
			if((systemInformation[0] & 1) != 1) {
                // Bits 0-3 of byte 1 flag which optional fields follow, in this order, starting at
                // offset 10 after the UID.
                boolean dsfidPresent = (systemInformation[1] & 1) == 1;
				boolean afiPresent = (systemInformation[1] & 2) == 2;
				boolean memoryInfoPresent = (systemInformation[1] & 4) == 4;
				boolean semInfoPresent = (systemInformation[1] & 8) == 8;

				int currentOffset = 10;
                if(dsfidPresent)
                    ++currentOffset;
				
				// The offset moves past each present field even when the reply is too short to
				// hold it, so later fields then fail their length checks and stay unset.
				if(afiPresent) {
                    if(systemInformation.length > currentOffset) {
                        this.afi = new byte[1];
                        this.afi[0] = systemInformation[currentOffset];
                    }
                    ++currentOffset;
				}
				
				if(memoryInfoPresent) {
                    if(systemInformation.length > currentOffset + 1) {
                        // Both values are sent minus one, and only the low 5 bits of the size byte
                        // count: count byte 0x1B and size byte 0x03 give 28 blocks of 4 bytes.
                        this.blockSize = (systemInformation[currentOffset + 1] & 31) + 1;
                        this.blockCount = (systemInformation[currentOffset] & 255) + 1;
                    }
                    currentOffset += 2;
				}
				
				if(semInfoPresent) {
                    if(systemInformation.length > currentOffset) {
                        this.icReference = new byte[1];
                        this.icReference[0] = systemInformation[currentOffset];
                    }
				}
			} else {
				// fall back to the extended command set with 16-bit block numbers
				byte[] extendedSystemInformation = this.getExtendedSystemInfo();
				if(extendedSystemInformation != null && extendedSystemInformation.length > 1) {
					if((extendedSystemInformation[0] & 1) != 1) {
						// Switches the block reads below to the 16-bit request forms.
						extendedMode = true;
						
						boolean dsfidPresent = (extendedSystemInformation[1] & 1) == 1;
						boolean afiPresent = (extendedSystemInformation[1] & 2) == 2;
						boolean memoryInfoPresent = (extendedSystemInformation[1] & 4) == 4;
						boolean semInfoPresent = (extendedSystemInformation[1] & 8) == 8;
						
						int currentOffset = 10;
                        if(dsfidPresent)
                            ++currentOffset;
						
						if(afiPresent) {
                            if(extendedSystemInformation.length > currentOffset) {
                                this.afi = new byte[1];
                                this.afi[0] = extendedSystemInformation[currentOffset];
                            }
                            ++currentOffset;
						}
						
						if(memoryInfoPresent) {
                            if(extendedSystemInformation.length > currentOffset + 2) {
                                // Here the block count is 16-bit, low byte first: bytes 0xFF, 0x00
                                // and size byte 0x03 give 0x00*256 + 0xFF + 1 = 256 blocks of 4
                                // bytes.
                                this.blockSize = (extendedSystemInformation[currentOffset + 2] & 31) + 1;
                                this.blockCount = ((extendedSystemInformation[currentOffset + 1] & 255) * 256)
                                        + (extendedSystemInformation[currentOffset] & 255) + 1;
                            }
                            currentOffset += 3;
						}
						
						if(semInfoPresent) {
                            if(extendedSystemInformation.length > currentOffset) {
                                this.icReference = new byte[1];
                                this.icReference[0] = extendedSystemInformation[currentOffset];
                            }
						}
					}
				}
			}
		}
		
		boolean locked = true;
        int blockNr = 0;
        
        this.blocks = new ArrayList();
        this.memoryAreas = new ArrayList();
        this.blockSecurity = new ArrayList();
        
		// Reads from block 0 upward while locked stays true, stopping at an error flag, a null
		// reply or a one-byte reply. The cap is 256 block numbers, or 65536 in extended mode;
		// blockCount from system information is not used as a bound.
		while(locked && blockNr < (extendedMode ? 65536 : 256)) {
			byte[] singleBlock = extendedMode ? this.readSingleBlockExt(blockNr++) : this.readSingleBlock(blockNr++);
			if(singleBlock != null && singleBlock.length > 1) {
				if((singleBlock[0] & 1) != 1) {
					this.blockSecurity.add(Byte.valueOf(singleBlock[1]));
					// Data is everything after the flags and security bytes, so a two-byte reply
					// adds an empty block.
					byte[] data = new byte[singleBlock.length - 2];
					if(data.length > 0)
						System.arraycopy(singleBlock, 2, data, 0, data.length);
					this.blocks.add(data);
                    this.memoryAreas.add(MemoryArea.eNone);
                    this.dataSize += data.length;
				}
				else
					locked = false;
			}
			else
				locked = false;
		}
		// When the first pass got no bytes, the lists are reset and the scan repeats with the
		// multi-block requests under the same stopping rules.
		if(this.dataSize == 0) {
		    this.blocks = new ArrayList();
            this.memoryAreas = new ArrayList();
            this.blockSecurity = new ArrayList();
            
            locked = true;
            blockNr = 0;
            
            while(locked && blockNr < (extendedMode ? 65536 : 256)) {
                byte[] singleBlock = extendedMode 
                        ? this.readMultipleBlocksExt(blockNr++) 
                        : this.readMultipleBlocks(blockNr++);
                if(singleBlock != null && singleBlock.length > 1) {
                    if((singleBlock[0] & 1) != 1) {
                        this.blockSecurity.add(Byte.valueOf(singleBlock[1]));
                        byte[] data = new byte[singleBlock.length - 2];
                        if(data.length > 0)
                            System.arraycopy(singleBlock, 2, data, 0, data.length);
                        this.blocks.add(data);
                        this.memoryAreas.add(MemoryArea.eNone);
                        this.dataSize += data.length;
                    }
                    else
                        locked = false;
                }
                else
                    locked = false;
            }
		}
		
		// Marks system and user areas on the blocks already read, drops any read block beyond
		// them, then fetches sample blocks with the dedicated read.
		if(this.icManufacturerCode == 0x38) {
			byte[] sampleInfo = this.getSampleInfo();
			// At least 9 bytes are needed because indices 5-7 are read.
			if(sampleInfo != null && sampleInfo.length > 8) {
				if((sampleInfo[0] & 1) != 1) {
					int systemBlocks = sampleInfo[5] & 255;
					int userBlocks = sampleInfo[6] & 255;
					// Example: system 4, user 60, multiplier 3 give 3*64 = 192, which the
					// subtraction below reduces to 128 sample blocks to fetch.
					int sampleBlocks = (sampleInfo[7] & 255) * (systemBlocks + userBlocks);
					
					int existingBlocks = this.memoryAreas.size();
					
					int i = 0;
					for(i = 0; i < systemBlocks; ++i) {
                        if(i < existingBlocks)
                            this.memoryAreas.set(i, MemoryArea.eSystem);
                    }
                    for(; i < systemBlocks + userBlocks; ++i) {
                        if(i < existingBlocks)
                            this.memoryAreas.set(i, MemoryArea.eUser);
                    }
                    // Removes from the end so that the remaining indices stay valid and the three
                    // lists stay aligned.
                    for(i = existingBlocks - 1; i >= systemBlocks + userBlocks; --i) {
                        this.blocks.remove(i);
                        this.blockSecurity.remove(i);
                        this.memoryAreas.remove(i);
                    }
					
					sampleBlocks -= (systemBlocks + userBlocks);
					
					locked = true;
					blockNr = 0;
					
					while(locked && blockNr < sampleBlocks) {
						byte[] singleBlock = this.readSampleBlock(blockNr++);
						if(singleBlock != null && singleBlock.length > 1) {
							if((singleBlock[0] & 1) != 1) {
								// Sample replies carry no security byte, so 0 is stored, which
								// isBlockLocked reports as unlocked.
								this.blockSecurity.add(Byte.valueOf((byte)0));
								byte[] data = new byte[singleBlock.length - 1];
								if(data.length > 0)
									System.arraycopy(singleBlock, 1, data, 0, data.length);
								this.blocks.add(data);
                                this.memoryAreas.add(MemoryArea.eSample);
							}
							else
								locked = false;
						}
						else
							locked = false;
					}
					
					// Replaces the counted bytes with 16 bytes per block from the reported counts:
					// (4 + 60 + 128) * 16 = 3072 in the example above.
					this.dataSize = (systemBlocks + userBlocks + sampleBlocks) * 16;
				}
			}
		}
		
		try { tag.close(); } catch (Exception e) { }
		
		// -1 tells callers that no data was read.
		if(this.dataSize == 0)
			this.dataSize = -1;
    }
    
    public final boolean isTagLost() {
    	return this.tagLost;
    }

    /**
     * Out-of-range numbers give null. The stored array itself is returned, so a caller's changes
     * show in later calls.
     */
    public final byte[] getBlock(int blockNo) {
    	byte[] block = null;
    	if(blockNo >= 0 && blockNo < this.blocks.size())
    		block = (byte[])this.blocks.get(blockNo);
    	return block;
    }

    public final int getDataSize() {
		return this.dataSize;
	}
    
    /**
     * Null for numbers outside the blocks that were read.
     */
    public final MemoryArea getMemoryArea(int blockNo) {
        MemoryArea area = null;
        if(blockNo >= 0 && blockNo < this.memoryAreas.size())
            area = (MemoryArea)this.memoryAreas.get(blockNo);
        return area;
    }
	
	public final int getBlockSize() {
		return this.blockSize;
	}
	
	/**
	 * Bit 0 of the stored security byte marks a lock, and for manufacturer code 0x07 bit 1 counts
	 * as well. Out-of-range numbers give false.
	 */
	public final boolean isBlockLocked(int blockNo) {
        boolean isLocked = false;
        if(blockNo >= 0 && blockNo < this.blockSecurity.size()) {
            isLocked = ((((Byte)this.blockSecurity.get(blockNo)).byteValue() & 1) == 1);
            if(!isLocked && this.icManufacturerCode == 0x07)
                isLocked = ((((Byte)this.blockSecurity.get(blockNo)).byteValue() & 2) == 2);
        }
        return isLocked;
    }
	
	public final int getBlockCount() {
		return this.blockCount;
	}
	
	/**
	 * Only manufacturer code 0x07 can report true, taken from bit 1 of the security byte.
	 */
	public final boolean isBlockWriteLocked(int blockNo) {
	    boolean isLocked = false;
        if(blockNo >= 0 && blockNo < this.blockSecurity.size()) {
            if(this.icManufacturerCode == 0x07)
                isLocked = ((((Byte)this.blockSecurity.get(blockNo)).byteValue() & 2) == 2);
        }
        return isLocked;
    }
    
    /**
     * Counts blocks actually read and kept, which can differ from getBlockCount, taken from system
     * information.
     */
    public final int getBlockListSize() {
        return this.blocks.size();
    }
    
    public final String getIcManufacturerName() {
		return this.icManufacturerName;
	}

	public final String getIcTypeName() {
		return this.icTypeName;
	}

    public final byte getDsfId() {
        return this.dsfId;
    }

    public final byte getResponseFlags() {
        return this.responseFlags;
    }

    /**
     * Looks up the uppercase hex of the AFI byte: first the exact two-digit key, then the family
     * by the first digit with the second digit as sub-family, else the raw hex. So 0x12 gives
     * "Transport (sub-family 2)" and 0xD3 gives "D3". Empty when no AFI was read.
     */
    public final String getAfiName() {
        String afiName = "";
        if(this.afi != null && this.afi.length > 0) {
            String familyAndSubFamily = HexCodec.toHex(new byte[] { this.afi[0] }).toUpperCase();
            
            afiName = NfcVTagInfo.familyNames.get(familyAndSubFamily);
            
            if(afiName == null) {
                String familyName = NfcVTagInfo.familyNames.get(familyAndSubFamily.substring(0, 1));
                if(familyName != null) {
                    StringBuilder afiNameBuilder = new StringBuilder();
                    afiNameBuilder.append(familyName);
                    afiNameBuilder.append(" (sub-family ").append(familyAndSubFamily.substring(1, 2)).append(")");
                    afiName = afiNameBuilder.toString();
                }
                else {
                    afiName = familyAndSubFamily;
                }
            }
        }
        return afiName;
    }

    public final byte[] getAfi() {
        return this.afi;
    }
    
    public final byte[] getIcReference() {
        return this.icReference;
    }
	
}
