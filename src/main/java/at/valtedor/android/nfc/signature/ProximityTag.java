package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;

import at.valtedor.android.nfc.tag.AccessRights;
import at.valtedor.android.nfc.tag.AuthCondition;
import at.valtedor.android.nfc.tag.TagMemory;
import at.valtedor.android.nfc.tag.TagRegion;

import java.util.Arrays;

/**
 * Provides support for my-d type tags.
 *
 */
public final class ProximityTag extends TagMemory{
	/** Type code of the tag */
	protected int typeCode;
	/** Name of the tag */
	protected String name;
	/** Address of the first non-user block */
	protected int userDataEnd;

	/** Block List of the memory page contents */
	protected TagMemory memory;
	
	/**
	 * Creates a new tag for the supplied connection.
	 *
	 * @param connection tag communication object
	 */
	public ProximityTag(TagConnection connection) {
		// Every failure while building below sets tagLost to true, and the final check on the
		// generic reader can only set it too.
		super();
		
		// read pages
		PageReader reader = new PageReader(connection);

		this.tagLost = false;

		// default values
		this.typeCode = reader.getType();
		
		// connect and initialize tag
		try {
			reader.connect();
		}catch(Exception e) {
			this.tagLost = true; 
		}
		if(!reader.isConnected())
			this.tagLost = true; 
		// Pages 0 to 2 are always attempted first, since page 2 holds the byte that sets the size.
		// A short, empty or failed reply still adds a null entry.
		for(int i = 0; i < 3; i++) {
			try {
				byte[] block = reader.readPage(i);
				if(block != null && block.length >= 8) {
					this.blocks.add(Arrays.copyOf(block, 8));
				}else {
					this.blocks.add(null);
				}
			}catch(TagLostException e) {
				this.tagLost = true; 
				this.blocks.add(null);
			}catch(Exception e) {
				this.blocks.add(null);
			}
		}
		this.userDataEnd = 3;
		this.pageCount = 3;

		byte[] nfcId = reader.getUid();
		if(nfcId != null && nfcId.length >= 7) {
			// Only the high nibble of UID byte 1 picks the variant. Other values keep the reader's
			// type code and leave the name unset.
			switch(nfcId[1] & 0xF0) {
			case 0x10:
				this.typeCode = 0x00FF0510;
				this.name = "my-d(TM) proximity 2";
				break;
			case 0x20:
				this.typeCode = 0x00FF0520;
				this.name = "my-d(TM) NFC";
				break;
			}
		}

		byte[] blockData = this.getBlock(2);
		if(blockData != null && blockData.length >= 8) {
			// The low three bits give a power of two. For example, 0b101 gives 32, label "32" and
			// page count 512. Values below 10 are zero-padded, so 4 becomes "04".
			int lbl = 1 << (blockData[0] & 7);
			String iclabel = "";
			if(lbl < 10)
				iclabel = "0"+Integer.toString(lbl);
			else
				iclabel = Integer.toString(lbl);
			String sizeName = "";
			// Only 4, 16, 32, 64 and 128 change the page count. A size of 1, 2 or 8 leaves it at 3.
			switch(lbl) {
				case 4:
					this.pageCount = 78;
					break;
				case 16:
					this.pageCount = 256;
					break;
				case 32:
					this.pageCount = 512;
					break;
				case 64:
					this.pageCount = 1024;
					break;
				case 128:
					this.pageCount = 2048;
					break;
			}

			// The top two bits choose the IC family suffix. Both 0x00 and 0x40 mean the enhanced
			// variant.
			switch(blockData[0] & 0xC0) {
			case 0x00:
			case 0x40:
				this.typeCode = 0x00FF0511;
				this.name = "my-d(TM) proximity enhanced";
				sizeName = " (SLE 55R"+iclabel+"E)";
				break;
			case 0x80:
				sizeName = " (SLE 66R"+iclabel+"S)";
				break;
			case 0xC0:
				sizeName = " (SLE 66R"+iclabel+"P)";
				break;
			default:
				break;
			}

			this.name += sizeName;
		}
		this.userDataEnd = this.pageCount;

		if(this.typeCode == 0x00FF0520) {
			byte[] configData = this.getBlock(1);
			if(configData != null && configData.length >= 8 && blockData != null) {
				// evaluated on the contents of block 2
				if((blockData[0] & 0xF0) != 0xA0) {
					switch(blockData[0] & 0x0F) {
					case 0x00:
						break;
					case 0x02:
						this.userDataEnd = 128;
						break;
					case 0x04:
						this.userDataEnd = 256;
						break;
					default:
					}
				}
			}
		}

		// Once tagLost is set, each page left unread still gets a null entry.
		for(int i = 3; i < this.pageCount; i++) {
			if(!this.tagLost) {
				try {
					// can optimize this reading all blocks at once
					byte[] block = reader.readPage(i);
					if(block != null && block.length >= 8) {
						this.blocks.add(Arrays.copyOf(block, 8));
					}else {
						this.blocks.add(null);
					}
				}catch(TagLostException e) {
					this.tagLost = true; 
					this.blocks.add(null);
				}catch(Exception e) {
					this.blocks.add(null);
				}
			}
			else
				this.blocks.add(null);
		}

		if(!reader.isConnected())
			this.tagLost = true; 

		try {
			reader.close();
		}catch(Exception e) {
		}

		this.memory = new GenericType2Tag(connection);
		// Not narrowed above, so the end moves back by the generic memory size / 8. For example,
		// page count 256 with memory size 16 gives 254.
		if(this.userDataEnd == this.pageCount)
			this.userDataEnd = this.pageCount - this.memory.getMemorySize() / 8;
		if(this.memory.isTagLost())
			this.tagLost = true;
	}


