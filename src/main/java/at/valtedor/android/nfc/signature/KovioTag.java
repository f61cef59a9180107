package at.valtedor.android.nfc.signature;

import at.valtedor.android.nfc.tag.AccessRights;
import at.valtedor.android.nfc.tag.TagRegion;

/**
 * Class for handling Kovio type RFID tags.
 * 
 */
final public class KovioTag extends GenericType2Tag {
    /**
     * Creates a new tag for the supplied connection.
     * @param connection tag communication object
     */
    public KovioTag(TagConnection connection) {
        super(connection);

        // The page count comes from the superclass read. Only 64 gives the 2 Kbit type code, which
        // getArea and getAccess test for pages 16 and up.
        switch(this.pageCount) {
        case 64:
            this.typeCode = 0x00FF3701;
            this.typeName = "Kovio 2Kbit RFID Tag";
            break;
        default:
            this.typeCode = 0x00FF37FF;
            this.typeName = "Kovio RFID Tag";
            break;
        }
    }

    /**
     * Gets the area type at the given block index.
     * @param blockNumber Index of the block to get area type for.
     * @return {@link TagRegion} of the block at the given index.
     */
    @Override
    public final TagRegion getArea(int blockNumber) {
    	// Pages 0 to 15 are fixed. On the 2 Kbit tag, 16 to 61 hold data, 62 is lock, 63 is
    	// reserved and lock, and 64 and up are none. Other variants defer to the superclass.
    	return blockNumber < 2 ? TagRegion.eUID : blockNumber < 3 ? TagRegion.eReservedAndLock : blockNumber < 4 ? TagRegion.eCC : blockNumber < 16 ? TagRegion.eData :
            this.typeCode == 0x00FF3701 ? blockNumber < 62 ? TagRegion.eData : blockNumber < 63 ? TagRegion.eLock : blockNumber < 64 ? TagRegion.eReservedAndLock : TagRegion.eNone :
            super.getArea(blockNumber);
    }

