package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;

import at.valtedor.android.nfc.tag.AccessRights;
import at.valtedor.android.nfc.tag.AuthCondition;
import at.valtedor.android.nfc.tag.TagMemory;
import at.valtedor.android.nfc.tag.TagRegion;

import java.util.Arrays;

/**
 * Generic NFC Forum Type 2 Tag
 */
public class GenericType2Tag extends TagMemory {

    protected int typeCode;
    protected String typeName;

    /**
     * Create new GenericType2Tag object, reads contents of tag already
     * 
     * @param tag tag technology object
     */
    public GenericType2Tag(TagConnection tag) {
        int page;
        int sector;
        boolean reading;
        boolean authenticated;
        byte[] data = null;
        this.tagLost = false;
        typeCode = tag.getType();
        try {
            tag.connect();
        } catch (Exception e) {
            tagLost = true;
        }
        if (!tag.isConnected()) {
            tagLost = true;
        }

        page = 0;
        sector = 0;
        reading = true;
        authenticated = false;
        // page counts within the sector. Reading ends at the first unreadable page, the
        // first sector whose check does not return true, or sector 0xff.
        while (reading && (sector < 0xff)) {
            // Sector 0 is never checked here; a new sector is entered only once the current one
            // holds 256 pages.
            if (((page == 0) && (sector != 0)) || (page == 256)) {
                page = 0;
                sector++;

                // check the next sector
                boolean sectorSelected = false;
                try {
                    sectorSelected = tag.selectSector(sector);
                } catch (TagLostException e) {
                    tagLost = true;
                    sectorSelected = false;
                } catch (Exception e) { }

                // stop reading if the sector check failed
                if (!sectorSelected) {
                    // A check that threw also lands here, since sectorSelected stays false.
                    reading = false;
                    continue;
                }
            }

            while (reading && (page < 256)) {
                boolean auth;
                boolean recovered;
                // initial authentication (done only once)
                if (!authenticated) {
                    // Runs once, before the first read. A refused attempt is followed by a
                    // reconnect, and a non-zero sector is then selected again.
                    auth = false;
                    try {
                        auth = tryKeys(tag);
                    } catch (TagLostException e) {
                        tagLost = true;
                        auth = false;
                    } catch (Exception e) { }

                    if (!auth) {
                        try {
                            tag.reconnect();
                        } catch (Exception e) {
                            tagLost = true;
                        }
                    }
                    if (sector != 0) {
                        try {
                            // re-select the current sector
                            tag.selectSector(sector);
                        } catch (TagLostException e) {
                            tagLost = true;
                        } catch (Exception e) { }
                    }
                    authenticated = true;
                }

                data = null;
                try {
                    data = tag.readPage(page);
                } catch (TagLostException e) {
                    tagLost = true;
                    reading = false;
                    continue;
                } catch (Exception e) { }
                if ((data == null) || (data.length < 4)) {
                    // use whatever data we have so far.
                    data = null;
                    recovered = false;
                } else {
                    int i;
                    byte[] data2;
                    // One read may return several pages. Each 4-byte slice becomes its own block,
                    // and copyOfRange zero-pads a short trailing slice. A 16-byte response adds
                    // four blocks and advances page by 4, never past 256.
                    for (i = 0; i < data.length; i += 4) {
                        if (page < 256) {
                            data2 = Arrays.copyOfRange(data, i, i + 4);
                            blocks.add(data2);
                            page++;
                        }
                    }
                    continue;
                }

                // re-authenticate and step back to the last block that can still be read, then stop
                while (!recovered && (page > 0)) {
                    // Each round reconnects, authenticates again and rereads the previous page. On
                    // success page returns to its previous value, otherwise it keeps stepping back
                    // until page is 0 or the tag is lost.
                    try {
                        tag.reconnect();
                    } catch (Exception e) {
                        tagLost = true;
                    }

                    auth = false;
                    try {
                        auth = tryKeys(tag);
                    } catch (TagLostException e) {
                        tagLost = true;
                        auth = false;
                    } catch (Exception e) { }

                    if (!auth) {
                        try {
                            tag.reconnect();
                        } catch (Exception e) {
                            tagLost = true;
                        }
                    }

                    if (sector != 0) {
                        try {
                            // re-select the current sector
                            tag.selectSector(sector);
                        } catch (TagLostException e) {
                            tagLost = true;
                        } catch (Exception e) { }
                    }
                    page--;
                    data = null;
                    try {
                        data = tag.readPage(page);
                    } catch (TagLostException e) {
                        tagLost = true;
                        break;
                    } catch (Exception e) { }

                    if ((data != null) && (data.length >= 4)) {
                        page++;
                        recovered = true;
                    }
                }
                // Reading always ends after a failed read, whether or not the step back succeeded.
                reading = false;
            }
        }

        if (!tag.isConnected()) {
            tagLost = true;
        }
        try {
            tag.close();
        } catch (Exception e) { }

        // This is the number of pages read, counting 256 for each completed sector. A full sector
        // 0 followed by a refused check on sector 1 gives 1 * 256 + 0 = 256, and 15 pages read in
        // sector 0 give 15.
        this.pageCount = sector * 256 + page;

        this.typeName = "Generic NFC Forum Type 2 Tag";
    }

