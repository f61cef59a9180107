/*
 * Checks the move from the legacy preference format to XML. In the legacy format a Java-serialised
 * ValueStore was written out as letters. legacy() builds such values by setting the fields of
 * NameValuePair and ValueStore reflectively, then serialising and encoding them. OverOlderVersion
 * plants these values in the preferences before the real onCreate runs, as an install over an
 * older version would leave them. The tests then check that the legacy keys are removed, that
 * "settings" and "keysets" XML replace them, and which legacy values are accepted.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import at.valtedor.android.nfc.tag.CardCredentials;
import at.valtedor.common.HexCodec;
import at.valtedor.common.NameValuePair;
import at.valtedor.common.ValueStore;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {
	/** A ValueStore of these names and values, serialised and written as the older versions stored it. */
	static String legacy(Object... namesAndValues) throws IOException {
		// Arguments alternate name and value; an odd count fails with
		// ArrayIndexOutOfBoundsException when reading i + 1.
		ArrayList<Object> entries = new ArrayList<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			NameValuePair pair = new NameValuePair();
			// The fields are set by reflection so that the serialised object holds exactly these
			// values and types.
			ReflectionHelpers.setField(pair, "name", namesAndValues[i]);
			ReflectionHelpers.setField(pair, "value", namesAndValues[i + 1]);
			entries.add(pair);
		}
		ValueStore store = new ValueStore();
		ReflectionHelpers.setField(store, "entries", entries);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes and flushes the stream before the bytes are taken.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(store);
		}
		StringBuilder text = new StringBuilder();
		// Each byte becomes two letters, high nibble first, each nibble 0 to 15 added to 'a'; byte
		// 0x3C, for example, gives 'd' then 'm'. The & 15 after the shift removes the sign
		// extension of negative bytes.
		for (byte b : bytes.toByteArray())
			text.append((char) ('a' + ((b >> 4) & 15))).append((char) ('a' + (b & 15)));
		return text.toString();
	}

	/** The app installed over an older version, which left its settings and key sets in the legacy form. */
	public static class OverOlderVersion extends NFCTagInfoApplication {
		@Override
		public void onCreate() {
			// The legacy values are committed synchronously before super.onCreate(), so the
			// application's start-up code already finds them.
			try {
				getSharedPreferences("application.settings", Context.MODE_PRIVATE).edit()
						.putString("general_settings", legacy("ADVANCED", true, "FIXFB", false))
						.putString("access_keys", legacy("MFCLASSIC_KEYA", HexCodec.fromHex("a0a1a2a3a4a5"),
								"PASSPORT_NO", "P1234567", "PASSPORT_DOB", new GregorianCalendar(1975, Calendar.MAY, 17)))
						.commit();
			} catch (IOException e) {
				// onCreate cannot throw a checked exception, so the IOException is wrapped.
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	/** Job 7: legacy settings become XML at start, legacy key sets when first used; the screens show them. */
	@Test
	@Config(application = OverOlderVersion.class)
	public void legacySettingsAndKeySetsMigrated() {
		Phone phone = new Phone(true);
		phone.start();
		// Settings are migrated at start: the legacy "general_settings" key is gone before any
		// screen is opened.
		assertNull(Screens.stored(phone, "general_settings"));
		String xml = Screens.stored(phone, "settings");
		assertTrue(xml, xml.contains("<advanced-options value=\"true\" />") && xml.contains("<fix-fallback-intent value=\"false\" />"));
		phone.pick("Settings");
		assertTrue(phone.screen(), phone.screen().contains("(x) Show advanced options\n"
				+ "( ) Fallback intent fix (show the app chooser if no other app matches the tag)\n"));
		phone.back();
		// Key sets are migrated only when first used. Set keys reads them, so "access_keys" is
		// checked as removed only after this screen.
		phone.pick("Set keys");
		// Key B was absent from the legacy data and shows the all-zero default.
		assertTrue(phone.screen(), phone.screen().contains("Key A\nA0A1A2A3A4A5\nKey B\n000000000000\n"));
		assertTrue(phone.screen(), phone.screen().contains("Document number\nP1234567\nDate of birth\n"));
		assertNull(Screens.stored(phone, "access_keys"));
		CardCredentials keys = CardCredentials.fromXml(Screens.stored(phone, "keysets"));
		assertEquals("P1234567", keys.getPassportNumber());
		assertEquals("1975-05-17", String.format("%tF", keys.getDateOfBirth()));
	}

	/** Legacy values of another type or size are ignored; unreadable legacy data is dropped for the defaults. */
	@Test
	public void legacyKeySetValuesChecked() throws Exception {
		Phone phone = new Phone(true);
		NFCTagInfoApplication app = (NFCTagInfoApplication) phone.app;
		// One entry short of SECTOR_COUNT, so the legacy per-sector array has the wrong size and
		// is ignored.
		byte[][] sets = new byte[CardCredentials.SECTOR_COUNT - 1][];
		Arrays.fill(sets, HexCodec.fromHex("111111111111"));
		// Only key B is usable here. Key A has 3 bytes, the use-keysets flag is a String, and the
		// passport number is an Integer, so all three fall back to defaults. Key B has 7 bytes and
		// is cut to its first six, b0b1b2b3b4b5.
		app.getSharedPreferences("application.settings", Context.MODE_PRIVATE).edit().putString("access_keys",
				legacy("MFCLASSIC_KEYA", new byte[] { 1, 2, 3 }, "MFCLASSIC_KEYB", HexCodec.fromHex("b0b1b2b3b4b5b6"),
						"MFCLASSIC_USE_KEYSETS", "true", "MFCLASSIC_KEYSETA", sets, "PASSPORT_NO", 1234)).commit();
		// This first use runs the key-set migration.
		CardCredentials keys = app.getKeySets();
		assertEquals("000000000000", HexCodec.toHex(keys.getKeyA()));
		assertEquals("b0b1b2b3b4b5", HexCodec.toHex(keys.getKeyB()));
		assertFalse(keys.isUseFullKeyset());
		assertEquals("000000000000", HexCodec.toHex(keys.getKeySetA()[0]));
		assertEquals("", keys.getPassportNumber());
		// The migrated result is written at once as keysets XML.
		assertTrue(Screens.stored(phone, "keysets").contains("key_a=\"000000000000\" key_b=\"b0b1b2b3b4b5\""));

		// Clearing the cached field makes the next getKeySets() read the preferences again, as a
		// new start of the app would.
		ReflectionHelpers.setField(app, "keySets", null); // the next start
		// Legacy data that cannot be read back; the migration drops it and the defaults remain.
		app.getSharedPreferences("application.settings", Context.MODE_PRIVATE).edit().remove("keysets")
				.putString("access_keys", "kkkkkkkk").commit();
		assertEquals("000000000000", HexCodec.toHex(app.getKeySets().getKeyB()));
		assertNull(Screens.stored(phone, "access_keys"));
		// With nothing read from the legacy data, no keysets XML is written either.
		assertNull(Screens.stored(phone, "keysets"));
	}
}
