/*
 * Builds a FeliCa card file around a given 16-byte attribute block and reads it as a Type3Tag,
 * checking the parsed fields and whether the stored checksum matches.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.NfcF;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

/**
 * The Type 3 tag attribute information block: its checksum is the 16-bit sum of bytes 0-13, stored big-endian in
 * bytes 14-15.
 */
@RunWith(RobolectricTestRunner.class)
public class Type3AttributeTest {

	/**
	 * Writes a new temporary card file: a FeliCa chip in system 12FC, with the given attribute
	 * block first and one zero block after it.
	 */
	private static Type3Tag read(String attributeBlock) throws Exception {
		Path card = Files.createTempFile("type3", ".card");
		Files.write(card, ("uid 01 2E 4C 9A 0B 3D 71 58\ntech NfcF systemcode=12FC pmm=053242024F4993FF\nchip Felica\n"
				+ "system 12 FC\nblock 00 000B 00 " + attributeBlock + "\nblock 00 000B 01 00000000000000000000000000000000\n").getBytes());
		StandInTag tag = new StandInTag(card);
		return new Type3Tag(NfcF.get(tag.tag()), tag.uid);
	}

	@Test
	public void attributeChecksum() throws Exception {
		// version 1.0, 4/1 blocks per read/write, 255 blocks, read/write, length 00FFFF: sum 0313
		Type3Tag tag = read("10040100FF00000000000100FFFF0313");
		assertTrue(tag.hasAttributes());
		assertEquals(255, tag.getMaxBlocks());
		assertEquals(0xffff, tag.getNdefLength());
		// 0x10 + 0x04 + 0x01 + 0xFF + 0x01 + 0xFF + 0xFF = 0x0313.
		assertEquals(0x0313, tag.getChecksum());
		assertFalse(tag.isChecksumMismatch());
		// Only the high byte of the stored sum is wrong here.
		tag = read("10040100FF00000000000100FFFF0213");
		assertTrue(tag.isChecksumMismatch());
		// Both bytes are right but in little-endian order, which still counts as a mismatch.
		tag = read("10040100FF00000000000100FFFF1303");
		assertTrue(tag.isChecksumMismatch());
	}
}
