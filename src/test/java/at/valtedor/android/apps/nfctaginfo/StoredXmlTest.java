/*
 * Checks the two XML forms kept in the preferences. The first is AppSettings.parse and toXml for
 * the four options. The second is CardCredentials as written by NFCTagInfoApplication.saveKeySets
 * and read by getKeySets or fromXml. flags() joins the four booleans in a fixed order into one
 * string, so a single assertEquals checks all of them.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.nfc.tag.CardCredentials;
import at.valtedor.common.HexCodec;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class StoredXmlTest {
	private static String flags(AppSettings s) {
		// Order is advanced, fallback, debug, show-sound-info; the leading "" makes + build a
		// string instead of failing on booleans.
		return "" + s.isAdvancedOptions() + s.isFixFallbackIntent() + s.isDebugExceptionHandler() + s.isShowSoundInfo();
	}

	/** Settings XML: a round trip; a bare option is false; names and values in any case; a cut-off rest keeps defaults. */
	@Test
	public void settingsXml() {
		AppSettings settings = new AppSettings();
		settings.setAdvancedOptions(true);
		settings.setFixFallbackIntent(false);
		settings.setShowSoundInfo(false);
		// The round trip keeps true, false, false, false; the defaults, seen in parse(null) below,
		// are false, true, false, true.
		assertEquals("truefalsefalsefalse", flags(AppSettings.parse(settings.toXml())));
		// Upper-case names and values are accepted, and the bare show-sound-info reads false. The
		// unknown element is ignored. The fallback element after the closing root tag is not read,
		// so fallback keeps its default true.
		assertEquals("truetruefalsefalse", flags(AppSettings.parse("<Settings><ADVANCED-OPTIONS value=\"TRUE\"/>"
				+ "<show-sound-info/><other value=\"false\"/></Settings><fix-fallback-intent value=\"false\"/>")));
		// Cut off inside an element: the fallback value before the cut is read as false, and the
		// rest keep their defaults.
		assertEquals("falsefalsefalsetrue", flags(AppSettings.parse("<settings><fix-fallback-intent value=\"false\"/><advanced-op")));
		// null yields the defaults.
		assertEquals("falsetruefalsetrue", flags(AppSettings.parse(null)));
	}

	/**
	 * Key-set XML as the app stores it: a round trip (sectors equal to the default pair left out, months 1-based); a
	 * key not 12 hex characters long is skipped, a keypair without sector is the default pair and fills the sectors
	 * not listed, even when it comes last.
	 */
	@Test
	public void keySetXml() {
		Phone phone = new Phone(true);
		NFCTagInfoApplication app = (NFCTagInfoApplication) phone.app;
		// Sector 3's key A has only 4 hex characters, so that whole keypair is skipped and sector
		// 3 takes the default pair listed after it; sector 4 keeps its own pair. The empty
		// passport-number gives "". Month 2 is read 1-based, and 30 February 1990 rolls over to 2
		// March.
		phone.app.getSharedPreferences("application.settings", Context.MODE_PRIVATE).edit().putString("keysets",
				"<keysets><keyset type=\"MifareClassic\"><keypair sector=\"3\" key_a=\"1111\" key_b=\"222222222222\"/>"
						+ "<keypair sector=\"4\" key_a=\"444444444444\" key_b=\"555555555555\"/>"
						+ "<keypair key_a=\"c0c1c2c3c4c5\" key_b=\"d0d1d2d3d4d5\"/></keyset>"
						+ "<keyset type=\"epassport\"><passport-number/><date-of-birth year=\"1990\" month=\"2\" day=\"30\"/>"
						+ "</keyset></keysets>").commit();
		CardCredentials keys = app.getKeySets();
		// The XML carries no use-keysets value, so per-sector keys stay off.
		assertFalse(keys.isUseFullKeyset());
		assertEquals("c0c1c2c3c4c5", HexCodec.toHex(keys.getKeyA()));
		assertEquals("c0c1c2c3c4c5d0d1d2d3d4d5", HexCodec.toHex(keys.getKeySetA()[3]) + HexCodec.toHex(keys.getKeySetB()[3]));
		assertEquals("444444444444555555555555", HexCodec.toHex(keys.getKeySetA()[4]) + HexCodec.toHex(keys.getKeySetB()[4]));
		assertEquals("", keys.getPassportNumber());
		assertEquals("1990-03-02", String.format("%tF", keys.getDateOfBirth()));

		keys = new CardCredentials();
		keys.setKeyA(HexCodec.fromHex("a0a1a2a3a4a5"));
		keys.setUseFullKeyset(true);
		// SECTOR_COUNT entries, all equal to key A except sector 7.
		byte[][] sets = new byte[CardCredentials.SECTOR_COUNT][];
		for (int i = 0; i < sets.length; i++)
			sets[i] = HexCodec.fromHex(i == 7 ? "070707070707" : "a0a1a2a3a4a5");
		keys.setKeySetA(sets);
		keys.setPassportNumber("X1234567");
		// setDateOfExpiry takes a 0-based Calendar month; the XML writes it as month="1".
		keys.setDateOfExpiry(2031, Calendar.JANUARY, 31);
		app.saveKeySets(keys);
		String xml = Screens.stored(phone, "keysets").replace("\r\n", "\n");
		// Only the default pair and the differing sector 7 are written, with key B as zeros and
		// two spaces of indent per level; \r\n is normalised to \n first.
		assertTrue(xml, xml.contains("<keypair sector=\"default\" key_a=\"a0a1a2a3a4a5\" key_b=\"000000000000\" />\n"
				+ "    <keypair sector=\"7\" key_a=\"070707070707\" key_b=\"000000000000\" />\n  </keyset>"));
		assertTrue(xml, xml.contains("<date-of-expiry year=\"2031\" month=\"1\" day=\"31\" />"));
		CardCredentials back = CardCredentials.fromXml(xml);
		assertTrue(back.isUseFullKeyset());
		assertEquals("070707070707", HexCodec.toHex(back.getKeySetA()[7]));
		// Sector 39 was left out of the XML and is filled from the default pair again; reading
		// index 39 requires SECTOR_COUNT to be at least 40.
		assertEquals("a0a1a2a3a4a5", HexCodec.toHex(back.getKeySetA()[39]));
		assertEquals("X1234567", back.getPassportNumber());
		assertEquals("2031-01-31", String.format("%tF", back.getDateOfExpiry()));
	}
}
