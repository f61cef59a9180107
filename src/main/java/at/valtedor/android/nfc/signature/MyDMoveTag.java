/*
 * Reads a my-d move tag through the generic Type 2 page reader, then reclassifies it and fills in
 * its layout. The superclass constructor calls the overridden tryKeys inside its page loop, so
 * authentication happens before this constructor's own body runs. The body uses the configuration
 * byte in block 2 to tell the lean variant from the full one. For the full variant it extends
 * memory to 38 pages plus password and retry-counter slots, and lists the counters. getArea,
 * getAccess and getAuth decode each block's region, lock state and password rule from blocks 2 and
 * 36.
 */
package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.tag.AccessRights;
import at.valtedor.android.nfc.tag.AuthCondition;
import at.valtedor.android.nfc.tag.TagRegion;

import java.util.ArrayList;

/**
 * my-d(TM) move tag class with parser routine
 */
public final class MyDMoveTag extends GenericType2Tag {
    /**
     * The only key tryKeys tries; after a successful authentication it is kept in foundKey and
     * shown in the password slot.
     */
    public static final byte[] defaultKey = { 0x0, 0x0, 0x0, 0x0 };
    /**
     * Set by tryKeys while super(tag) is running. It has no initializer, so field initialization
     * after the superclass constructor does not reset the value.
     */
    private byte[] foundKey;

    /**
     * Create new MyDMoveTag object, reads contents of tag already
     * 
     * @param tag tag technology object
     */
    public MyDMoveTag(TagConnection tag) {

        super(tag);

        // get OTP area for configuration
        // always block 2 on MyDMove tags
        byte[] data = getBlock(2);

        // Full variant by default. The lean variant is chosen only when reading stopped after
        // exactly 15 pages and bits 1 and 2 of configuration byte 1 are both clear.
        typeCode = 0xFF0530;
        if ((data != null) && (data.length >= 4) && (pageCount == 15) && ((data[1] & 0x06) == 0)) {
            typeCode = 0xFF0531;
            typeName = "my-d(TM) move lean (SLE 66R01L)";
        }

        if (typeCode == 0xFF0530) {
            typeName = "my-d(TM) move (SLE 66R01P)";

            // now we have 38 blocks in total
            pageCount = 38;
            // Pads blocks with nulls up to index 39, so that set(pageCount) and set(pageCount+1)
            // can address the password slot (38) and the retry-counter slot (39) that getArea
            // names.
            while (blocks.size() < (pageCount+2)) {
                blocks.add(null);
            }

            if ((data != null) && (data.length >= 4)) {

                // sectionCount becomes 2 only when the retry counter bits are set, which is when
                // the second slot at pageCount+1 is also cleared.
                sectionCount = 1;
                try { blocks.set(pageCount, null); } catch (Exception e) { }

                // Bits 4 to 6 hold the initial retry counter. The value is stored masked but not
                // shifted, so a configuration byte of 0x35 records 0x30, which is 48.
                if ((data[1] & 0x70) != 0) {
                    sectionCount++;
                    try { blocks.set(pageCount+1, null); } catch (Exception e) { }
                    strings.add(NFCTagInfoApplication.getStringById(R.string.Initial_password_retry_counter));
                    numbers.add(data[1] & 0x70);
                }

                // Bit 7 turns blocks 34 and 35 into counters instead of extended data, as getArea
                // also checks.
                if ((data[1] & 0x80) != 0) {
                    int counter;
                    // counters enabled
                    data = getBlock(34);
                    // Counters are invertedly doubly redundant
                    if ((data != null) && (data.length >= 4)) {
                        // Since & binds tighter than ^, this compares the masked bytes 0 and 1,
                        // and it accepts the counter only when byte 1 is the bitwise inverse of
                        // byte 0. For example, bytes 0x12, 0xED, 0x01 pass, because 0x12 ^ 0xED =
                        // 0xFF, and give the counter 0x0112, which is 274.
                        if ((data[0] & 0xFF ^ data[1] & 0xFF) == 0xFF) {
                            counter = 0;
                            counter |= ((data[0] & 0xff) << 0);
                            counter |= ((data[2] & 0xff) << 8);
                            strings.add(NFCTagInfoApplication.getStringById(R.string.Counter)+ " 0");
                            numbers.add(counter);
                        }
                    }
                    data = getBlock(35);
                    if ((data != null) && (data.length >= 4)) {
                        if ((data[0] & 0xFF ^ data[1] & 0xFF) == 0xFF) {
                            counter = 0;
                            counter |= ((data[0] & 0xff) << 0);
                            counter |= ((data[2] & 0xff) << 8);
                            strings.add(NFCTagInfoApplication.getStringById(R.string.Counter)+ " 1");
                            numbers.add(counter);
                        }
                    }
                }
            }
            // Places the key that authenticated into the password slot at index 38. Without a
            // match the slot stays null.
            if (foundKey != null) {
                try { blocks.set(pageCount, foundKey); } catch (Exception e) { }
            }
        }
    }

