/*
 * Reads tags through the phone's screens (NFC-B fields, an NDEF message with its links, a Topaz
 * 512, a Kovio barcode), then checks TagInfo and BarcodeInfo built from card files. Inline cards
 * are written to temporary files in the card text format, one "uid" line and "tech" lines. Links
 * are collected from the live view tree and compared in screen order.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInTag;

/**
 * Tags tapped on the open app and read through the viewer's screens (general information, NDEF, Type 1, NFC
 * Barcode), then the rules of TagInfo and BarcodeInfo under them: UID labels and flags, NDEF without a tag, the
 * barcode's CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class TagScanTest {
	private final Phone phone = new Phone(true);

	/**
	 * Writes the given card text, such as "uid 08 12 34 56" followed by a tech line, to a new
	 * temporary file, so a test can describe a tag inline. Every call creates a separate file.
	 */
	private static StandInTag card(String text) throws Exception {
		Path file = Files.createTempFile("card", ".card");
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		return new StandInTag(file);
	}

	/**
	 * Appends the target of every URL span in the view tree to out, depth first and in child
	 * order, so the list follows the screen layout.
	 */
	private static void links(View view, List<String> out) {
		if (view instanceof TextView)
			for (URLSpan link : ((TextView) view).getUrls())
				out.add(link.getURL());
		// The instanceof test in the loop condition ends the loop at once for a plain view, before
		// any cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			links(((ViewGroup) view).getChildAt(i), out);
	}

	/** NFC-B: the PUPI, the ATQB application data and protocol info in the order received, the technologies. */
	@Test
	public void nfcBGeneralInformation() throws Exception {
		phone.scan("nfcb.card");
		String info = phone.show("Show tag information");
		// The ATQB application data and protocol info must appear in this exact order, between the
		// RF technology and the Android technology classes.
		assertTrue(info, info.contains("PUPI\n5a3f10c7\nRF technology\nRF technology type B\nApplication data (ATQB)\n12345678\n"
				+ "Protocol info (ATQB)\n008071\nTarget technology classes (Android)\nandroid.nfc.tech.NfcB\n"));
	}

	/** An NDEF message of six kinds of records, the Smart Poster's own records inside it, its URIs as links. */
	@Test
	public void ndefMessage() throws Exception {
		phone.scan("ultralight-c.card");
		String info = phone.show("Show NDEF information");
		assertTrue(info, info.contains("Tag type\nNFC Forum Type 2 Tag\nMaximum message size\n142 bytes\nTag writable\nyes\n"));
		assertTrue(phone.press("Show NDEF message"));
		String message = phone.screen();
		// The Smart Poster's inner URI, title and action records are listed right after its
		// heading, before the message's next top-level record.
		assertTrue(message, message.contains("URI record (urn:nfc:wkt:U)\nURI identifier code: 0x04\nhttps://example.com/a\n"
				+ "Text record (urn:nfc:wkt:T)\nLanguage: de, Encoding: UTF-8\nHallo\n"
				+ "Smart Poster record (urn:nfc:wkt:Sp)\nURI record (urn:nfc:wkt:U)\nURI identifier code: 0x05\ntel:+431234567\n"
				+ "Smart Poster title record (urn:nfc:wkt:T)\nLanguage: en, Encoding: UTF-8\nCall us\n"
				+ "Smart Poster action record (urn:nfc:wkt:act)\nDo the action (0x00)\n"
				+ "MIME type record (text/plain)\nhello\nExternal type record (urn:nfc:ext:example.com:n)\n0102\n"
				+ "Android Application Record (urn:nfc:ext:android.com:pkg)\ncom.example.app\n[Back]"));
		List<String> links = new ArrayList<>();
		// The whole window of the top activity is searched, not just the message view.
		links(phone.top().getWindow().getDecorView(), links);
		// An exact list: only the two URI records become links, in screen order. The text, MIME
		// and external type lines give none.
		assertEquals(Arrays.asList("https://example.com/a", "tel:+431234567"), links);
	}

	/** Topaz 512: the 7-byte UID read from its memory, the header ROM, 64 blocks (static and READ8), lock bits. */
	@Test
	public void type1Topaz() throws Exception {
		phone.scan("topaz512.card");
		String info = phone.show("Show tag information");
		// The UID label carries the byte count, here 7.
		assertTrue(info, info.contains("UID[7]\n2e000010549a3b\nRF technology\nRF technology type A\nTag type\nTopaz NFC IC\n"
				+ "Manufacturer\nBroadcom Corporation (USA)\nATQA\n0c00\nHeader ROM\n124c\n"));
		// 64 pages of 8 bytes make 512 bytes.
		assertTrue(phone.show("Show memory information").contains("Memory size\n512 bytes\nPage size\n8 bytes\nNumber of pages\n64\n"));
		String data = phone.show("Show data (hex)");
		assertTrue(data, data.contains("Page 13 (Reserved)\n0000000000000000\nPage 14 (Lock bits/OTP)\n0104000000000000\n"
				+ "Page 15 (Extended data)\n546f70617a203531\nPage 16 (Extended data)\n3200000000000000\n"));
		String access = phone.show("Show access conditions");
		// Page 14's lock bytes begin 01 04. Bit 0 of the first byte covers page 0, and bit 2 of
		// the second byte covers page 8 + 2 = 10, matching the two read-only pages.
		assertTrue(access, access.contains("Page 0 (UID)\nRead only\nPage 1 (Data)\nWritable\n"));
		assertTrue(access, access.contains("Page 10 (Data)\nRead only\nPage 11 (Data)\nWritable\n"));
		// Page 15, past page 14's lock bits, has no access state to report and shows unknown.
		assertTrue(access, access.contains("Page 15 (Extended data)\nunknown\n"));
	}

	/** Kovio NFC Barcode: the code, its maker, size, data format and the EPC tag URI of its CPI-96. */
	@Test
	public void nfcBarcode() throws Exception {
		phone.scan("kovio.card");
		String info = phone.show("Show tag information");
		assertTrue(info, info.contains("Code\nb7053c14257bf4000b1700003039a433\nRF technology\nRF technology type barcode\n"
				+ "Tag type\nThinfilm/Kovio NFC Barcode 128-bit\nManufacturer\nKovio (USA)\n"));
		// 16 bytes is the 128 bits of the tag type. The tag is never writable, and [Back] closes
		// the screen.
		assertTrue(phone.show("Show memory information").contains("Memory size\n16 bytes\nTag writable\nno\n[Back]"));
		String data = phone.show("Show data");
		// The raw data repeats the code from the tag information screen in full.
		assertTrue(data, data.contains("Data type format identifier\n0x05\nData type format\nGS1 EPC binary (96 bit)\n"
				+ "Data payload\nurn:epc:tag:cpi-96:0.0614141.5678.12345\nRaw data\nb7053c14257bf4000b1700003039a433\n"));
	}

	/**
	 * The UID label and flags: NUID of a 4-byte NfcA id, random if it starts with 08; Code of an id without
	 * technologies of 32 bytes (an NFC Barcode); NDEF alone, unreadable, for a one-byte id 00 and for no tag.
	 */
	@Test
	public void identityRules() throws Exception {
		// A 4-byte NfcA id starting with 08 gets the NUID label, with its length and the random
		// flag.
		TagInfo random = new TagInfo(card("uid 08 12 34 56\ntech NfcA atqa=0400 sak=00").tag(), null, null);
		assertEquals("NUID[4]", random.getUidLabel());
		assertTrue(random.isRandomUid());
		// The same length with another first byte is not random.
		assertFalse(new TagInfo(card("uid 1C 12 34 56\ntech NfcA atqa=0400 sak=00").tag(), null, null).isRandomUid());

		TagInfo barcode = new TagInfo(new StandInTag(Paths.get("stubs/cards/kovio-32.card")).tag(), null, null);
		assertEquals("Code", barcode.getUidLabel());
		assertEquals("RF technology type barcode", barcode.getTypeName());
		// 32 bytes of code give the 256-bit summary.
		assertEquals("Thinfilm/Kovio NFC Barcode 256-bit", barcode.getSummary());
		// The payload keeps the percent escapes of the URI form.
		assertEquals("urn:epc:tag:sgtin-198:3.0614141.812345.A%2F1%3Fx", barcode.getBarcode().getPayload());

		// One pushed message is passed unchanged to both cases below.
		NdefMessage[] pushed = { new NdefMessage(StandInTag.hex("D1010554 02656E 4869")) };
		// A missing tag and the tag of ndef-only.card must give the same results.
		for (TagInfo ndefOnly : new TagInfo[] { new TagInfo(null, pushed, null),
				new TagInfo(new StandInTag(Paths.get("stubs/cards/ndef-only.card")).tag(), pushed, null) }) {
			assertFalse(ndefOnly.isReadable());
			// The label is the empty string, not null.
			assertEquals("", ndefOnly.getUidLabel());
			assertFalse(ndefOnly.getNdef().isTagBased());
			assertEquals("NDEF Push Protocol", ndefOnly.getNdef().getType());
			// Takes the text of the first record in the first message.
			assertEquals("Hi", ndefOnly.getNdef().getRecords()[0].getRecords()[0].getText());
		}
	}

	/**
	 * The CRC of an NFC Barcode, CRC-16 of ISO/IEC 14443-3 type A (12 34 gives CF26) over all but the last two
	 * bytes, which hold it MSB first; a wrong one gives the expected value.
	 */
	@Test
	public void barcodeCrc() throws Exception {
		// A two-byte payload, 12 34, followed by its CRC, CF26, stored MSB first.
		BarcodeInfo vector = new BarcodeInfo(new BarcodeTag(card("uid 12 34 CF 26").tag()));
		assertTrue(vector.isChecksumValid());
		BarcodeInfo good = new BarcodeInfo(new BarcodeTag(new StandInTag(Paths.get("stubs/cards/kovio.card")).tag()));
		assertTrue(good.isChecksumValid());
		// This is kovio.card's code with its third byte changed from 3C to 3D, so the stored A433
		// no longer matches.
		BarcodeInfo bad = new BarcodeInfo(new BarcodeTag(card("uid B7 05 3D 14 25 7B F4 00 0B 17 00 00 30 39 A4 33").tag()));
		assertFalse(bad.isChecksumValid());
		// getChecksum returns the CRC computed over the data, here 2166, not the stored bytes.
		assertArrayEquals(StandInTag.hex("2166"), bad.getChecksum());
	}
}
