/*
 * Parses MRZ strings of the three ICAO layouts, TD3, TD2 and TD1, and compares their fields and
 * BAC key with those that dates entered by the user give. The tests also cover a document number
 * longer than nine characters, a name field without the "<<" separator, and input too short to
 * parse.
 */
package at.valtedor.android.passport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MRZ layouts of ICAO Doc 9303 parts 4 to 6 (its specimens) and the BAC key from the MRZ. */
@RunWith(RobolectricTestRunner.class)
public class MrzRecordTest {
	/**
	 * Joins nine values with "|". Because a null would print as "null", the all-empty result later
	 * shows that every getter returns "" for unparsed input.
	 */
	private static String fields(MrzRecord mrz) {
		return String.join("|", mrz.getDocumentCode() + mrz.getDocumentSubtype(), mrz.getIssuingState(), mrz.getPrimaryIdentifier(),
				mrz.getSecondaryIdentifier(), mrz.getDocumentNumber(), mrz.getNationality(), mrz.getBirthDate(), mrz.getSex(),
				mrz.getExpiryDate());
	}

	/** The key the user's BAC data gives (month 0-based, as in Set keys). */
	private static byte[] key(String number, int... dates) {
		// dates[0..2] are the birth date and dates[3..5] the expiry date.
		return new MrzRecord(number, new GregorianCalendar(dates[0], dates[1], dates[2]), new GregorianCalendar(dates[3], dates[4], dates[5]))
				.getKeyHash();
	}

	@Test
	public void threeLayoutsGiveTheirFieldsAndTheBacKey() {
		MrzRecord td3 = new MrzRecord("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<" + "L898902C36UTO7408122F1204159ZE184226B<<<<<10");
		assertEquals("P|UTO|ERIKSSON|ANNA MARIA|L898902C3|UTO|740812|F|120415", fields(td3));
		// (1974, 7, 12) is 12 August because the month is 0-based, matching 740812 in the MRZ. The
		// parsed record and the user entry give the same key.
		assertArrayEquals(key("L898902C3", 1974, 7, 12, 2012, 3, 15), td3.getKeyHash());
		MrzRecord td2 = new MrzRecord("I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<" + "D231458907UTO7408122F1204159<<<<<<<6");
		assertEquals("I|UTO|ERIKSSON|ANNA MARIA|D23145890|UTO|740812|F|120415", fields(td2));
		assertArrayEquals(key("D23145890", 1974, 7, 12, 2012, 3, 15), td2.getKeyHash());
		// TD1 consists of three lines of 30 characters, with the names in the third line.
		MrzRecord td1 = new MrzRecord("I<UTOD231458907<<<<<<<<<<<<<<<" + "7408122F1204159UTO<<<<<<<<<<<6" + "ERIKSSON<<ANNA<MARIA<<<<<<<<<<");
		assertEquals("I|UTO|ERIKSSON|ANNA MARIA|D23145890|UTO|740812|F|120415", fields(td1));
		assertArrayEquals(key("D23145890", 1974, 7, 12, 2012, 3, 15), td1.getKeyHash());
	}

	@Test
	public void longDocumentNumberAndOtherLengths() {
		// a 12-character number runs on in the optional data, followed by its check digit
		MrzRecord td1 = new MrzRecord("I<UTOD23145890<7349<<<<<<<<<<<" + "3407127M9507122UTO<<<<<<<<<<<2" + "STEVENSON<<PETER<JOHN<<<<<<<<<");
		assertEquals("I|UTO|STEVENSON|PETER JOHN|D23145890734|UTO|340712|M|950712", fields(td1));
		// Month 6 is July, matching 340712 and 950712.
		assertArrayEquals(key("D23145890734", 1934, 6, 12, 1995, 6, 12), td1.getKeyHash());
		// a truncated name fills the name field without a "<<"
		MrzRecord truncated = new MrzRecord("P<UTOABCDEFGHIJKLMNOPQRSTUVWXYZ<ABCDEFGHIJKL" + "L898902C36UTO7408122F1204159ZE184226B<<<<<10");
		// Without "<<", the whole field goes to the primary identifier and the secondary
		// identifier is empty.
		assertEquals("P|UTO|ABCDEFGHIJKLMNOPQRSTUVWXYZ ABCDEFGHIJKL||L898902C3|UTO|740812|F|120415", fields(truncated));
		MrzRecord wrong = new MrzRecord("P<UTOERIKSSON<<ANNA<MARIA");
		assertEquals("||||||||", fields(wrong));
		// A record that did not parse gives no key at all.
		assertNull(wrong.getKeyHash());
	}
}