    @Override
    protected final boolean tryKeys(TagConnection tag) {
        // Returns true only after a key is accepted. Otherwise it returns false, including when
        // block 2 has not been read yet, which is the case before page 0 during the superclass's
        // first authentication.
        ArrayList<byte[]> keys;
        foundKey = null;

        // get OTP area for configuration
        byte[] data = null;
        try {
            data = blocks.get(2);
        } catch (Exception e) { }
        // Keys are tried only when the retry counter bits 4 to 6 of configuration byte 1 are all
        // zero.
        if ((data != null) && (data.length >= 4) && ((data[1] & 0x70) == 0)) {

            // prepare list of keys
            keys = new ArrayList<byte[]>();
            // only the default password is tried
            keys.add(defaultKey);

            for (byte[] key : keys) {
                if ((key == null) || (key.length < 4))
                    continue;

                try {
                    if ((key == null) || (key.length < 4))
                        throw new IllegalArgumentException("illegal parameter key");
                    // The command byte 0xB2 is followed by the four key bytes.
                    byte [] command = new byte[] {
                        (byte)0xB2,
                        0x00, 0x00, 0x00,  0x00
                    };

                    // Copy the 4 data bytes into the command
                    System.arraycopy(key, 0, command, 1, 4);

                    byte[] response = tag.transceive(command);
                    if (response == null)
                        throw new TagLostException();

                    boolean authOK = false;
                    // Success means the response is longer or shorter than one byte, or its single
                    // byte has bit 1 or bit 3 set. For example, a lone 0x0A succeeds and a lone
                    // 0x00 fails.
                    if ((response.length != 1) || ((response[0] & 0x0A) != 0)) {
                        authOK = true;
                    }

                    if (authOK) {
                        foundKey = key;
                        return true;
                    }
                } catch (TagLostException e) {
                    tagLost = true;
                } catch (Exception e) { }

                // reconnect after each failed attempt
                try {
                    // A reconnect that works clears tagLost again, so a failed attempt does not
                    // leave the tag marked as lost.
                    tag.reconnect();
                    tagLost = false;
                } catch (Exception e) {
                    tagLost = true;
                }
            }
        }
        return false;
    }

    @Override
    public final TagRegion getArea(int blockNumber) {
        if (blockNumber < 2) {
            // UID
            return TagRegion.eUID;
        } if (blockNumber < 3) {
            // Configuration byte and Lock bit
            return TagRegion.eConfigAndLock;
        } if (blockNumber < 4) {
            // OTP
            return TagRegion.eOTP;
        } if (blockNumber < 16) {
            // Data
            return TagRegion.eData;
        } if (blockNumber < 34) {
            // Continued Data
            return TagRegion.eExtendedData;
        } if (blockNumber < 36) {
            // Counters
            // get OTP area for configuration
            // always block 2 on MyDMove tags
            byte[] data = getBlock(2);
            // Without configuration it cannot be told whether blocks 34 and 35 are counters.
            if ((data == null) || (data.length < 4)) {
                return TagRegion.eExtendedDataOrCounter;
            }
            if ((data[1] & 0x80) == 0) {
                return TagRegion.eExtendedData;
            }
            return TagRegion.eCounter;
        } if (blockNumber < 37) {
            // Lock bits
            return TagRegion.eLock;
        } if (blockNumber < 38) {
            // Manufacturer
            return TagRegion.eManufacturer;
        } if (blockNumber < 39) {
            // Write Password
            return TagRegion.ePassword;
        } if (blockNumber < 40) {
            // Password Retry Counter
            return TagRegion.ePasswordRetryCounter;
        }
        return TagRegion.eNone;
    }

