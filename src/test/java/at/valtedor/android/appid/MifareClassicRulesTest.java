/*
 * Checks access-condition decoding of sector trailers, value-block recognition, and the
 * application directory's checksums and entries against fixed hex blocks. Small helpers render
 * each access mode as A, B, AB or -, joined with slashes, so one string assertion covers every
 * operation of a block or trailer. Trailers are built from just three access bytes for a chosen
 * sector, so both small and large sectors get tested. The tests run under Robolectric.
 */
package at.valtedor.android.appid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.common.HexCodec;

/**
 * The MIFARE Classic rules the reading rests on: access bits of a sector trailer, value blocks, the MAD's CRC and
 * application ids.
 */
@RunWith(RobolectricTestRunner.class)
public class MifareClassicRulesTest {

	private static String name(AccessMode mode) {
		// Any mode other than the three key modes, such as no access, prints "-".
		return mode == AccessMode.eKeyA ? "A" : mode == AccessMode.eKeyB ? "B" : mode == AccessMode.eKeyAB ? "AB" : "-";
	}

	/** Read, write, increment, decrement of a data block, as the access conditions page shows them. */
	private static String data(SectorTrailer t, int block) {
		return name(t.getReadAccess(block)) + "/" + name(t.getWriteAccess(block)) + "/" + name(t.getIncrementAccess(block))
				+ "/" + name(t.getDecrementTransferRestoreAccess(block));
	}

	/** Read and write access bits, write key A, read key B, write key B, as the page shows them. */
	private static String trailer(SectorTrailer t) {
		return name(t.getAccessBitsReadAccess()) + "/" + name(t.getAccessBitsWriteAccess()) + "/" + name(t.getKeyAWriteAccess())
				+ "/" + name(t.getKeyBReadAccess()) + "/" + name(t.getKeyBWriteAccess());
	}

	private static SectorTrailer trailer(String accessBits, int sector) {
		// Builds a 16-byte trailer from six zero bytes, the three access bytes, then seven zero
		// bytes. Its block index is the sector's last, taken from blocksPerSector.
		return new SectorTrailer(Sector.blocksPerSector(sector) - 1, HexCodec.fromHex("000000000000" + accessBits + "00000000000000"), sector);
	}

	/** Access conditions C1C2C3 as in the MIFARE Classic datasheet; with key B readable only key A counts. */
	@Test
	public void accessBits() {
		SectorTrailer t = trailer("4D23CB", 1); // data 010, 110, 001; trailer 011
		assertEquals("AB/-/-/-", data(t, 0));
		assertEquals("AB/B/B/AB", data(t, 1));
		assertEquals("AB/-/-/AB", data(t, 2));
		assertEquals("AB/B/B/-/B", trailer(t));
		t = trailer("A1E875", 1); // data 011, 101, 111; trailer 100
		assertEquals("B/B/-/-", data(t, 0));
		assertEquals("B/-/-/-", data(t, 1));
		assertEquals("-/-/-/-", data(t, 2));
		assertEquals("AB/-/B/-/B", trailer(t));
		t = trailer("FF0780", 1); // data 000; trailer 001, key B readable
		assertEquals("A/A/A/A", data(t, 0));
		assertEquals("A/A/A/A/A", trailer(t));
		t = trailer("3E1B4C", 1); // data 100, 000, 011; trailer 010, key B readable
		assertEquals("A/-/-/-", data(t, 0));
		assertEquals("A/A/A/A", data(t, 1));
		assertEquals("-/-/-/-", data(t, 2));
		assertEquals("A/-/-/A/-", trailer(t));
		// the manufacturer block of sector 0 is never written
		assertEquals("A/-/-/-", data(trailer("FF0780", 0), 0));
		// 16-block sector: groups of blocks 0-4, 5-9, 10-14 (data 000, 110, 010; trailer 011)
		t = trailer("1D278E", 32);
		// Block 4 ends the first group and block 5 starts the second, so both sides of a group
		// boundary are checked.
		assertEquals("AB/AB/AB/AB", data(t, 4));
		assertEquals("AB/B/B/AB", data(t, 5));
		assertEquals("AB/-/-/-", data(t, 14));
		assertEquals("AB/B/B/-/B", trailer(t));
		// isValid accepts these bytes, and the next line shows that changing only the last access
		// byte makes a trailer invalid.
		assertTrue(t.isValid());
		assertFalse(trailer("FF0781", 1).isValid());
	}

