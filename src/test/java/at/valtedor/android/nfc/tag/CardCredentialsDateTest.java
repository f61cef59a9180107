/*
 * Reads passport dates from key-set XML through CardCredentials.fromXml and checks that a date
 * element is taken only when it gives year, month and day. parse wraps the given elements in a
 * single epassport key set.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Passport dates in a key-set file: a date is taken only when year, month and day are all given.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCredentialsDateTest {

	private static CardCredentials parse(String dates) {
		return CardCredentials.fromXml("<keysets><keyset type=\"epassport\">" + dates + "</keyset></keysets>");
	}

	@Test
	public void dateNeedsYearMonthAndDay() {
		CardCredentials keys = parse("<date-of-birth year=\"1980\" month=\"5\" day=\"17\"/>"
				+ "<date-of-expiry year=\"2031\" month=\"1\" day=\"31\"/>");
		// %tF formats the Calendar as year-month-day, with month and day zero-padded.
		assertEquals("1980-05-17", String.format("%tF", keys.getDateOfBirth()));
		assertEquals("2031-01-31", String.format("%tF", keys.getDateOfExpiry()));
		// without a day both stay as they were (today), not the given year and month with today's day
		keys = parse("<date-of-birth year=\"1903\" month=\"5\"/><date-of-expiry year=\"2097\" month=\"1\"/>");
		// Both years lie far from any present year, so a date left at today cannot match them by
		// chance.
		assertNotEquals(1903, keys.getDateOfBirth().get(Calendar.YEAR));
		assertNotEquals(2097, keys.getDateOfExpiry().get(Calendar.YEAR));
	}
}