    @Override
    public final AccessRights getAccess(int blockNumber) {
        if (blockNumber < 2) {
            return AccessRights.eReadOnlyFactory;
        }
        if (blockNumber < 3) {
            // access to lock bytes depends on all configuration bits
            byte[] bdata = getBlock(2);
            if ((bdata == null) || (bdata.length < 4)) {
                // configuration bits are not available
                return AccessRights.eNoAccess;
            }
            // Block 2 counts as fully locked only when lock bits 0 to 2 of byte 2 and bit 0 of
            // configuration byte 1 are all set.
            if (((bdata[2] & 0x7) == 0x7) && ((bdata[1] & 0x1) == 0x1)) {
                return AccessRights.eReadOnlyLocked;
            }
            return AccessRights.eWriteablePartial;
        }
        else if (blockNumber < 16) {
            return staticLockAccess(getBlock(2), blockNumber);
        } if (blockNumber < 36) {
            // Blocks 16 to 35 take their lock state from block 36 rather than from block 2.
            byte[] bdata = getBlock(36);
            if ((bdata == null) || (bdata.length < 4)) {
                // configuration bits are not available
                return AccessRights.eUnknown;
            }
            int blockLockBits;
            int extendedBlock;
            int blockBit;
            boolean groupLocked;
            boolean blockLocked;
            blockLockBits = 0;
            // Bytes 0 to 2 form a 24-bit mask with one bit per block, from bit 0 for block 16 to
            // bit 19 for block 35. For block 27, extendedBlock is 11, so blockBit is 0x800 (bit 3
            // of byte 1) and the group bit is bit 2.
            blockLockBits |= ((bdata[0] & 0xff) << 0);
            blockLockBits |= ((bdata[1] & 0xff) << 8);
            blockLockBits |= ((bdata[2] & 0xff) << 16);
            extendedBlock = blockNumber - 16;
            // Byte 3 has one bit per group of five blocks: extendedBlock/5 is 0 for blocks 16 to 20
            // and 3 for blocks 31 to 35.
            groupLocked = ((bdata[3] & (1 << (extendedBlock/5))) != 0);
            blockBit = (1 << extendedBlock);
            blockLocked = ((blockLockBits & blockBit) != 0);
            if (blockLocked) {
                return AccessRights.eReadOnlyLocked;
            }
            if (groupLocked) {
                return AccessRights.eWriteableLocked;
            }
            return AccessRights.eWriteableUnlocked;
        } else if (blockNumber < 37) {
            byte[] bdata = getBlock(36);
            if ((bdata == null) || (bdata.length < 4)) {
                // configuration bits are not available
                return AccessRights.eNoAccess;
            }
            // Block 36 counts as read-only only when all four low bits of its byte 3 are set.
            if ((bdata[3] & 0xf) == 0xf) {
                return AccessRights.eReadOnlyLocked;
            }
            return AccessRights.eWriteablePartial;
        } else if (blockNumber < 38) {
            return AccessRights.eReadOnlyFactory; // Manufacturer
        } else if (blockNumber < 39) {
            // Password Write-Only
            return AccessRights.eWriteOnlyLocked;
        } else if (blockNumber < 40) {
            // Password Retry Counter
            return AccessRights.eNoAccess;
        }
        return AccessRights.eUnknown;
    }

    @Override
    public final AuthCondition getAuth(int blockNumber) {
        if (blockNumber < 16) {
            return AuthCondition.eNotApplicable;
        }
        // Access is computed before the configuration check, so that it can select the case in the
        // switches below.
        byte[] bdata = getBlock(2);
        AccessRights access = getAccess(blockNumber);
        if ((bdata == null) || (bdata.length < 4)) {
            // configuration bits are not available
            return AuthCondition.eUnknown;
        }
        // Bit 1 (C) requires authentication for reads as well and takes precedence over bit 0 (B),
        // which requires it only for writes. When neither bit is set, no authentication is needed.
        boolean C = ((bdata[1] & 0x2) == 0x2);
        boolean B = ((bdata[1] & 0x1) == 0x1);

        if (blockNumber < 39) {
            if (C) {
                switch(access) {
                case eReadOnlyLocked:
                case eReadOnlyFactory:
                    return AuthCondition.eAuthRead;
                case eWriteOnlyLocked:
                    return AuthCondition.eAuthWrite;
                case eNoAccessLocked:
                    return AuthCondition.eNotApplicable;
                default:
                    return AuthCondition.eAuthReadWrite;
                }
            } else if (B) {
                switch(access) {
                case eReadOnlyLocked:
                case eReadOnlyFactory:
                    return AuthCondition.eNotApplicable;
                case eWriteOnlyLocked:
                    return AuthCondition.eAuthWrite;
                case eNoAccessLocked:
                    return AuthCondition.eNotApplicable;
                default:
                    return AuthCondition.eAuthWrite;
                }
            } else {
                return AuthCondition.eAuthNone;
            }
        }
        // Blocks from 39 up, including the retry counter slot, have no password condition.
        return AuthCondition.eNotApplicable;
    }
}
