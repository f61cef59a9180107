/*
 * Reads a MIFARE Classic application directory from one or two Sector objects and exposes its
 * entries and status flags. The constructor does all the work. It decodes the first trailer's user
 * byte into layout, public and usable flags, and decides whether a second sector is read. It then
 * walks each sector's two-byte entries while feeding a CRC-8, and groups sectors that name the
 * same id into DirectoryEntry objects. The getters only return what the constructor computed, so
 * an instance does not change after construction.
 */
package at.valtedor.android.appid;

import android.nfc.tech.MifareClassic;

import at.valtedor.common.HexCodec;
import at.valtedor.crc.Crc;
import at.valtedor.crc.Crc8Msb;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Parses the directory held in the first sector and, when the layout allows, the second. Entries
 * are keyed by hex in a LinkedHashMap, so getEntries keeps the order of first appearance.
 */
public final class ApplicationDirectory {
    /**
     * Keyed by the uppercase hex of the byte-swapped id. There is one DirectoryEntry per distinct
     * id, however many sectors name it.
     */
    private LinkedHashMap entriesByHex = new LinkedHashMap();
    /**
     * The first two bytes of each sector's directory block. Byte 1 is fed first into the CRC and
     * also gives the entry index; byte 0 is fed last.
     */
    private byte sector1Byte0 = 0;
    private byte sector1Byte1 = 0;
    private byte sector2Byte0 = 0;
    private byte sector2Byte1 = 0;
    /**
     * usable starts from bit 7 of the user byte and is widened at the end of the constructor.
     * valid also needs every directory block loaded and both CRC results to be 0.
     */
    private boolean usable = false;
    private boolean valid = false;
    private boolean checksumsOk = false;
    private boolean sector1Ok = false;
    private boolean sector2Ok = false;
    /**
     * True only when key A of each trailer that has one equals
     * MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY.
     */
    private boolean usesDefaultKey = false;
    private int layout = 0;
    private boolean publicDirectory = false;

