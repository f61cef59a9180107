/*
 * Decodes a DESFire transit card into CardType entries and compares each entry's name and info
 * items, flattened by items, with expected text. CardType.detectCards returns the types in an
 * array that is checked in order. Timestamps print in the default time zone, so the test pins that
 * zone to UTC and restores the saved one afterwards.
 */
package at.valtedor.android.desfire;

import static org.junit.Assert.assertEquals;

import android.nfc.tech.IsoDep;

import java.nio.file.Paths;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.taginfo.MemoryInfoItem;
import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class CardTypeTest {
	/**
	 * The zone is saved when the test instance is made, before the test changes the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		// TimeZone.setDefault affects the whole JVM, so without this the UTC setting would carry
		// over into tests that run later.
		TimeZone.setDefault(zone);
	}

	@Test
	public void transitCardsDecode() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		CardChannel channel = new CardChannel(IsoDep.get(new StandInTag(Paths.get("stubs/cards/desfire-transit.card")).tag()));
		channel.detectMode();
		DesfireApplication card = new DesfireApplication(channel, CardChannel.ZEROS8);
		assertEquals("Trip History", card.getApplication(1).getFile(3).getLabel());
		CardType[] found = CardType.detectCards(card);
		assertEquals(3, found.length);
		assertEquals("NORTIC Card\nformatCode=0\ncountryCode=578 Norway\ncardIdVariant=Card ID number (32 bits)\ncardIdNumber32bits=123456789\n"
				+ "validUntil=2024-05-19\napplicationOwnerId=5\napplicationRetailerId=42\ncardKeyVersion=1\n", items(found[0]));
		assertEquals("ORCA Card\ncardIdNumber=662316\ncurrentBalance=38.10\n"
				+ "tripHistoryItem_0=2013-05-31 18:02:30 +0000,4,545,2.50,40.85 King County Metro Transit\n"
				+ "tripHistoryItem_1=2013-06-01 07:15:00 +0000,7,550,2.75,38.10 Sound Transit\n", items(found[1]));
		assertEquals("Clipper Card\ncardIdNumber=1234567890\ncurrentBalance=27.00\n"
				+ "tripHistoryItem_0=2014-03-15 08:30:00 +0000,4,0,16,34,4.00 Bay Area Rapid Transit\n"
				+ "tripHistoryItem_32=2014-03-16 17:45:10 +0000,18,38,0,0,2.25 San Francisco Municipal\n"
				+ "refillHistoryItem_0=2014-03-01 12:00:00 +0000,4,74565,20.00 Bay Area Rapid Transit\n", items(found[2]));
	}

	/** Name, then each item as name=value, with the operator or country name of its HTML value. */
	private static String items(CardType card) {
		String s = card.getName() + "\n";
		for (MemoryInfoItem item : card.getInfoItems()) {
			String html = item.getHtmlValue();
			// The (?s) flag lets .* run across line breaks. replaceAll keeps only the text after
			// "operator:</i> " up to the next tag, and leaves the HTML whole when that marker is
			// missing.
			s += item.getName() + "=" + item.getValue() + (html == null ? "" : " " + html.replaceAll("(?s).*operator:</i> ([^<]*)<.*", "$1")) + "\n";
		}
		return s;
	}
}
