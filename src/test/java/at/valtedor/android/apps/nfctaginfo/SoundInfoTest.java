/*
 * Checks the notification-sound overlay on the main NFCTagInfo screen, which is shown on Android
 * 4.0 only. android40 fakes the release string and clears AndroidVersion's cached INSTANCE so that
 * the release is read again. forgetVersion clears it after each test so that later tests read
 * their own release. played() waits for the threads the sound buttons start before the SoundPool
 * shadow's playback counts are checked.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import at.valtedor.android.util.AndroidVersion;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SoundInfoTest {
	private static final String OVERLAY = "Notification sounds\nPlay the sounds to test them.\n[Play success sound]\n"
			+ "[Play failure sound]\n( ) Do not show this again\n[OK]\n";

	/** The overlay is shown on Android 4.0 only, as AndroidVersion reads Build.VERSION.RELEASE once. */
	@Before
	public void android40() {
		ShadowBuild.setVersionRelease("4.0.4");
		// Without this reset, an instance cached by an earlier test would keep its release.
		ReflectionHelpers.setStaticField(AndroidVersion.class, "INSTANCE", null);
	}

	@After
	public void forgetVersion() {
		ReflectionHelpers.setStaticField(AndroidVersion.class, "INSTANCE", null);
	}

	/** Waits until the sound threads the buttons started have played both their sounds. */
	private static void played() throws InterruptedException {
		// Thread.getAllStackTraces lists live threads only: finished sound threads are skipped and
		// running ones are waited for, so the counts below are complete.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SuccessSoundPlayThread || t instanceof FailureSoundPlayThread)
				t.join();
	}

	private static int count(ShadowSoundPool pool, int sound) {
		// Number of times this raw resource was played on the pool.
		return pool.getResourcePlaybacks(sound).size();
	}

	/** Job 6: success and failure sounds play; OK closes; "do not show again" unticked keeps it, ticked turns it off. */
	@Test
	public void overlayPlaysSoundsAndTurnsOff() throws Exception {
		Phone phone = new Phone(true);
		NFCTagInfo main = (NFCTagInfo) phone.start();
		assertTrue(phone.screen(), phone.screen().contains("Scan a tag\n" + OVERLAY + "[Close]"));
		// The shadow of the main screen's soundPool records every play.
		ShadowSoundPool pool = shadowOf(main.soundPool);
		phone.press("Play success sound");
		played();
		// Success plays the start sound and then the end sound; failure plays start and then
		// error, so start reaches 2 after both buttons.
		assertEquals(1, count(pool, R.raw.nfcsound_start));
		assertEquals(1, count(pool, R.raw.nfcsound_end));
		assertEquals(0, count(pool, R.raw.nfcsound_error));
		phone.press("Play failure sound");
		played();
		assertEquals(2, count(pool, R.raw.nfcsound_start));
		assertEquals(1, count(pool, R.raw.nfcsound_error));

		// OK closes the overlay and releases the pool, leaving soundPool null.
		phone.press("OK");
		assertFalse(phone.screen(), phone.screen().contains("Notification sounds"));
		assertNull(main.soundPool);
		phone.pick("Settings");
		// Leaving "do not show this again" unticked keeps the option on, so going back to the main
		// screen shows the overlay again.
		assertTrue(phone.screen(), phone.screen().contains("(x) Show the notification sound test\n[Save]"));
		phone.back();
		assertTrue(phone.screen(), phone.screen().contains(OVERLAY));
		phone.press("Do not show this again");
		phone.press("OK");
		// Ticking it before OK stores show-sound-info false; after Settings and Back, the overlay
		// stays away.
		String xml = Screens.stored(phone, "settings");
		assertTrue(xml, xml.contains("<show-sound-info value=\"false\" />"));
		phone.pick("Settings");
		assertTrue(phone.screen(), phone.screen().contains("( ) Show the notification sound test\n[Save]"));
		phone.back();
		assertFalse(phone.screen(), phone.screen().contains("Notification sounds"));
	}
}