    public ApplicationDirectory(Sector firstSector, Sector secondSector) {
        int firstCrc;
        int secondCrc;
        // Without a valid first-sector trailer nothing is parsed: every flag stays false and
        // getEntries is empty.
        if (firstSector == null || !firstSector.hasTrailer() || !firstSector.getTrailer().isValid()) {
            this.usable = false;
            return;
        }
        // Low two bits give the layout, bit 6 the public flag and bit 7 the starting usable flag.
        // For example, 0xC1 gives layout 1, public and usable.
        byte userByte = firstSector.getTrailer().getUserByte();
        this.layout = userByte & 3;
        this.publicDirectory = (userByte & 64) != 0;
        this.usable = (userByte & 128) != 0;
        // Two sectors is the default; the switch can only lower it to one.
        int sectorCount = 2;
        // Layout 1 reads one sector. Layout 2 needs a valid second trailer, otherwise it reads one
        // sector and is unusable. Any other layout still reads a second sector if present but
        // starts unusable.
        switch (this.layout) {
            case 1:
                sectorCount = 1;
                break;
            case 2:
                // When the second trailer is valid, usable keeps its user-byte value and both
                // sectors are read.
                if (secondSector == null || !secondSector.hasTrailer() || !secondSector.getTrailer().isValid()) {
                    sectorCount = 1;
                    this.usable = false;
                    break;
                }
                break;
            default:
                if (secondSector == null || !secondSector.hasTrailer() || !secondSector.getTrailer().isValid()) {
                    sectorCount = 1;
                }
                this.usable = false;
                break;
        }
        // valid starts from usable and is only ever cleared after this point.
        this.valid = this.usable;
        // Blocks 1 and 2 of the first sector hold its directory; block 0 is not used here.
        Block block = firstSector.getBlock(1);
        Block block2 = firstSector.getBlock(2);
        // Unread directory blocks are not verified: a non-zero CRC value clears checksumsOk and the
        // flag of each sector that is not verified.
        if (!block.isLoaded() || !block2.isLoaded()) {
            this.valid = false;
            // -1 can never equal 0, so this sector counts as unverified. secondCrc is 0 when only
            // one sector is expected, so sector2Ok still ends true.
            firstCrc = -1;
            secondCrc = (sectorCount == 2) ? -1 : 0;
        } else {
            // The key is compared only when the blocks were loaded; otherwise usesDefaultKey stays
            // false.
            if (firstSector.getTrailer() != null && firstSector.getTrailer().getKeyA() != null) {
                this.usesDefaultKey = Arrays.equals(MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY, firstSector.getTrailer().getKeyA());
            }
            // Bytes 2–15 of block 1 plus all of block 2 make 14 + 16 = 30 bytes, that is 15
            // two-byte entries for sectors 1 to 15.
            byte[] directory = new byte[30];
            this.sector1Byte0 = block.getData()[0];
            this.sector1Byte1 = block.getData()[1];
            System.arraycopy(block.getData(), 2, directory, 0, 14);
            System.arraycopy(block2.getData(), 0, directory, 14, 16);
            // Byte 1 goes in first, then the entries, and byte 0 is fed last by updateAndFinish. A
            // result of 0 is taken as a match.
            Crc crc = new Crc8Msb();
            crc.reset();
            crc.update(this.sector1Byte1);
            int sectorNumber = 1;
            int offset = 0;
            // Two bytes per sector, stored with the low byte first
            while (offset < directory.length) {
                // Each entry is fed to the CRC in stored byte order, before it is swapped for the
                // map key.
                crc.update(directory, offset, 2);
                // Swapped so the hex reads high byte first. For example, stored bytes 01 03 give
                // "0301".
                byte[] appId = {directory[offset + 1], directory[offset]};
                // Uppercase keeps the key in the same form as the hex that DirectoryEntry stores.
                String hex = HexCodec.toHex(appId).toUpperCase();
                DirectoryEntry entry = (DirectoryEntry) this.entriesByHex.get(hex);
                if (entry == null) {
                    // The index is the low six bits of byte 1. An entry first seen here keeps this
                    // index even if it reappears in the second sector.
                    this.entriesByHex.put(hex, new DirectoryEntry(appId, this.sector1Byte1 & 63, new int[]{sectorNumber}));
                } else {
                    entry.addSector(sectorNumber);
                }
                offset += 2;
                // sectorNumber carries on into the second sector.
                sectorNumber++;
            }
            // The first CRC covers 1 + 30 + 1 = 32 bytes. After this loop sectorNumber is 16.
            firstCrc = crc.updateAndFinish(this.sector1Byte0);
            if (sectorCount == 2) {
                // Unlike the first sector, blocks 0, 1 and 2 of the second sector all hold
                // directory bytes.
                Block block3 = secondSector.getBlock(0);
                Block block4 = secondSector.getBlock(1);
                Block block5 = secondSector.getBlock(2);
                if (!block3.isLoaded() || !block4.isLoaded() || !block5.isLoaded()) {
                    secondCrc = -1;
                    this.valid = false;
                } else {
                    if (secondSector.getTrailer() != null && secondSector.getTrailer().getKeyA() != null) {
                        // Stays true only if both sectors use the directory key. If the second
                        // trailer has no key A, the first sector's result is kept.
                        this.usesDefaultKey = this.usesDefaultKey && Arrays.equals(MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY, secondSector.getTrailer().getKeyA());
                    }
                    this.sector2Byte0 = block3.getData()[0];
                    this.sector2Byte1 = block3.getData()[1];
                    // 14 + 16 + 16 = 46 bytes, that is 23 entries.
                    byte[] directory2 = new byte[46];
                    System.arraycopy(block3.getData(), 2, directory2, 0, 14);
                    System.arraycopy(block4.getData(), 0, directory2, 14, 16);
                    System.arraycopy(block5.getData(), 0, directory2, 30, 16);
                    // The same Crc object is reused, and reset drops the first sector's state.
                    crc.reset();
                    crc.update(this.sector2Byte1);
                    int offset2 = 0;
                    // The second sector is sector 16 itself: its entries cover sectors 17 to 39.
                    sectorNumber++;
                    while (offset2 < directory2.length) {
                        crc.update(directory2, offset2, 2);
                        byte[] appId2 = {directory2[offset2 + 1], directory2[offset2]};
                        String hex2 = HexCodec.toHex(appId2).toUpperCase();
                        DirectoryEntry entry2 = (DirectoryEntry) this.entriesByHex.get(hex2);
                        if (entry2 == null) {
                            this.entriesByHex.put(hex2, new DirectoryEntry(appId2, this.sector2Byte1 & 63, new int[]{sectorNumber}));
                        } else {
                            entry2.addSector(sectorNumber);
                        }
                        offset2 += 2;
                        sectorNumber++;
                    }
                    secondCrc = crc.updateAndFinish(this.sector2Byte0);
                }
            } else {
                // With no second sector, secondCrc 0 makes sector2Ok true.
                secondCrc = 0;
            }
        }
        // Example: firstCrc 0 and secondCrc -1 give checksumsOk false, sector1Ok true, sector2Ok
        // false, and so valid false.
        this.checksumsOk = firstCrc == 0 && secondCrc == 0;
        this.sector1Ok = firstCrc == 0;
        this.sector2Ok = secondCrc == 0;
        this.valid = this.valid && this.checksumsOk;
        // Matching checksums or the default key alone make the result usable, even when the layout
        // cleared usable.
        this.usable = this.usable || this.valid || this.checksumsOk || this.usesDefaultKey;
    }

    /**
     * True only if the user byte set bit 7 and the layout was 1, or 2 with a valid second trailer,
     * all directory blocks were loaded and every CRC result was 0.
     */
    public final boolean isValid() {
        return this.valid;
    }

    public final boolean isChecksumsOk() {
        return this.checksumsOk;
    }

    public final boolean isSector1Ok() {
        return this.sector1Ok;
    }

    public final boolean isSector2Ok() {
        return this.sector2Ok;
    }

    public final boolean isUsable() {
        return this.usable;
    }

    public final int getLayout() {
        return this.layout;
    }

    public final boolean isPublicDirectory() {
        return this.publicDirectory;
    }

    /**
     * Returns a new array in first-seen order. It is empty when the first trailer was missing or
     * invalid, or when its directory blocks were not loaded.
     */
    public final DirectoryEntry[] getEntries() {
        return (DirectoryEntry[]) this.entriesByHex.values().toArray(new DirectoryEntry[0]);
    }
}