    @Override
    public final int getPageSize() {
        return 4;
    }

    @Override
    public final int getMemorySize() {
        return (this.pageCount * 4);
    }

    @Override
    public final String getTypeName() {
        return typeName;
    }

    /**
     * Tries the authentication keys required for reading this tag.
     * 
     * @param tag TagConnection object
     * @return true if no keys are required
     * @return true if authentication with one of the keys was successful
     * @return false if no successful authentication was possible
     */
    protected boolean tryKeys(TagConnection tag) throws TagLostException {
        // Default for tags that need no key: nothing is sent and success is reported; MyDMoveTag
        // overrides this.
        return true;
    }

    /**
     * Tries the authentication keys required for reading this tag.
     * 
     * @param tag TagConnection object
     * @return true if no keys are required
     * @return true if authentication with one of the keys was successful
     * @return false if no successful authentication was possible
     */
    protected final boolean probeKeys(TagConnection tag) throws TagLostException {
        // Delegates to tryKeys, so a subclass override is the one used.
        return tryKeys(tag);
    }

    @Override
    public TagRegion getArea(int blockNumber) {
        if (blockNumber < 2) {
            // UID
            return TagRegion.eUID;
        } if (blockNumber < 3) {
            // Reserved and Lock bits
            return TagRegion.eReservedAndLock;
        } if (blockNumber < 4) {
            // OTP
            return TagRegion.eOTP;
        } if (blockNumber < 16) {
            // Data
            return TagRegion.eData;
        }
        return TagRegion.eNone;
    }

    @Override
    public AccessRights getAccess(int blockNumber) {
        if (blockNumber < 2) {
            return AccessRights.eReadOnlyFactory;
        } if (blockNumber < 3) {
            // access to lock bytes depends on all configuration bits
            byte[] bdata = getBlock(2);
            if ((bdata == null) || (bdata.length < 4)) {
                // configuration bits are not available
                return AccessRights.eNoAccess;
            }
            // Block 2 is read-only only when all three group bits (0x07) in byte 2 are set.
            if ((bdata[2] & 0x7) == 0x7) {
                return AccessRights.eReadOnlyLocked;
            }
            return AccessRights.eWriteablePartial;
        }
        if (blockNumber < 16) {
            return staticLockAccess(getBlock(2), blockNumber);
        }
        else if (getBlock(blockNumber) == null) {
            // Beyond block 15 only presence is known; a block that was not read has no access.
            return AccessRights.eNoAccess;
        }
        return AccessRights.eUnknown;
    }

    /**
     * Access of pages 3 to 15 from the static lock bytes (bytes 2 and 3 of page 2), eUnknown when
     * they are not available.
     */
    static AccessRights staticLockAccess(byte[] bdata, int blockNumber) {
        boolean blockLocked;
        boolean groupLocked;
        if ((bdata == null) || (bdata.length < 4)) {
            // configuration bits are not available
            return AccessRights.eUnknown;
        }

        // Byte 2 bits 3 to 7 cover blocks 3 to 7, and byte 3 bits 0 to 7 cover blocks 8 to 15,
        // so block 12 uses byte 3 mask 0x10.
        if (blockNumber < 8) {
            blockLocked = ((bdata[2] & (1 << (blockNumber))) != 0);
        } else {
            blockLocked = ((bdata[3] & (1 << (blockNumber - 8))) != 0);
        }
        // Group bits in byte 2: 0x1 applies to block 3, 0x2 to blocks 4 to 9, 0x4 to blocks 10
        // to 15.
        if (blockNumber == 3) {
            groupLocked = ((bdata[2] & 0x1) != 0);
        } else if (blockNumber < 10) {
            groupLocked = ((bdata[2] & 0x2) != 0);
        } else {
            groupLocked = ((bdata[2] & 0x4) != 0);
        }
        // A set per-block bit takes precedence over the group bit.
        if (blockLocked) {
            return AccessRights.eReadOnlyLocked;
        }
        if (groupLocked) {
            return AccessRights.eWriteableLocked;
        }
        return AccessRights.eWriteableUnlocked;
    }

    @Override
    public AuthCondition getAuth(int blockNumber) {
        return AuthCondition.eNotApplicable;
    }
}
