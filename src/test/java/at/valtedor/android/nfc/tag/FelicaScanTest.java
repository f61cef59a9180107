/*
 * Drives a Phone through scanning FeliCa card files and reading each viewer screen as text, then
 * asserts the label and value lines in the order the screens print them. Any change to label
 * wording, line order or line breaks therefore fails these tests. Each test scans a card first,
 * then opens screens with show, using their button text. The last test leaves the phone aside and
 * builds a service tree from node codes directly.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.felica.AccessNode;
import at.valtedor.android.felica.FileRange;
import standin.Phone;
import standin.StandInTag;

/**
 * FeliCa cards tapped on the open app and read through the viewer's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FelicaScanTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own phone and starts
	 * from an unscanned state.
	 */
	private final Phone phone = new Phone(true);

	/** Type 3 tag: the attribute information block with its checksum, the NDEF data, the PMm's IC type and times. */
	@Test
	public void type3Tag() throws Exception {
		phone.scan("felica-type3.card");
		String info = phone.show("Show tag information");
		// Each value sits on the line after its label. The whole screen is the assertion message,
		// so a failure prints what was actually shown.
		assertTrue(info, info.contains("IC type\nFeliCa Chip RC-SA00/1 series\nSystem code\n12fc\n"
				+ "Maximum response time (request service)\n1.2080 * (1 * n + 3) ms\n"
				+ "Maximum response time (request response)\n0.9060 ms\n"));
		assertTrue(info, info.contains("Maximum response time (issuance)\n154.6240 ms\n"));
		String aib = phone.show("Show Type 3 Tag Platform AIB");
		assertTrue(aib, aib.contains("NDEF mapping version\n1.0\nMaximum number of blocks in one read\n4\n"
				+ "Maximum number of blocks in one write\n1\n"));
		// Having [Back] right after the checksum pins the checksum as the last entry of the AIB
		// screen.
		assertTrue(aib, aib.contains("Maximum number of NDEF data blocks\n13\nNDEF data length\n40 bytes\n"
				+ "Attribute information block checksum\n75\n[Back]"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Block 1 (Data)\n91011355046578616d706c652e636f6d\n"));
		// Data blocks are numbered from 1, and block 13 comes just before [Back]. The listing
		// therefore ends at the maximum number of NDEF data blocks that the AIB screen reports.
		assertTrue(data, data.contains("Block 13 (Data)\n00000000000000000000000000000000\n[Back]"));
	}

	/** FeliCa Lite-S: its user and system blocks, and the access the MC block gives them. */
	@Test
	public void feliCaLiteS() throws Exception {
		phone.scan("felica-lite-s.card");
		assertTrue(phone.screen(), phone.screen().contains("FeliCa Lite-S\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Block 14 (REG: Subtraction register)\ne8030000000000000000000000000000\n"));
		assertTrue(data, data.contains("Block 136 (MC: Memory configuration)\nffcfff01070000000000000000000000\n"));
		// Only the heading is checked for this block; its contents are not.
		assertTrue(data, data.contains("Block 160 (CRC_CHECK: CRC verification result)\n"));
		String access = phone.show("Show access conditions");
		assertTrue(access, access.contains("Block 11 (S_PAD: Scratch pad data)\nWritable (not locked)\n"
				+ "Block 12 (S_PAD: Scratch pad data)\nRead only (locked)\n"));
		// The MC block is reported as partially writable, not as plainly writable or locked like
		// the blocks it governs.
		assertTrue(access, access.contains("Block 135 (CK: Card key)\nWrite only (not locked)\n"
				+ "Block 136 (MC: Memory configuration)\nPartially writable\n"));
	}

	/**
	 * A card with three systems: each with its code (0003 named), and the NDEF system (the second) read through
	 * its own IDm. The app's REQUEST SERVICE and SEARCH SERVICE CODE go without their parameters, so the card
	 * answers neither and no service tree is shown.
	 */
	@Test
	public void severalSystems() throws Exception {
		phone.scan("felica-systems.card");
		// This is checked on the card's first screen, before any other screen is opened.
		assertFalse(phone.screen(), phone.screen().contains("Show file system"));
		String info = phone.show("Show tag information");
		// Systems are numbered from 0000 in the order the card lists them. Only a system with a
		// known code gets a System name line under the same number.
		assertTrue(info, info.contains("IC type\nFeliCa Chip RC-S962 series\nSystem code 0000\n0003\nSystem name 0000\nSuica\n"
				+ "System code 0001\n12fc\nSystem code 0002\nfe00\n"));
		String aib = phone.show("Show Type 3 Tag Platform AIB");
		// These AIB figures come from the second system (12fc), so they differ from those of the
		// type3Tag card.
		assertTrue(aib, aib.contains("Maximum number of NDEF data blocks\n4\nNDEF data length\n39 bytes\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Block 2 (Data)\n2f73797374656d7351010b5402656e53\n"));
	}

	/** The service tree that the system's node codes build: a code listed twice is merged once. */
	@Test
	public void serviceTreeMergesEachCodeOnce() {
		FileRange root = new FileRange();
		for (String code : new String[] { "0910", "0B10", "0910" })
			root.merge(AccessNode.parse(StandInTag.hex(code)));
		// The two distinct codes end up under one child of the root, and the repeated 0910 adds
		// nothing, so the child counts 2 rather than 3.
		assertEquals(1, root.getChildCount());
		assertEquals(2, root.getChild(0).getCount());
	}
}