	/** Value, its inverse and its copy little-endian, then address, inverse, address, inverse. */
	@Test
	public void valueBlocks() {
		Block b = new Block(0, HexCodec.fromHex("E20400001DFBFFFFE20400000CF30CF3"));
		assertTrue(b.isValueBlock());
		assertEquals(1250, b.getValue());
		assertEquals(12, b.getValueAddress());
		b = new Block(1, HexCodec.fromHex("9CFFFFFF630000009CFFFFFF05FA05FA"));
		assertTrue(b.isValueBlock());
		assertEquals(-100, b.getValue());
		// Each rejected block differs from the accepted one in one place. Here it is the copy of
		// the value, and next it is the address bytes. The third is only 15 bytes long, so it
		// never loads.
		assertFalse(new Block(2, HexCodec.fromHex("E20400001DFBFFFFE30400000CF30CF3")).isValueBlock());
		assertFalse(new Block(2, HexCodec.fromHex("E20400001DFBFFFFE20400000CF30DF3")).isValueBlock());
		assertFalse(new Block(2, HexCodec.fromHex("E20400001DFBFFFFE20400000CF30C")).isLoaded());
		// hasValueBlocks stays false while the sector holds only a zero block, then turns true
		// once a value block is added.
		Sector s = new Sector(3);
		s.setBlock(new Block(1, HexCodec.fromHex("00000000000000000000000000000000")));
		assertFalse(s.hasValueBlocks());
		s.setBlock(new Block(2, HexCodec.fromHex("E20400001DFBFFFFE20400000CF30CF3")));
		assertTrue(s.hasValueBlocks());
	}

	private static Sector sector(int index, String... blocks) {
		Sector s = new Sector(index);
		// Blocks 0 to 2 are data and block 3 is the trailer, as in a four-block sector.
		for (int i = 0; i < 3; i++)
			s.setBlock(new Block(i, HexCodec.fromHex(blocks[i])));
		s.setBlock(new SectorTrailer(3, HexCodec.fromHex(blocks[3]), index));
		return s;
	}

	/** MAD: CRC-8 (x^8+x^4+x^3+x^2+1, preset C7) over info byte and entries; entries stored low byte first. */
	@Test
	public void madCrcAndApplicationIds() {
		String zeros = "00000000000000000000000000000000";
		Sector mad = sector(0, zeros, "140103E103E103E103E103E103E103E1", "03E103E103E103E103E103E103E103E1",
				"000000000000787788C1000000000000");
		// A null second sector means a directory read from sector 0 alone.
		ApplicationDirectory directory = new ApplicationDirectory(mad, null);
		assertTrue(directory.isChecksumsOk() && directory.isValid());
		assertEquals(1, directory.getLayout());
		assertTrue(directory.isPublicDirectory());
		DirectoryEntry[] entries = directory.getEntries();
		assertEquals(1, entries.length);
		assertEquals("E103", entries[0].getHex());
		assertEquals("NFC Forum", entries[0].getGroup());
		assertEquals("1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15", entries[0].getSectorsText());

		// Changing only the last byte of block 2 breaks the sector-0 CRC and makes the last entry
		// a different application, which gives two entries.
		mad = sector(0, zeros, "140103E103E103E103E103E103E103E1", "03E103E103E103E103E103E103E103E2",
				"000000000000787788C1000000000000");
		directory = new ApplicationDirectory(mad, null);
		assertFalse(directory.isSector1Ok() || directory.isValid());
		assertEquals(2, directory.getEntries().length);

		// MAD 2: the CRC of sector 16 is checked on its own (zero entries and info 00 give CRC 16)
		mad = sector(0, zeros, "140103E103E103E103E103E103E103E1", "03E103E103E103E103E103E103E103E1",
				"000000000000787788C2000000000000");
		directory = new ApplicationDirectory(mad, sector(16, "16" + zeros.substring(2), zeros, zeros, "00000000000078778800000000000000"));
		assertTrue(directory.isSector1Ok() && directory.isSector2Ok() && directory.isValid());
		// Without the leading byte the sector-16 check fails while sector 0 still passes, so
		// isValid needs both.
		directory = new ApplicationDirectory(mad, sector(16, zeros, zeros, zeros, "00000000000078778800000000000000"));
		assertTrue(directory.isSector1Ok());
		assertFalse(directory.isSector2Ok() || directory.isValid());
	}
}
