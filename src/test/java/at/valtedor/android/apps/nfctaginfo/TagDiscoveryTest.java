/*
 * Checks what happens when a tag reaches the app. A tap on the open app is read into TagViewer
 * with passing notice dialogs, and a tag lost mid-read gives a coloured warning. A launch by the
 * NFC service through the alias is either handed to the app chooser as TAG_DISCOVERED or read
 * directly as TECH_DISCOVERED. launchWith drives one such launch and returns the main screen that
 * handled it; the action of its intent shows which path was taken. installTagApp adds other apps'
 * tech lists to change how many apps match the tag.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.nfc.NfcAdapter;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class TagDiscoveryTest {
	private final StandInTag card;

	public TagDiscoveryTest() throws Exception {
		// JUnit creates a new instance for each test, so the removeAfter set on card in one test
		// does not carry over to the others.
		card = new StandInTag(Paths.get("stubs/cards/ntag213.card"));
	}

	@Test
	public void tagTappedOnTheOpenAppIsReadAndShownInTheViewer() {
		Phone phone = new Phone(true);
		phone.start();
		assertTrue(phone.tap(card) instanceof TagViewer);
		// The first dialog shown is the "Reading tag" progress dialog, which must be closed once
		// reading is over.
		Dialog reading = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Reading tag", shadowOf((AlertDialog) reading).getTitle().toString());
		assertFalse(reading.isShowing());
		String root = phone.screen();
		assertTrue(root, root.contains("-- dialog\nNew tag detected\n[OK]"));
		// Each technology layer read gets its own section with its buttons.
		for (String section : new String[] { "RF technology type A\n[Show tag information]",
				"NFC Forum Type 2 Tag\n[Show NDEF information]\n[Show NDEF message]",
				"NTAG213\n[Show memory information]" })
			assertTrue(root, root.contains(section));
		// After 1700, the "New tag detected" notice is gone.
		phone.pass(1700);
		assertFalse(phone.screen().contains("New tag detected"));

		phone.back();
		assertTrue(phone.top() instanceof NFCTagInfo);
		// Going back to the main screen clears the application's current tag.
		assertNull(((NFCTagInfoApplication) phone.app).getCurrentTag());
	}

	@Test
	public void tagLeavingTheFieldMidReadShowsTheRedTagLostDialog() {
		Phone phone = new Phone(true);
		phone.start();
		card.removeAfter(10);
		phone.tap(card);
		assertTrue(phone.screen(), phone.screen().contains("New tag detected\nThe tag was lost while reading. Some data may be missing.\n[OK]"));
		Spanned lost = (Spanned) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
		assertEquals(0xffcc0000, lost.getSpans(0, lost.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		// The lost notice stays longer: it is still shown after 1700 and gone after 2500 in all.
		phone.pass(1700);
		assertTrue(phone.screen().contains("The tag was lost"));
		phone.pass(800);
		assertFalse(phone.screen().contains("The tag was lost"));
	}

	/** The NFC service launches the app for the tag through the alias; returns the screen that read it. */
	private static Activity launchWith(Phone phone, StandInTag tag) {
		phone.open(tag.intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.setClassName(phone.app, phone.app.getPackageName() + ".NFCTagInfoTagDetectionAlias"));
		// The viewer must follow the main screen that received the intent.
		assertTrue(phone.waitForScreenAfter(phone.top() instanceof NFCTagInfo ? phone.top() : null) instanceof TagViewer);
		assertTrue(phone.press("Show tag information"));
		assertTrue(phone.screen(), phone.screen().contains("NTAG213\nManufacturer\nNXP Semiconductors (Germany)\n"));
		assertTrue(phone.screen().contains("android.nfc.tech.NfcA,\nandroid.nfc.tech.MifareUltralight,\nandroid.nfc.tech.Ndef\n"));
		phone.back();
		// The second-last started screen is the one that handled the launch; it must still be
		// alive after Back from the viewer.
		Activity reader = phone.started.get(phone.started.size() - 2);
		assertTrue(reader instanceof NFCTagInfo && !reader.isFinishing());
		return reader;
	}

	@Test
	public void launchIntentGoesToTheChooserUnlessSeveralAppsMatchOrTheFixIsOff() {
		Phone phone = new Phone(true);
		phone.start();
		// The main screen is closed, so the launch below starts from outside the app.
		phone.press("Close");
		// only this app's alias matches: handed to the chooser as TAG_DISCOVERED, where the user picks this app
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, launchWith(phone, card).getIntent().getAction());
		phone.back();

		// with the fix off, the launch intent is read directly
		phone.pick("Settings");
		phone.press("Show advanced options");
		// This press switches the fallback fix off before saving.
		phone.press("Fallback intent fix (show the app chooser if no other app matches the tag)");
		phone.press("Save");
		phone.press("Close");
		assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, launchWith(phone, card).getIntent().getAction());
	}

	@Test
	public void onlyAppsWhoseTechListTheTagFulfilsCount() {
		Phone phone = new Phone(true);
		phone.start();
		phone.press("Close");
		// these ask for a tech the tag lacks, or for none
		phone.installTagApp("com.example.classic", "<resources><tech-list><tech>android.nfc.tech.NfcA</tech>"
				+ "<tech>android.nfc.tech.MifareClassic</tech></tech-list><tech-list/></resources>");
		// The first list asks for MifareClassic, which the tag lacks, and the empty second list
		// matches nothing, so this app is still the only match.
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, launchWith(phone, card).getIntent().getAction());
		phone.back();
		phone.press("Close");
		// the tag has every tech of the second list: two apps match, so the app reads the tag itself
		phone.installTagApp("com.example.ndef", "<resources><tech-list><tech>android.nfc.tech.NfcB</tech></tech-list>"
				+ "<tech-list><tech>android.nfc.tech.Ndef</tech><tech>android.nfc.tech.NfcA</tech></tech-list></resources>");
		// The second list, Ndef and NfcA, is fully among the tag's techs, and one fulfilled list
		// is enough for a match.
		assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, launchWith(phone, card).getIntent().getAction());
	}
}
