/*
 * Builds single NdefRecords from a TNF, an ASCII type and a hex payload, wraps each with
 * NdefRecordWrapper.fromRecord, and checks the type, text, options and validity it reports.
 * Container records give their inner records through getNestedMessage. nested unwraps these, so
 * calls to it can be chained to reach records inside records.
 */
package at.valtedor.android.ndef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

/** How an NDEF record is decoded for the message screen, by its TNF and type, and inside the records that hold others. */
@RunWith(RobolectricTestRunner.class)
public class NdefRecordWrapperTest {

	/**
	 * The id is left empty. TNF values follow NdefRecord: 0 empty, 1 well-known, 2 MIME, 3
	 * absolute URI, 4 external, 5 unknown.
	 */
	private static NdefRecordWrapper decode(int tnf, String type, String payloadHex) {
		return NdefRecordWrapper.fromRecord(new NdefRecord((short) tnf, type.getBytes(StandardCharsets.US_ASCII), new byte[0],
				StandInTag.hex(payloadHex)), RecordType.eNone);
	}

	private static NdefRecordWrapper[] nested(NdefRecordWrapper record) {
		return record.getNestedMessage().getRecords();
	}

	/** URI codes (first, last, reserved), Text in UTF-16 and with a bad status byte, the record id. */
	@Test
	public void uriAndText() {
		// URI code 0x23 puts urn:nfc: before the rest of the payload, 6578 (ex). Code 0x00 adds no
		// prefix, and 0x24 lies past the defined codes.
		NdefRecordWrapper uri = decode(1, "U", "23 6578");
		assertEquals("<a href=\"urn:nfc:ex\">urn:nfc:ex</a>", uri.getText());
		assertTrue(uri.isTextHtml());
		assertEquals("URI identifier code: 0x23", uri.getOptions());
		assertEquals("URI identifier code: 0x24 (reserved)", decode(1, "U", "24 6578").getOptions());
		assertEquals("<a href=\"ex\">ex</a>", decode(1, "U", "00 6578").getText());

		// In status byte 0x82, bit 7 chooses UTF-16 and the low six bits give a language length of
		// 2. So 656E is en, and FEFF00480069 is a byte-order mark followed by Hi.
		NdefRecordWrapper utf16 = decode(1, "T", "82 656E FEFF00480069");
		assertEquals("Language: en, Encoding: UTF-16", utf16.getOptions());
		assertEquals("Hi", utf16.getText());
		assertTrue(utf16.isValid());
		// 0x42 sets bit 6, which the Text record reserves. 0x05 claims five language bytes where
		// only two follow.
		assertFalse(decode(1, "T", "42 656E 48").isValid());
		assertFalse(decode(1, "T", "05 656E").isValid());

		NdefRecord withId = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "T".getBytes(StandardCharsets.US_ASCII),
				"id7".getBytes(StandardCharsets.US_ASCII), StandInTag.hex("02656E48"));
		// getId adds the ID: prefix, and it is null when the record has no id.
		assertEquals("ID: id7", NdefRecordWrapper.fromRecord(withId, RecordType.eNone).getId());
		assertNull(uri.getId());
	}

	/**
	 * Records holding others: a Smart Poster with its size, type and action records (which mean nothing outside
	 * one), a broken one, Generic Control, Handover Select; and the signature, MIME, absolute URI, external,
	 * Android application, empty and unknown records.
	 */
	@Test
	public void containersAndOtherKinds() {
		// The payload is an NDEF message. 91 starts the first short well-known record (URI, ex).
		// 11 starts each middle record: size 000004D2 = 1234, and type image/png. 51 starts the
		// last one, an act record with action byte 01.
		NdefRecordWrapper[] poster = nested(decode(1, "Sp", "91 01 03 55 00 6578  11 01 04 73 000004D2  11 01 09 74 696D6167652F706E67  51 03 01 616374 01"));
		assertEquals("Smart Poster size record (urn:nfc:wkt:s)", poster[1].getType());
		assertEquals("1234 bytes", poster[1].getText());
		assertEquals("image/png", poster[2].getText());
		assertEquals("Save for later (0x01)", poster[3].getText());
		assertEquals("Well-known type record (urn:nfc:wkt:s)", decode(1, "s", "000004D2").getType());
		// 91 01 is a header cut off after the type length, so the record is invalid and its text
		// falls back to the payload in hex.
		NdefRecordWrapper broken = decode(1, "Sp", "91 01");
		assertFalse(broken.isValid());
		assertEquals("9101", broken.getText());

		// Generic Control: first comes configuration byte 02, then a target record whose payload
		// holds a URI record, then an action record with 02.
		NdefRecordWrapper control = decode(1, "Gc", "02  91 01 05 74 D1 01 01 55 00  51 01 02 61 00 02");
		assertEquals("Configuration byte: 0x02", control.getOptions());
		assertEquals("Generic Control target record (urn:nfc:wkt:t)", nested(control)[0].getType());
		assertEquals("URI record (urn:nfc:wkt:U)", nested(nested(control)[0])[0].getType());
		assertEquals("Open for editing (0x02)", nested(control)[1].getText());
		// Handover Select payload 12 holds major version 1 and minor version 2 in its nibbles.
		// With no records after it, getNestedMessage is null.
		NdefRecordWrapper select = decode(1, "Hs", "12");
		assertEquals("Version: 1.2", select.getOptions());
		assertTrue(select.isValid());
		assertNull(select.getNestedMessage());
		assertEquals("Version: 0x20", decode(1, "Sig", "20 0102").getOptions());

		assertEquals("MIME type record (text/x-vcard)", decode(2, "text/x-vcard", "4869").getType());
		assertEquals("Hi", decode(2, "text/x-vcard", "4869").getText());
		// The text/x-vcard payload reads as text, while the same bytes as image/png stay hex.
		assertEquals("4869", decode(2, "image/png", "4869").getText());
		NdefRecordWrapper absolute = decode(3, "http://a.b", "");
		assertEquals("Absolute URI record", absolute.getType());
		assertEquals("<a href=\"http://a.b\">http://a.b</a>", absolute.getText());
		assertEquals("Android Application Record (urn:nfc:ext:Android.com:pkg)", decode(4, "Android.com:pkg", "612E62").getType());
		assertEquals("a.b", decode(4, "Android.com:pkg", "612E62").getText());
		// Only the Android.com:pkg external type is read as a package name; other external types
		// show hex.
		assertEquals("0102", decode(4, "a.b:c", "0102").getText());
		assertEquals("Empty record", decode(0, "", "").getType());
		NdefRecordWrapper unknown = decode(5, "", "0102");
		assertEquals("Unknown type record", unknown.getType());
		assertTrue(unknown.isValid());
	}
}
