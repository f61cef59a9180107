/*
 * Scans ISO 15693 card files through the phone and checks the tag information, memory, data and
 * access screens. The last test skips the screens: it builds NfcVTagInfo straight from the NfcV
 * technology of a card file and queries its getters.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.NfcV;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInTag;

/**
 * ISO 15693 tags tapped on the open app and read through the viewer's screens, and the system information of a
 * tag that gives it only in the protocol extension form.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcVScanTest {
	private final Phone phone = new Phone(true);

	/** ICODE SLIX: system information (DSFID, AFI with its family, memory size, IC reference), blocks, lock status. */
	@Test
	public void icodeSlix() throws Exception {
		phone.scan("icode-slix.card");
		assertTrue(phone.screen(), phone.screen().contains("SL2 S2002/SL2 S2102 (ICODE SLIX)\n"));
		String info = phone.show("Show tag information");
		assertTrue(info, info.contains("UID\ne00401503c8a71d2\n"));
		// The AFI appears twice, once named with its sub-family and once as its numeric value.
		assertTrue(info, info.contains("Manufacturer\nNXP Semiconductors (Germany)\nAFI\nTransport (sub-family 2)\nAFI (numeric)\n12\n"
				+ "DSFID\n01\nResponse flags\n00\nIC reference\n01\n"));
		String memory = phone.show("Show memory information");
		// 28 blocks of 4 bytes make the 112 bytes.
		assertTrue(memory, memory.contains("Memory size\n112 bytes\nBlock size\n4 bytes\nNumber of blocks\n28\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Block 0\n49434f44\nBlock 1\n4520534c\n"));
		// Block 27 is the last of the 28 blocks and comes right before [Back].
		assertTrue(data, data.contains("Block 27\n00000000\n[Back]"));
		String access = phone.show("Show access conditions");
		// The access screen uses the same layout as the data screen: a block heading, then its
		// state.
		assertTrue(access, access.contains("Block 1\nRead only\nBlock 2\nWritable\n"));
	}

	/** HMT TheraMon: system and user blocks, then the sample blocks read with the manufacturer's commands. */
	@Test
	public void theraMonSampleMemory() throws Exception {
		phone.scan("theramon.card");
		assertTrue(phone.screen(), phone.screen().contains("HMT814 TheraMon\n"));
		String memory = phone.show("Show memory information");
		// The size counts all 24 blocks of 16 bytes (0 to 23, giving 384 bytes). The block count
		// gives only the 8 blocks before the sample area, which starts at block 8.
		assertTrue(memory, memory.contains("Memory size\n384 bytes\nBlock size\n16 bytes\nNumber of blocks\n8\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Block 1 (System memory area)\n00000000000000000000000000000000\n"
				+ "Block 2 (User memory area)\n50617469656e7420303431372c207761\n"));
		assertTrue(data, data.contains("Block 8 (Sample memory area)\n400e410e400e420e420e400e410e400e\n"));
		assertTrue(data, data.contains("Block 23 (Sample memory area)\n400e410e400e420e420e400e410e400e\n[Back]"));
	}

	/** M24LR64-R: GET SYSTEM INFO answers only with the protocol extension flag (two-byte block count). */
	@Test
	public void extendedSystemInformation() throws Exception {
		// The card is read from its file directly, without the phone's scan or any screen.
		StandInTag card = new StandInTag(Paths.get("stubs/cards/m24lr64.card"));
		NfcVTagInfo info = new NfcVTagInfo(NfcV.get(card.tag()));
		// A count of 2048 does not fit in one byte. 2048 blocks * 4 bytes gives the 8192 that
		// getDataSize checks.
		assertEquals(2048, info.getBlockCount());
		assertEquals(4, info.getBlockSize());
		assertEquals("2c", at.valtedor.common.HexCodec.toHex(info.getIcReference()));
		assertEquals("all families and sub-families", info.getAfiName());
		// The block list covers every block the system information counts.
		assertEquals(2048, info.getBlockListSize());
		assertEquals(8192, info.getDataSize());
		assertEquals("5236342d", at.valtedor.common.HexCodec.toHex(info.getBlock(1)));
		// Lock state is read block by block: block 3 is locked and block 4, next to it, is not.
		assertTrue(info.isBlockLocked(3) && !info.isBlockLocked(4));
	}
}
