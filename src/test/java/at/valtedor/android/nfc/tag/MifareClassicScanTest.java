/*
 * Runs MIFARE Classic card files through the started app and reads the hex data, values, access
 * conditions and application directory screens as text. For the 1K card, a key set is saved in the
 * application before the tap, so the read tries those keys sector by sector. The 4K test checks
 * the memory layout and the MAD 2 sectors. The last test uses a card the phone offers only as
 * NfcA.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import standin.Phone;

/**
 * MIFARE Classic cards tapped on the open app and read through the viewer's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MifareClassicScanTest {
	private final Phone phone = new Phone(true);

	/**
	 * A 1K card read with the key setup: per-sector keys (sector 2 opens with key B, sector 3 with key A), the
	 * default pair for the sectors not listed, the MAD key as a well-known key; sector 5 opens with no key.
	 */
	@Test
	public void classic1kReadWithTheKeySetup() throws Exception {
		// The application object exists only after start, and the keys must be saved before the
		// tap so that the read uses them.
		phone.start();
		((NFCTagInfoApplication) phone.app).saveKeySets(CardCredentials.fromXml(
				"<keysets><keyset type=\"mifareclassic\" use_full_keyset=\"true\">"
						+ "<keypair sector=\"default\" key_a=\"4D3A99C31F08\" key_b=\"1B2C3D4E5F60\"/>"
						+ "<keypair sector=\"2\" key_a=\"000000000000\" key_b=\"7A6B5C4D3E2F\"/>"
						+ "<keypair sector=\"3\" key_a=\"2A2B2C2D2E2F\" key_b=\"000000000000\"/></keyset></keysets>"));
		phone.tap("mifare-classic-1k.card");
		assertTrue(phone.screen(), phone.screen().contains("Mifare Classic 1K\n"));
		String data = phone.show("Show data (hex)");
		// In a trailer line, the key the reader did not learn shows as dashes. Sector 0 exposes
		// only its key A.
		assertTrue(data, data.contains("Sector 0:\n5e9c2a71990804006263646566676869\n5601040001880188000001500000000"
				+ "0\n00000000000000000000000000000000\na0a1a2a3a4a5787788c1------------\n"));
		// Sector 1 is not in the key set, so it opens with the default pair, and both of its keys
		// appear in full in its trailer.
		assertTrue(data, data.contains("\n4d3a99c31f08ff0780001b2c3d4e5f60\nSector 2:\n0f1e2d3c4b5a69788796a5b4c3d2e1f0\n"));
		// Sector 2's trailer shows key B only, and sector 3's shows key A only: in each case, the
		// key that opened the sector.
		assertTrue(data, data.contains("\n------------e78e11007a6b5c4d3e2f\nSector 3:\n"));
		assertTrue(data, data.contains("\n2a2b2c2d2e2f4c378b00------------\nSector 4:\n"));
		// A sector no key opens gets no heading on the data screen; only the access screen reports
		// it.
		assertFalse(data, data.contains("Sector 5:"));
		// A 1K card runs from sector 0 to sector 15.
		assertTrue(data, data.contains("Sector 15:\n"));
		String values = phone.show("Show values");
		// The addresses match the absolute block numbers: sector 3 begins at block 3 * 4 = 12, so
		// its second block is 13.
		assertTrue(values, values.contains("Sector 3:\nBlock 0: 1250 (address: 12)\nBlock 1: 1000 (address: 13)\n"));
		String access = phone.show("Show access conditions");
		assertTrue(access, access.contains("Sector 2 / Block 0:\nRead: Key B\nWrite: Key B\nIncrement: Never\n"));
		assertTrue(access, access.contains("Sector 5:\nTrailer read error\n"));
		String mad = phone.show("Show application directory");
		assertTrue(mad, mad.contains("MAD version\nVersion 1\nMulti-application MAD\nyes\n"));
		assertTrue(mad, mad.contains("AID 0004 (MAD owner)\nCard holder information (in ASCII)\nCategory: Card administration\nSectors: 1\n"));
		assertTrue(mad, mad.contains("AID 8801\nEKS GmbH\nCategory: Electronic purse\nSectors: 2, 3\n"));
	}

	/** A 4K card: the MAD 2 in sector 16 names sectors 17 to 39, its info byte the card holder sector 17. */
	@Test
	public void classic4kMad2() throws Exception {
		phone.start();
		phone.tap("mifare-classic-4k.card");
		String memory = phone.show("Show memory information");
		// 4096 bytes / 16 = 256 blocks, made of 32 sectors of 4 blocks plus 8 sectors of 16
		// blocks, which is 128 + 128 blocks in 40 sectors.
		assertTrue(memory, memory.contains("Memory size\n4096 bytes\nBlock size\n16 bytes\nNumber of blocks\n256\nNumber of sectors\n40\n"));
		String mad = phone.show("Show application directory");
		assertTrue(mad, mad.contains("MAD version\nVersion 2\n"));
		assertTrue(mad, mad.contains("AID E103\nNFC Forum (Philips SC)\nCategory: NFC Forum\nSectors: 1, 2\n"));
		assertTrue(mad, mad.contains("AID 0004 (MAD owner)\nCard holder information (in ASCII)\nCategory: Card administration\nSectors: 17\n"));
		assertTrue(mad, mad.contains("Category: Hotel\nSectors: 32, 33\n"));
		assertTrue(mad, mad.contains("Category: Transport\nSectors: 39\n"));
		// This is the tail of one AID's sector list, in which 32, 33 and 39 are skipped because
		// they belong to the hotel and transport entries.
		assertTrue(mad, mad.contains(", 30, 31, 34, 35, 36, 37, 38\n"));
		String values = phone.show("Show values");
		// Block 5 exists because sectors from 32 on hold 16 blocks. Its address, 133, equals 32 *
		// 4 + 5.
		assertTrue(values, values.contains("Sector 32:\nBlock 5: 75 (address: 133)\n"));
	}

	/** On a phone without MIFARE Classic support the tag comes as NfcA alone: the viewer shows the error record. */
	@Test
	public void classicOnPhoneWithoutMifareSupport() throws Exception {
		phone.start();
		phone.tap("mifare-classic-nfca.card");
		// The error record repeats the card type, then Error, then the message, ending at [Back].
		assertTrue(phone.screen(), phone.screen().contains("Mifare Classic\nError\nMIFARE Classic is not supported by this device\n[Back]"));
	}
}
