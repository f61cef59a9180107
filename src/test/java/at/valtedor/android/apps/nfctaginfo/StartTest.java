package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsLicenceAndRecentChangesOnceThenGoesOnWithTheTag() throws Exception {
		Phone phone = new Phone(true);
		// Mode 0 is Context.MODE_PRIVATE, the same file the app keeps its settings in.
		SharedPreferences stored = phone.app.getSharedPreferences("application.settings", 0);
		// the first start comes with a tag: it must still be read once the screens are through
		phone.open(new StandInTag(Paths.get("stubs/cards/ntag213.card")).intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.setClassName(phone.app, phone.app.getPackageName() + ".NFCTagInfoTagDetectionAlias"));
		// The licence comes first even though the start carries a tag.
		assertTrue(phone.screen(), phone.top() instanceof LicenseDialog);
		assertTrue(phone.screen().contains("<web file:///android_asset/license.html>"));
		assertTrue(phone.press("Accept"));
		// Accept records eula_accepted, so the licence is not shown on later starts.
		assertTrue(stored.getBoolean("eula_accepted", false));
		assertTrue(phone.screen(), phone.top() instanceof RecentChangesDialog);
		assertTrue(phone.screen().contains("<web file:///android_asset/recentchanges.html>"));
		assertTrue(phone.press("Continue"));
		// Continue stores recentchanges_index as 1, which marks the changes as seen.
		assertEquals(1, stored.getInt("recentchanges_index", 0));
		// The main screen is passed in if it is on top, otherwise null; the screen that follows it
		// must be the viewer for the tag held back during the licence screens.
		Activity viewer = phone.waitForScreenAfter(phone.top() instanceof NFCTagInfo ? phone.top() : null);
		assertTrue(phone.screen(), viewer instanceof TagViewer && phone.screen().contains("NTAG213"));

		phone.back();
		assertTrue(phone.press("Close"));
		// After Back to main and Close, a launch must start exactly one activity, the main screen,
		// with no licence or changes screen in between.
		int before = phone.started.size();
		assertTrue(phone.launch() instanceof NFCTagInfo);
		assertEquals(1, phone.started.size() - before);
	}

	@Test
	public void waitingScreenShowsTheNfcStatusAndOpensTheWirelessSettings() {
		Phone phone = new Phone(false);
		Activity waiting = phone.start();
		TextView message = waiting.findViewById(R.id.message);
		TextView extra = waiting.findViewById(R.id.message_extra);
		assertEquals("NFC is off", message.getText().toString());
		Spanned text = (Spanned) message.getText();
		// The status text carries a ForegroundColorSpan with this colour, so it is styled rather
		// than plain.
		assertEquals(0xffcc0000, text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals("Tap here to change the wireless settings", extra.getText().toString());
		assertEquals(View.VISIBLE, extra.getVisibility());

		// The tap sends one intent outside the app, the wireless settings.
		waiting.findViewById(R.id.click_container).performClick();
		phone.follow();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, phone.outside.get(0).getAction());
		// the user turns NFC on in the settings and comes back
		phone.setNfc(true);
		// NFC is turned on before the result arrives; on the result the screen checks again, shows
		// "Scan a tag" and hides the hint.
		shadowOf(waiting).receiveResult(phone.outside.get(0), Activity.RESULT_OK, null);
		assertEquals("Scan a tag", message.getText().toString());
		assertEquals(View.GONE, extra.getVisibility());
		waiting.findViewById(R.id.click_container).performClick();
		phone.follow();
		// With NFC on, tapping the message opens nothing outside; the count stays 1.
		assertEquals(1, phone.outside.size());

		// Menu entries of the waiting screen, in order.
		assertEquals(Arrays.asList("NFC settings", "Settings", "About", "Set keys"), phone.menu());
		assertTrue(phone.pick("NFC settings"));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, phone.outside.get(1).getAction());
	}

	@Test
	public void reopeningTheAppReturnsToTheLastScreen() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		StandInTag card = new StandInTag(Paths.get("stubs/cards/ntag213.card"));
		phone.tap(card);
		// 3000 is more than the 1700 after which TagDiscoveryTest finds the "New tag detected"
		// notice gone, so its absence after the launch shows it is not raised again.
		phone.pass(3000);
		assertTrue(phone.launch() instanceof TagViewer);
		assertFalse(phone.screen().contains("New tag detected"));
		assertTrue(phone.screen().contains("NTAG213"));
		// from the recent apps, the launch intent comes again with its old tag: not read again
		assertTrue(phone.open(card.intent(NfcAdapter.ACTION_TECH_DISCOVERED).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
				.setClassName(phone.app, phone.app.getPackageName() + ".NFCTagInfoTagDetectionAlias")) instanceof TagViewer);
		// The intent marked FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY returns to the viewer without a
		// new read notice.
		assertFalse(phone.screen().contains("New tag detected"));

		phone.back();
		assertTrue(phone.top() instanceof NFCTagInfo);
		// About and Set keys each become the screen a relaunch returns to; after Back from Set
		// keys, the main screen does.
		assertTrue(phone.pick("About"));
		assertTrue(phone.launch() instanceof AboutDialog);
		phone.back();
		assertTrue(phone.pick("Set keys"));
		assertTrue(phone.launch() instanceof PrefsKeySetup);
		phone.back();
		assertTrue(phone.launch() instanceof NFCTagInfo);
	}
}