    /**
     * Gets the size in bytes of the memory managed by this tag.
     * @return The size in bytes of the memory managed by this tag.
     */
    @Override
    public final int getMemorySize() {
        return this.pageCount * 8;
    }

    /**
     * Gets the type name of the tag without any vendor specific prefix.
     * @return String representing the technology name.
     */
    @Override
    public final String getTypeName() {
        return this.name;
    }

    /**
     * Gets the size in bytes of one block of the tag.
     * @return The size in bytes of one block.
     */
    @Override
    public final int getPageSize() {
        return 8;
    }

    /**
     * Gets the area type at the given block index.
     * @param blockNumber Index of the block to get the area type for.
     * @return {@link TagRegion} of the block at the given index.
     */
    @Override
    public final TagRegion getArea(int blockNumber) {
        // Index 0 and below is the UID, 1 to 2 is manufacturer data, up to userDataEnd is user
        // data, and the rest is NFC data.
        return blockNumber <= 0 ? TagRegion.eServiceUID : blockNumber < 3 ? TagRegion.eServiceManufacturer : blockNumber < this.userDataEnd ? TagRegion.eUserData : TagRegion.eNFCData;
    }

    /**
     * Gets the access rights for the block at the given index.
     * @param blockNumber Index of the block to get access rights for.
     * @return {@link AccessRights} of the block at the given index.
     */
    @Override
    public final AccessRights getAccess(int blockNumber) {
    	AccessRights access = AccessRights.eNoAccess;
        byte[] contents = this.getBlock(blockNumber);

        // areas not covered
        if(contents == null) {
        	// default
        }
        // service area
        else if(blockNumber < 3) {
            access = AccessRights.eReadOnlyFactory;
        }
        // user data area
        else if(blockNumber < this.userDataEnd) {
            access = AccessRights.eUnknown;
        }
        // NFC data area
        else {
            // Each NFC-area block maps to twice its distance from userDataEnd. For example,
            // userDataEnd 252 and index 254 give memory block 4.
            int memoryIndex = (blockNumber - this.userDataEnd) * 2;
            contents = this.memory.getBlock(memoryIndex);

            if(contents==null)
                access = AccessRights.eReadRestrictedWrite;
            else {
                access = AccessRights.eUnknown;
            }
        }
        return access;
    }

    /**
     * Gets the authentication condition for a certain page.
     * @param blockNumber Physical page number to get authentication settings for.
     * @return {@link AuthCondition} of the page at the given index.
     */
	@Override
	public final AuthCondition getAuth(int blockNumber) {
	    return AuthCondition.eUnknown;
	}
}
