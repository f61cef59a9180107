package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.nfc.tag.CardCredentials;
import at.valtedor.common.HexCodec;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class KeySetupTest {
	private static final int KEY_A = R.id.pref_mifareclassic_access_keya;

	/**
	 * Job 2: hex keys typed (other characters refused, a short key padded with zeros), a per-sector key through the
	 * sector spinner (advanced options only), the passport number and birth date; Save stores them, Back discards.
	 */
	@Test
	public void keysTypedSavedAndDiscarded() {
		Phone phone = new Phone(true);
		phone.start();
		phone.pick("Set keys");
		// The per-sector option is hidden until advanced options have been turned on and saved in
		// Settings, which the next steps do before reopening Set keys.
		assertFalse(phone.screen(), phone.screen().contains("Use a separate key pair"));
		phone.back();
		phone.pick("Settings");
		phone.press("Show advanced options");
		phone.press("Save");
		phone.pick("Set keys");
		Activity keys = phone.top();
		// Typing goes key by key through the field's filters. Colon, space and dash are refused
		// and lower case comes out upper case. The field holds at most 12 hex characters, so the
		// trailing "ff" is dropped: "a0:a1 a2-a3a4a5ff" ends as "A0A1A2A3A4A5".
		assertEquals("A0A1A2A3A4A5", Screens.type(keys, KEY_A, "a0:a1 a2-a3a4a5ff"));
		// Only 4 hex characters are typed here; the saved key B below is zero-padded to 12 as
		// b0b100000000.
		Screens.type(keys, R.id.pref_mifareclassic_access_keyb, "b0b1");
		phone.press("Use a separate key pair for each sector");
		Spinner sectors = keys.findViewById(R.id.pref_mifareclassic_sectorselect);
		// Sector 3 is selected before its field is edited, so the key A typed next is kept for
		// sector 3 only.
		sectors.setSelection(3);
		phone.follow();
		Screens.type(keys, KEY_A, "333333333333");
		sectors.setSelection(5);
		phone.follow();
		// Sector 5 was never edited, so its field shows the all-zero default rather than sector
		// 3's key.
		assertEquals("000000000000", ((TextView) keys.findViewById(KEY_A)).getText().toString());
		Screens.type(keys, R.id.pref_epassport_number, "X1234567");
		((DatePicker) keys.findViewById(R.id.pref_epassport_birthdate)).updateDate(1980, Calendar.FEBRUARY, 29);
		phone.press("Save");

		// Reading the stored XML back checks what Save actually wrote, not what the screen shows;
		// keys come back as lower-case hex.
		CardCredentials saved = CardCredentials.fromXml(Screens.stored(phone, "keysets"));
		assertEquals("a0a1a2a3a4a5", HexCodec.toHex(saved.getKeyA()));
		assertEquals("b0b100000000", HexCodec.toHex(saved.getKeyB()));
		assertTrue(saved.isUseFullKeyset());
		assertEquals("333333333333", HexCodec.toHex(saved.getKeySetA()[3]));
		assertEquals("000000000000", HexCodec.toHex(saved.getKeySetA()[5]));
		assertEquals("X1234567", saved.getPassportNumber());
		// %tF formats as year-month-day; the leap day 29 February 1980 is stored as entered.
		assertEquals("1980-02-29", String.format("%tF", saved.getDateOfBirth()));

		phone.pick("Set keys");
		Screens.type(phone.top(), R.id.pref_epassport_number, "Y7654321");
		// Back leaves without saving, so both the stored XML and the application's in-memory key
		// sets keep X1234567.
		phone.back();
		assertEquals("X1234567", CardCredentials.fromXml(Screens.stored(phone, "keysets")).getPassportNumber());
		assertEquals("X1234567", ((NFCTagInfoApplication) phone.app).getKeySets().getPassportNumber());
	}

	/** A passport read with wrong BAC data shows a hint; its tap opens Set keys scrolled to the ePassport section. */
	@Test
	public void passportHintOpensPassportSection() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		phone.tap("passport-jpeg.card");
		phone.press("Show ePassport");
		Screens.tap(phone, "Tap here to set up the correct authentication keys");
		assertTrue(phone.top() instanceof PrefsKeySetup);
		// The scroll target is the top of the ePassport anchor view. It must be above 0 for the
		// equality check below to prove that a real scroll happened.
		int top = phone.top().findViewById(R.id.scroll_position_epassport).getTop();
		assertTrue(top > 0);
		assertEquals(top, phone.top().findViewById(R.id.scroll_view).getScrollY());
	}

	/** Menu Save key set writes keyset.xml (asking before overwriting it); Load key set reads one into the screen. */
	@Test
	public void keySetFileSavedAndLoaded() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		phone.pick("Set keys");
		Activity keys = phone.top();
		Screens.type(keys, KEY_A, "A0A1A2A3A4A5");
		phone.pick("Save key set");
		phone.press("Save");
		File file = new File(phone.app.getFilesDir(), "keyset.xml");
		assertTrue(Screens.read(file).contains("<keypair sector=\"default\" key_a=\"a0a1a2a3a4a5\""));

		Screens.type(keys, KEY_A, "B0B1B2B3B4B5");
		phone.pick("Save key set");
		phone.press("Save");
		// Saving under the same name again asks before overwriting; phone.screen() renders a
		// dialog as "-- dialog" followed by its title, message and buttons.
		assertTrue(phone.screen(), phone.screen().contains("-- dialog\nFile exists\nOverwrite the existing file?\n[No]\n[Yes]"));
		// BUTTON_NEGATIVE is [No], so the file keeps the first key.
		Screens.dialog(phone, DialogInterface.BUTTON_NEGATIVE);
		// Back dismisses the save screen and must return to the same Set keys activity.
		phone.back();
		assertEquals(keys, phone.top());
		assertTrue(Screens.read(file).contains("key_a=\"a0a1a2a3a4a5\""));

		phone.pick("Load key set");
		// Loading replaces the typed B0B1B2B3B4B5 in the field with the file's key, shown in upper
		// case.
		Screens.row(phone, "keyset.xml");
		phone.press("Open");
		assertEquals("A0A1A2A3A4A5", ((TextView) keys.findViewById(KEY_A)).getText().toString());
	}
}