    /**
     * Gets the access rights for the block at the given index.
     * @param blockNumber Index of the block to get access rights for.
     * @return {@link AccessRights} of the block at the given index.
     */
    @Override
    public final AccessRights getAccess(int blockNumber) {
        byte[] pageData;
        byte[] lockPage62;
        byte[] lockPage;

    	AccessRights result;
        // UID area
        if(blockNumber < 2)
        	result = AccessRights.eReadOnlyFactory;
        // lock bytes
        else if(blockNumber < 3) {
        	pageData = this.getBlock(2);
        	if(pageData == null || pageData.length < 4) {
        		result = AccessRights.eNoAccess;
        	}
        	else if((pageData[2] & (byte)0x07) == (byte)0x07)
        		result = AccessRights.eReadOnlyLocked;
        	else {
        		result = AccessRights.eWriteablePartial;
        	}
        }
        // user data area
        else if(blockNumber < 16) {
            // read block
            pageData = this.getBlock(blockNumber);
            // get lock pages
            lockPage = this.getBlock(2);
            // no block
            if(pageData == null || pageData.length < 4)
            	result = AccessRights.eNoAccess;
            // no readable data on the tag
            else if(pageData[0] == -1 && pageData[1] == -1 && pageData[2] == -1 && pageData[3] == -1)
            	result = AccessRights.eReadOnlyLocked;
            // check the lock bits
            // we can get the lock pages
            else if(lockPage != null && lockPage.length >= 4) {
                boolean rdlocked;
                boolean wrlocked;
                byte lockByte0 = lockPage[2];
                byte lockByte1 = lockPage[3];
                // The read lock for page n is bit n of byte 2 below 8, otherwise bit n-8 of byte
                // 3. For example, page 11 uses bit 3 of byte 3.
                if(blockNumber < 8) {
                    rdlocked = (lockByte0 & (1 << (blockNumber))) != 0;
                }
                else {
                    rdlocked = (lockByte1 & (1 << (blockNumber-8))) != 0;
                }
                // Write lock bits of byte 2: bit 0 covers page 3, bit 1 covers pages 4 to 9, and
                // bit 2 covers pages 10 to 15.
                if(blockNumber == 3) {
                    wrlocked = (lockByte0 & 0x01) != 0;
                }
                else if(blockNumber < 10) {
                    wrlocked = (lockByte0 & 0x02) != 0;
                }
                else {
                    wrlocked = (lockByte0 & 0x04) != 0;
                }
                // A read lock wins. Otherwise an all-zero page counts as empty and writeable, and
                // any data makes it partially writeable.
                result = rdlocked 
            		? AccessRights.eReadOnlyLocked 
            		: pageData[0] == 0 && pageData[1] == 0 && pageData[2] == 0 && pageData[3] == 0 
	                	? wrlocked ? AccessRights.eWriteableLocked : AccessRights.eWriteableUnlocked
	                 	: wrlocked ? AccessRights.eWriteablePartialLocked : AccessRights.eWriteablePartialUnlocked;
            }
            else {
            	result = AccessRights.eUnknown;
            }
        }
        // 2 Kbit tag
        else if(this.typeCode == 0x00FF3701) {
            // user data area of large tag
            if(blockNumber < 62) {
                // read block
                pageData = this.getBlock(blockNumber);
                // get lock pages
                lockPage62 = this.getBlock(62);
                lockPage = this.getBlock(63);
                // no block
                if(pageData == null || pageData.length < 4)
                	result = AccessRights.eNoAccess;
                // no readable data on the tag
                else if(pageData[0] == -1 && pageData[1] == -1 && pageData[2] == -1 && pageData[3] == -1)
                	result = AccessRights.eReadOnlyLocked;
                // lock page 62 is not available
                else if(blockNumber < 48 && (lockPage62 == null || lockPage62.length < 4))
                	result = AccessRights.eUnknown;
                // check the lock bits
                // we can get the lock pages
                else if(lockPage != null && lockPage.length >= 4) {
                    // define basis for calculation
                    byte[] locks;
                    // The eight lock bytes are indexed by page / 8. Bytes 0 and 1 stay zero
                    // because pages below 16 never reach here. For example, page 50 gives index 6,
                    // bit 2, which is page 63 byte 0.
                    if(blockNumber < 48) {
                        locks = new byte[] { 0, 0, lockPage62[0], lockPage62[1], lockPage62[2], lockPage62[3], lockPage[0], lockPage[1] };
                    } else {
                        locks = new byte[] { 0, 0, 0, 0, 0, 0, lockPage[0], lockPage[1] };
                    }

                    int bitNum = blockNumber % 8;
                    int byteNum = blockNumber / 8;
                    boolean rdlocked = (locks[byteNum] & (1 << (bitNum))) != 0;
                    boolean wrlocked;
                    // Bit 6 of the last lock byte write-locks pages 16 to 47, and bit 7
                    // write-locks pages 48 to 61.
                    if(byteNum < 6) {
                        wrlocked = (locks[7] & 0x40) != 0;
                    }
                    else {
                        wrlocked = (locks[7] & 0x80) != 0;
                    }
                    result = rdlocked 
                		? AccessRights.eReadOnlyLocked 
                		: pageData[0] == 0 && pageData[1] == 0 && pageData[2] == 0 && pageData[3] == 0 
                        	? wrlocked ? AccessRights.eWriteableLocked : AccessRights.eWriteableUnlocked
                         	: wrlocked ? AccessRights.eWriteablePartialLocked : AccessRights.eWriteablePartialUnlocked;
                }
                else {
                	result = AccessRights.eUnknown;
                }
            } 
            // lock and reserved area
            else if(blockNumber < 64) {
                // read block
                pageData = this.getBlock(blockNumber);
                // get lock pages
                lockPage = this.getBlock(63);
                // no block
                if(pageData == null || pageData.length < 4)
                	result = AccessRights.eNoAccess;
                // no readable data on the tag
                else if(pageData[0] == -1 && pageData[1] == -1 && pageData[2] == -1 && pageData[3] == -1)
                	result = AccessRights.eReadOnlyLocked;
                // we can get the lock pages
                else if(lockPage != null && lockPage.length >= 4) {
                	// Page 62 reads bit 6 and page 63 reads bit 7 of page 63 byte 1. For page 63
                	// the read-lock bit is the same bit as the write lock.
                	int bitNum = blockNumber % 8;
                    boolean rdlocked = (lockPage[1] & (1 << (bitNum))) != 0;
                    boolean wrlocked = (lockPage[1] & 0x80) != 0;
                	result = rdlocked 
                			? AccessRights.eReadOnlyLocked 
                			: pageData[0] == 0 && pageData[1] == 0 && pageData[2] == 0 && pageData[3] == 0 
	                    		? wrlocked ? AccessRights.eWriteableLocked : AccessRights.eWriteableUnlocked
                                : wrlocked ? AccessRights.eWriteablePartialLocked : AccessRights.eWriteablePartialUnlocked;
                }
                else {
                	result = AccessRights.eUnknown;
                }
            }
            else {
            	result = AccessRights.eUnknown;
            }
        }
        else {
        	// Pages 16 and above of non-2 Kbit variants follow the generic Type 2 rules.
        	result = super.getAccess(blockNumber);
        }
        return result;
    }
}
