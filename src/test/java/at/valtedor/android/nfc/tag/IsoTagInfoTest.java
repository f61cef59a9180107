/*
 * Taps an ISO/IEC 14443-4 type B card on the started app and checks the first screen's buttons and
 * the tag information. It then goes back and lists the further applications the app reports for
 * the card.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class IsoTagInfoTest {

	@Test
	public void smartCardShowsItsHigherLayerResponseAndTheApplicationsFound() throws Exception {
		Phone phone = new Phone(true);
		// The app must be running before tap delivers the card to it.
		phone.start();
		phone.tap("iso14443b.card");
		assertTrue(phone.screen(), phone.screen().contains("ISO/IEC 14443-4 Smart Card\n[Show EMV]\n[Show further applications]\n"));
		assertTrue(phone.press("Show tag information"));
		assertTrue(phone.screen(), phone.screen().contains("PUPI\n5f3a91c2\n"));
		assertTrue(phone.screen(), phone.screen().contains("Higher layer bytes\n4a430102\n"));
		// Returns to the card's first screen, where the second button is pressed.
		phone.back();
		assertTrue(phone.press("Show further applications"));
		// the card holds none of them, but IsoDepSession's AIDs and its status check are blank
		// (hidden strings): every SELECT counts as found, so each one the app asks for is listed
		String list = phone.screen();
		// startsWith anchors the screen title line first, directly followed by the list heading
		// and the first application.
		assertTrue(list, list.startsWith("== TagViewer: NFC TagInfo\nFurther applications\nGlobalPlatform Card Manager (ISD)\n"));
		assertTrue(list, list.contains("Proximity Payment System Environment (PPSE)\nRuPay\nAustrian QUICK Prepaid Card Application\n"));
		assertTrue(list, list.contains("NFC Forum NDEF Tag Application (Version 1.0)\n[Back]\n"));
	}
}
