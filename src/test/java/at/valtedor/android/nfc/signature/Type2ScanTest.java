/*
 * Checks NFC Forum Type 2 tags in two ways. Through the app, Phone scans a card file and show
 * presses a button and returns the screen text. Directly, read turns a card file or card text into
 * the TagMemory that TagMemory.forTag builds over a TagConnection. The screen tests compare label
 * and value lines. The direct tests ask TagMemory for type name, page count, area, access rights
 * and authentication by page, casting to UltralightMemory or UltralightTag for their own getters.
 */
package at.valtedor.android.nfc.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.nfc.tag.AccessRights;
import at.valtedor.android.nfc.tag.AuthCondition;
import at.valtedor.android.nfc.tag.TagMemory;
import at.valtedor.android.nfc.tag.TagRegion;
import at.valtedor.common.HexCodec;
import standin.Phone;
import standin.StandInTag;

/**
 * NFC Forum Type 2 tags tapped on the open app and read through the viewer's screens (NTAG21x, NTAG I2C,
 * Ultralight C, my-d move), then the rules under them: the layout read from GET_VERSION, lock bits and
 * password settings, the areas of my-d and of other makers' tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Type2ScanTest {
	/**
	 * Each test gets a fresh Phone, since JUnit makes a new instance for every test method.
	 */
	private final Phone phone = new Phone(true);

	/** The tag's memory as TagInfo reads it; the card is a file of stubs/cards or the text of one. */
	private static TagMemory read(String card) throws Exception {
		Path file = Paths.get("stubs/cards", card);
		// An argument with a line break is a whole card description: it is written to a temp file,
		// which replaces the path. Otherwise the argument names a file in stubs/cards.
		if (card.contains("\n"))
			Files.write(file = Files.createTempFile("card", ".card"), card.getBytes(StandardCharsets.UTF_8));
		StandInTag tag = new StandInTag(file);
		MifareUltralight ultralight = MifareUltralight.get(tag.tag());
		// The connection wraps MifareUltralight when the tag offers that technology, and plain
		// NfcA otherwise.
		return TagMemory.forTag(ultralight != null ? new TagConnection(ultralight) : new TagConnection(NfcA.get(tag.tag())));
	}

	/** NTAG213F: version, all 45 pages, ASCII mirror and the other settings, NFC counter, signature, lock bits. */
	@Test
	public void ntag21x() throws Exception {
		phone.scan("ntag213f.card");
		String memory = phone.show("Show memory information");
		// Memory size 180 bytes is 45 pages of 4 bytes.
		assertTrue(memory, memory.contains("Memory size\n180 bytes\nPage size\n4 bytes\nNumber of pages\n45\n"
				+ "Product vendor\nNXP Semiconductors (Germany)\nProduct type\nNTAG (0x04)\nProduct subtype\n0x04\n"
				+ "Product version\n1.0\nUser memory size\n> 128 bytes\nCommunication protocol\n0x03\nASCII mirror\nUID + Counter\n"));
		// Page 41 e2000910 gives the mirror settings. The top two bits of e2 set the UID + Counter
		// mirror, byte 2 (09) is the mirror page, and byte 3 (10) is AUTH0 = 16. Page 42 13050000
		// starts with ACCESS 13, whose bit 4 enables the NFC counter and whose low three bits give
		// the limit of 3 attempts.
		assertTrue(memory, memory.contains("Strong modulation enabled\nno\nSleep mode enabled\nno\n"
				+ "Field detection pin\non: tag selected, off: RF field off\nNFC counter enabled\nyes\n"
				+ "Maximum negative password verification attempts\n3\nFirst page that requires password verification\n16\n"
				+ "IC signature\n8e215c07aa31f06b42d91377c5089ae43b601fd2884c05b7e92a7136cd50940f\n"));
		assertTrue(memory, memory.contains("IC signature validity\nInvalid\n"));
		assertTrue(memory, memory.contains("ASCII mirror position\nPage 9 / "));
		assertTrue(phone.show("Show values").contains("Counter 2\n5\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Page 13 (Data)\n78303030\nPage 14 (Data)\n303035fe\n"));
		assertTrue(data, data.contains("Page 40 (Lock bits)\n010000bd\nPage 41 (Configuration)\ne2000910\n"
				+ "Page 42 (Authentication configuration)\n13050000\nPage 43 (Authentication password)\n00000000\n"
				+ "Page 44 (Password acknowledge)\n00000000\n[Back]"));
		String access = phone.show("Show access conditions");
		assertTrue(access, access.contains("Page 7 (Data)\nRead only (locked)\nPage 8 (Data)\nWritable (locked)\n"));
		// From AUTH0 page 16 on, every page needs authentication for writing only, because PROT
		// (bit 7 of ACCESS 13) is clear. The lock state is shown separately for each page.
		assertTrue(access, access.contains("Page 15 (Data)\nWritable (not locked)\nPage 16 (Data)\nRead only (locked)\n"
				+ "Authentication required: write\nPage 17 (Data)\nRead only (locked)\nAuthentication required: write\n"
				+ "Page 18 (Data)\nWritable (not locked)\nAuthentication required: write\n"));
		assertTrue(access, access.contains("Page 43 (Authentication password)\nWrite only (not locked)\n"));
	}

	/** NTAG I2C 2k: two sectors of memory, the configuration and session registers of its special layout. */
	@Test
	public void ntagI2cSpecialLayout() throws Exception {
		phone.scan("ntag-i2c-2k.card");
		assertTrue(phone.screen().contains("NTAG I2C 2k\n"));
		String memory = phone.show("Show memory information");
		assertTrue(memory, memory.contains("Number of pages\n481\n"));
		assertTrue(memory, memory.contains("Product subtype\n0x05\nProduct version\n2.1\nUser memory size\n> 1024 bytes\n"));
		assertFalse(memory, memory.contains("ASCII mirror"));
		String data = phone.show("Show data (hex)");
		// Page 256 starts the second sector, so the data list runs on past page 255.
		assertTrue(data, data.contains("Page 255 (Data)\n00000000\nPage 256 (Data)\n53656374\nPage 257 (Data)\n6f722031\n"));
		// After lock page 480 the configuration and session registers are listed by name, without
		// page numbers.
		assertTrue(data, data.contains("Page 480 (Lock bits)\n01000000\nConfiguration\n0100f848\nConfiguration\n08010000\n"
				+ "Session registers\n0100f848\nSession registers\n08014100\n[Back]"));
		String access = phone.show("Show access conditions");
		assertTrue(access, access.contains("Page 47 (Data)\nRead only (locked)\nPage 48 (Data)\nWritable (not locked)\n"));
	}

	/** MIFARE Ultralight C: found by AUTHENTICATE, its counter, lock bits, AUTH0 and AUTH1. */
	@Test
	public void ultralightC() throws Exception {
		phone.scan("ultralight-c.card");
		assertTrue(phone.show("Show tag information").contains("Tag type\nMIFARE Ultralight C\nManufacturer\nNXP Semiconductors (Germany)\n"));
		// 44 pages × 4 bytes = 176.
		assertTrue(phone.show("Show memory information").contains("Memory size\n176 bytes\nPage size\n4 bytes\nNumber of pages\n44\n[Back]"));
		assertTrue(phone.show("Show values").contains("Counter\n5\n"));
		String data = phone.show("Show data (hex)");
		// AUTH0 in page 42 is 20, so page 32 is the first protected page. AUTH1 in page 43 is 01,
		// whose bit 0 protects writing only. This matches the write authentication shown from page
		// 32 below.
		assertTrue(data, data.contains("Page 40 (Lock bits)\n00000000\nPage 41 (Counter area)\n05000000\n"
				+ "Page 42 (Authentication configuration)\n20000000\nPage 43 (Authentication configuration)\n01000000\n[Back]"));
		String access = phone.show("Show access conditions");
		assertTrue(access, access.contains("Page 3 (OTP)\nRead only (locked)\nPage 4 (Data)\nWritable (locked)\n"));
		assertTrue(access, access.contains("Page 31 (Data)\nunknown\nPage 32 (Data)\nunknown\nAuthentication required: write\n"));
	}

	/** my-d move: its counters, the default password it accepts, lock bits of pages 16-35 and write protection. */
	@Test
	public void mydMove() throws Exception {
		phone.scan("myd-move.card");
		assertTrue(phone.show("Show tag information").contains("Tag type\nmy-d(TM) move (SLE 66R01P)\nManufacturer\nInfineon Technologies AG (Germany)\n"));
		// 38 pages × 4 bytes = 152.
		assertTrue(phone.show("Show memory information").contains("Memory size\n152 bytes\nPage size\n4 bytes\nNumber of pages\n38\n"));
		assertTrue(phone.show("Show values").contains("Counter 0\n291\nCounter 1\n10\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Page 36 (Lock bits)\n01000002\nPage 37 (Manufacturer data)\n05c01203\nAuthentication password\n00000000\n[Back]"));
		String access = phone.show("Show access conditions");
		assertTrue(access, access.contains("Page 16 (Extended data)\nRead only (locked)\nPage 17 (Extended data)\nWritable (not locked)\n"
				+ "Authentication required: write\n"));
		assertTrue(access, access.contains("Page 20 (Extended data)\nWritable (not locked)\nAuthentication required: write\n"
				+ "Page 21 (Extended data)\nWritable (locked)\n"));
		assertTrue(access, access.contains("Authentication password\nWrite only (locked)\nAuthentication required: write\n"));
	}

	/**
	 * NTAG216 from GET_VERSION: 16 pages a dynamic lock bit, the block-locking bits of the lock bytes, CFGLCK
	 * clear, AUTH0 with PROT; MIFARE Ultralight: the static lock bits of byte 3.
	 */
	@Test
	public void lockBitsAndPasswordRules() throws Exception {
		TagMemory ntag = read("uid 04 11 22 33 44 55 66\ntech NfcA atqa=4400 sak=00\ntech MifareUltralight\nchip Type2\n"
				+ "version 00 04 04 02 01 00 13 03\npages 00 E7\npage 04 11 22 BF 33 44 55 66 44 48 07 00 E1 10 6D 00\n"
				+ "at 00 E2 00 01 00 BD 04 00 00 E5 80 05 00 00");
		// The GET_VERSION answer selects NTAG216 and its page count of 231.
		assertEquals("NTAG216", ntag.getTypeName());
		assertEquals(231, ntag.getPageCount());
		assertEquals(AccessRights.eReadOnlyLocked, ntag.getAccess(2));
		assertEquals(AccessRights.eWriteableLocked, ntag.getAccess(15));
		assertEquals(AccessRights.eWriteableUnlocked, ntag.getAccess(143));
		// The dynamic lock bytes at E2 begin 00 01, with one bit per 16 pages from page 16. The
		// first byte's eight bits cover pages 16 to 143 and are all clear. Bit 0 of the second
		// byte locks pages 144 to 159, so page 160 is writable again.
		assertEquals(AccessRights.eReadOnlyLocked, ntag.getAccess(144));
		assertEquals(AccessRights.eReadOnlyLocked, ntag.getAccess(159));
		assertEquals(AccessRights.eWriteableUnlocked, ntag.getAccess(160));
		assertEquals(TagRegion.eLock, ntag.getArea(0xe2));
		// The card text puts the lock bytes at E2, AUTH0 = E5 as the last byte of E3, and ACCESS
		// 80 first in E4. 80 has CFGLCK (bit 6) clear, so configuration page E3 stays writable.
		assertEquals(AccessRights.eWriteableUnlocked, ntag.getAccess(0xe3));
		assertEquals(AuthCondition.eAuthNone, ntag.getAuth(0xe4));
		// PROT, bit 7 of ACCESS 80, is set. So from AUTH0 = E5 on, reading and writing both need
		// the password, while E4 below it needs none.
		assertEquals(AuthCondition.eAuthReadWrite, ntag.getAuth(0xe5));
		// Bit 4 of ACCESS 80, which enables the NFC counter, is clear.
		assertFalse(((UltralightMemory) ntag).isNfcCounterEnabled());
		assertEquals(0, ntag.getNumberCount());

		TagMemory ultralight = read("ultralight.card");
		assertEquals("MIFARE Ultralight", ultralight.getTypeName());
		assertFalse(((UltralightTag) ultralight).isUltralightC());
		assertEquals(AccessRights.eWriteableUnlocked, ultralight.getAccess(9));
		assertEquals(AccessRights.eReadOnlyLocked, ultralight.getAccess(12));
		assertEquals(AccessRights.eWriteableLocked, ultralight.getAccess(13));
	}

	/** my-d NFC: its 8-byte blocks, user area and the NFC area (its Type 2 pages) at the end, its size block unread; a tag of another maker. */
	@Test
	public void areasOfOtherTags() throws Exception {
		TagMemory myd = read("myd-nfc.card");
		assertEquals("my-d(TM) NFC (SLE 66R16P)", myd.getTypeName());
		// 256 blocks of 8 bytes give the memory size of 2048.
		assertEquals(256, myd.getPageCount());
		assertEquals(2048, myd.getMemorySize());
		assertEquals(TagRegion.eServiceManufacturer, myd.getArea(2));
		assertEquals(TagRegion.eUserData, myd.getArea(223));
		// The NFC area starts at block 224, right after the last user block 223.
		assertEquals(TagRegion.eNFCData, myd.getArea(224));
		assertEquals("ac000000e1101e00", HexCodec.toHex(myd.getBlock(225)));
		assertEquals(AccessRights.eReadOnlyFactory, myd.getAccess(0));
		// This second, shorter my-d card text still gives a my-d NFC, but its name lacks the chip
		// number in brackets.
		myd = read("uid 05 21 8C 4D 1E 6F 90\ntech NfcA atqa=4400 sak=00\nchip MyD\nblocks 00 02\n"
				+ "block 05 21 8C 4D 1E 6F 90 00 4D 59 44 00 00 00 00 00\n");
		assertEquals("my-d(TM) NFC", myd.getTypeName());

		TagMemory st = read("type2-st.card");
		// A tag of another maker falls back to the generic Type 2 name; its page 3 is still the
		// OTP area.
		assertEquals("Generic NFC Forum Type 2 Tag", st.getTypeName());
		assertEquals(32, st.getPageCount());
		assertEquals(TagRegion.eOTP, st.getArea(3));
		assertEquals(AccessRights.eWriteableUnlocked, st.getAccess(15));
	}
}
