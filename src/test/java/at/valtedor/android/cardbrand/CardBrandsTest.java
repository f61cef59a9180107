/*
 * Checks EMV payment-card reading in two ways. The first goes through the whole app: a card is
 * tapped on a Phone, its listed applications are pressed and the screen text is read. The second
 * hands an IsoDep from StandInTag straight to CardBrands and reads each EmvApplication's getters.
 * The screen test matches label lines followed by value lines, with buttons in brackets. The
 * direct test uses a card that answers only partly.
 */
package at.valtedor.android.cardbrand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class CardBrandsTest {

	@Test
	public void paymentCardShowsItsApplicationsWithTheirDetails() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		phone.tap("emv.card");
		assertTrue(phone.press("Show EMV"));
		// Each application button is labelled with its name, a line break and its AID, and the two
		// are listed in the order of priority 1 then 2.
		assertTrue(phone.screen(), phone.screen().contains("[VISA CREDIT\nA0000000031010]\n[MASTERCARD\nA0000000041010]\n"));
		assertTrue(phone.press("VISA CREDIT\nA0000000031010"));
		String visa = phone.screen();
		// Each row is a label line followed by its value line, so contains() also proves that a
		// value sits under the right label. Track 2 4761739001010010D28122011234500000000F holds
		// the PAN before the D separator, then 2812 as year and month (12/2028), then service code
		// 201.
		for (String row : new String[] { "Application priority\n1\n",
				"Application interchange profile\nOffline dynamic data authentication supported\nMagStripe mode only\n",
				"Application file ID\n01\nApplication file first record\n1\nApplication file last record\n1\n",
				"Primary account number\n4761 7390 0101 0010\nCardholder\nCARDHOLDER/VISA\nExpiry date (month/year)\n12/2028\n",
				"Service code\n201\nTrack 1 discretionary data\n1234500000\n",
				"Track 2 data\n4761739001010010D28122011234500000000F\n" })
			assertTrue(visa, visa.contains(row));
		// back() returns to the application list, so that the second application's button can be
		// pressed.
		phone.back();
		assertTrue(phone.press("MASTERCARD\nA0000000041010"));
		String mc = phone.screen();
		for (String row : new String[] { "Application priority\n2\n",
				"Cardholder verification supported\nPerform terminal risk management\nCombined DDA/AC generation supported\nEMV mode supported\n",
				"Application file ID\n03\n", "Primary account number\n5413 3300 8901 0012\nCardholder\nCARDHOLDER/MC\n",
				"Expiry date (month/year)\n11/2028\n", "Track 2 discretionary data\n00000000000\nMagStripe version\n1\n" })
			assertTrue(mc, mc.contains(row));
	}

	@Test
	public void applicationsDecodeWhatTheCardAnswersAndMarkWhatItRefuses() throws Exception {
		IsoDep iso = IsoDep.get(new StandInTag(Paths.get("stubs/cards/emv-partial.card")).tag());
		iso.connect();
		CardBrands brands = new CardBrands(iso);
		assertEquals(2, brands.getCount());
		EmvApplication app = brands.getItem(0);
		assertEquals("A0000000031010", app.getAid());
		assertNull(app.getName());
		assertEquals(1, app.getPriority());
		assertTrue(app.isSelectable());
		// AIP 5800: SDA, cardholder verification, terminal risk management
		assertTrue(app.isStaticDataAuthSupported() && app.isCardholderVerificationSupported() && app.isTerminalRiskManagement());
		assertFalse(app.isDynamicDataAuthSupported() || app.isCombinedDdaSupported() || app.isEmvMode());
		// Each four-byte AFL entry is the SFI shifted left by three, first record, last record and
		// count of signed records. So 08 01 02 00 gives SFI 1, records 1 to 2 and none signed,
		// which are the values checked next.
		assertArrayEquals(StandInTag.hex("08010200 10010101"), app.getFileLocator());
		assertEquals("1 1 2 0", app.getShortEf() + " " + app.getFirstRecord() + " " + app.getLastRecord() + " " + app.getSignedRecords());
		// record 2 of SFI 1 is missing; record 1 (long-form length) and the next AFL entry are still read
		assertFalse(app.isReadable());
		assertEquals("6759649826438453123", app.getPan());
		assertEquals("6/2027 101", app.getExpiryMonth() + "/" + app.getExpiryYear() + " " + app.getServiceCode());
		// The track 2 bytes hold the PAN, the separator D, 2706 as year and month (6/2027) and
		// service code 101, agreeing with the expiry and service code checked above.
		assertArrayEquals(StandInTag.hex("6759649826438453123D27061010000000000F"), app.getTrack2());
		assertEquals("12345678901234567890", app.getTrack1Discretionary());
		assertEquals("HOLDER/CARD", app.getCardholderName());
		// This partial card's application answers -1 here, where the full card's MASTERCARD showed
		// MagStripe version 1.
		assertEquals(-1, app.getMagStripeVersion());
		// The second application keeps its AID and the name GONE but is marked not selectable.
		assertEquals("A0000000999901 GONE", brands.getItem(1).getAid() + " " + brands.getItem(1).getName());
		assertFalse(brands.getItem(1).isSelectable());
	}
}
