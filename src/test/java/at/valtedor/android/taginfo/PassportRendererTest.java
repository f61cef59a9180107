/*
 * Reads ePassport card files through the app's screens. read starts the phone, saves one
 * CardCredentials set through the application, taps the card and opens the ePassport screen; file
 * opens one data group from there and goes back. Every check is a substring match on the text
 * phone.screen() returns, so trailing newlines and row order count.
 */
package at.valtedor.android.taginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ScrollView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.PrefsKeySetup;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.apps.nfctaginfo.Screens;
import at.valtedor.android.nfc.tag.CardCredentials;
import standin.ImageDecoderApp;
import standin.Phone;

/** ePassports read with the BAC data of the key setup and shown by the tag viewer (images decoded as on a phone). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PassportRendererTest {
	private final Phone phone = new Phone(true);

	/** Starts the app, stores the BAC data as Set keys does (month 0-based), taps the card, opens the ePassport. */
	private String read(String card, String number, int... dates) throws Exception {
		phone.start();
		CardCredentials keys = new CardCredentials();
		keys.setPassportNumber(number);
		// read needs at least six ints: birth year, month and day, then expiry year, month and
		// day. Fewer throw ArrayIndexOutOfBoundsException, and any extra ones are ignored.
		keys.setDateOfBirth(dates[0], dates[1], dates[2]);
		keys.setDateOfExpiry(dates[3], dates[4], dates[5]);
		((NFCTagInfoApplication) phone.app).saveKeySets(keys);
		phone.tap(card);
		phone.pass(3000);
		phone.press("Show ePassport");
		return phone.screen();
	}

	/**
	 * The caller must already be on the ePassport screen. Because back returns there, several file
	 * calls can follow one read, as in the first test.
	 */
	private String file(String button) {
		phone.press(button);
		String screen = phone.screen();
		phone.back();
		return screen;
	}

	@Test
	public void passportReadWithBacShowsItsDataAndEveryFile() throws Exception {
		// Birth 1985, 2, 17 with a 0-based month is 17 March 1985, which matches Date of birth
		// 1985-03-17 and the 850317 in the MRZ below.
		String overview = read("passport-jpeg.card", "PA0428173", 1985, 2, 17, 2031, 8, 30);
		// Each row must be followed by a newline, so a label is matched only with its complete
		// value. The expiry row expects 31-09-30, the two-digit-year form of the MRZ's 310930,
		// unlike the four-digit birth date.
		for (String row : new String[] { "Document number\nPA0428173", "Full name\nHUBER  ANNA MARIA", "Title\nDIPL.-ING.",
				"Profession\nARCHITECT", "Date of birth\n1985-03-17", "Place of birth\nGRAZ", "Nationality\nAustria",
				"Sex\nFemale", "<image 96x128>", "Issuing authority\nBH GRAZ", "Date of issue\n2021-09-30",
				"Personalization timestamp\n2021-09-29 10:30:15", "Personalization system serial\nPS-4711",
				"Date of expiry\n31-09-30" })
			assertTrue(row, overview.contains(row + "\n"));
		assertTrue(file("EF.COM\nData Group Presence Map").contains("Tag list\nTag: 5C\nLength: 4 bytes\nEncoding: hexadecimal\n61756B6C\n"));
		// The 88 bytes are the two 44-character MRZ lines of the document, checked as one ASCII
		// string.
		assertTrue(file("EF.DG1\nMachine-readable Zone Data").contains("MRZ data elements\nTag: 5F1F\nLength: 88 bytes\n"
				+ "Encoding: ASCII\nP<AUTHUBER<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<<<<PA04281738AUT8503172F3109306<<<<<<<<<<<<<<<4\n"));
		assertTrue(file("EF.DG2\nEncoded Identification Feature: Face").contains("Biometric data block\nTag: 5F2E\nLength: 1687 bytes\n"));
		String dg11 = file("EF.DG11\nAdditional Personal Details");
		assertTrue(dg11.contains("Title\nTag: 5F14\nLength: 10 bytes\nEncoding: ASCII\nDIPL.-ING.\n"));
		assertTrue(dg11.contains("Personal summary\nTag: 5F15\nLength: 11 bytes\nEncoding: ASCII\nLEFT-HANDED\n"));
		// The 7-byte value, shown as the hex digits 20210929103015, is what the overview renders
		// as 2021-09-29 10:30:15.
		assertTrue(file("EF.DG12\nAdditional Document Details").contains(
				"Date and time document personalized\nTag: 5F55\nLength: 7 bytes\nEncoding: hexadecimal\n20210929103015\n"));
		assertTrue(file("EF.SOD\nDocument Security Object").contains("OID\nTag: 06\nLength: 6 bytes\nEncoding: hexadecimal\n678108010101\n"));
	}

	@Test
	public void wrongBacDataOffersSetKeysAtTheEpassport() throws Exception {
		// Only the birth day differs from the first test (18 instead of 17), so the BAC keys no
		// longer fit the card.
		String screen = read("passport-jpeg.card", "PA0428173", 1985, 2, 18, 2031, 8, 30);
		assertTrue(screen, screen.contains("Authentication error\n"));
		Screens.tap(phone, "Tap here to set up the correct authentication keys");
		assertTrue(phone.top() instanceof PrefsKeySetup);
		ScrollView scroll = phone.top().findViewById(R.id.scroll_view);
		// The expected scroll is the section top, capped at the largest possible scroll (content
		// height minus view height). For example, a top of 900 with 1200 of content in an 800 view
		// expects 400.
		int section = phone.top().findViewById(R.id.scroll_position_epassport).getTop();
		// A section at 0 would let the scroll check pass with no scrolling at all.
		assertTrue(section > 0);
		assertEquals(Math.min(section, scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());
	}

	@Test
	public void jpeg2000FaceIsDecodedByTheDecoderApp() throws Exception {
		String screen = read("passport-jp2.card", "NX7RB42K1", 1979, 1, 28, 2028, 5, 14);
		assertTrue(screen, screen.contains("Sex\nMale\n<image 96x128>\nIssuing country\nNetherlands\n"));
	}

	@Test
	public void withoutTheDecoderAppTheFaceLinksToItsMarketPage() throws Exception {
		ImageDecoderApp.remove(phone.app);
		String screen = read("passport-jp2.card", "NX7RB42K1", 1979, 1, 28, 2028, 5, 14);
		assertTrue(screen, screen.contains("Sex\nMale\nImage type not supported\n"));
		Screens.tap(phone, "Tap here to get the image decoder.");
		// The market link must be the last Intent in phone.outside once the tap is handled.
		Intent market = phone.outside.get(phone.outside.size() - 1);
		assertEquals("market://details?id=at.valtedor.android.apps.imagedecoder", market.getDataString());
	}
}
