/*
 * Checks the Settings screen. Each option shows its stored state as "(x)" or "( )", Save stores
 * the "settings" XML and applies its side effects, and Back discards. The autostart option is
 * checked through the enabled state of the NFCTagInfoTagDetectionAlias component, and the debug
 * option through the default uncaught-exception handler. restoreHandler uninstalls CrashHandler
 * after every test so that an installed handler does not leak into later tests.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import at.valtedor.android.util.CrashHandler;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Option labels exactly as rendered, matched against phone.screen().
	 */
	private static final String AUTOSTART = "Start automatically when a tag is detected";
	private static final String ADVANCED = "Show advanced options";
	private static final String FALLBACK = "Fallback intent fix (show the app chooser if no other app matches the tag)";
	private static final String DEBUG = "Debug exception handler (save crash reports)";

	@After
	public void restoreHandler() {
		CrashHandler.uninstall();
	}

	/**
	 * Reads the enabled state of the alias component in the app's package; autostart switches it.
	 */
	private static int alias(Phone phone) {
		return phone.app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(phone.app, NFCTagInfo.class.getPackage().getName() + ".NFCTagInfoTagDetectionAlias"));
	}

	/** Job 1: each option shows its stored state, advanced options shows its groups, Save stores, Back discards. */
	@Test
	public void optionsShownSavedAndDiscarded() {
		Phone phone = new Phone(true);
		phone.start();
		phone.pick("Settings");
		// Without advanced options, only autostart and advanced appear; fallback and debug are
		// hidden.
		assertTrue(phone.screen(), phone.screen().contains("(x) " + AUTOSTART + "\n( ) " + ADVANCED + "\n[Save]"));
		phone.press(ADVANCED);
		// Once advanced options are shown, the defaults are fallback on and debug off.
		assertTrue(phone.screen(), phone.screen().contains("(x) " + ADVANCED + "\n(x) " + FALLBACK + "\n( ) " + DEBUG + "\n[Save]"));
		phone.press(AUTOSTART);
		phone.press(FALLBACK);
		phone.press("Save");
		// Autostart was turned off, so Save disables the alias component.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias(phone));
		String xml = Screens.stored(phone, "settings");
		assertTrue(xml, xml.contains("<advanced-options value=\"true\" />") && xml.contains("<fix-fallback-intent value=\"false\" />")
				&& xml.contains("<debug-exception-handler value=\"false\" />"));

		phone.pick("Settings");
		String shown = "( ) " + AUTOSTART + "\n(x) " + ADVANCED + "\n( ) " + FALLBACK + "\n( ) " + DEBUG + "\n[Save]";
		assertTrue(phone.screen(), phone.screen().contains(shown));
		phone.press(AUTOSTART);
		phone.press(FALLBACK);
		phone.press(ADVANCED);
		// Three changes and then Back: neither the XML nor the alias state may change, and
		// reopening must show the saved state again.
		phone.back();
		assertEquals(xml, Screens.stored(phone, "settings"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias(phone));
		phone.pick("Settings");
		assertTrue(phone.screen(), phone.screen().contains(shown));
		phone.press(AUTOSTART);
		phone.press("Save");
		// Turning autostart back on and saving enables the alias again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias(phone));
	}

	/**
	 * The debug exception handler: Save installs CrashHandler; a crash with no external storage is kept in the app's
	 * files and copied out as a .stacktrace file at the next start.
	 */
	@Test
	public void crashReportKeptThenCopiedOut() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		phone.pick("Settings");
		phone.press(ADVANCED);
		phone.press(DEBUG);
		phone.press("Save");
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// The installed handler is called directly instead of crashing a thread, so the test keeps
		// running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		// With external storage not mounted, the report is kept as lasterror.stacktrace in the
		// app's files directory.
		File last = new File(phone.app.getFilesDir(), "lasterror.stacktrace");
		assertTrue(Screens.read(last).contains("java.lang.IllegalStateException: boom"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((NFCTagInfoApplication) phone.app).onCreate(); // the next start of the app
		assertFalse(last.exists());
		File[] out = phone.app.getExternalFilesDir(null).listFiles();
		assertEquals(1, out.length);
		// The kept file is gone and exactly one file was written, named with 17 digits and the
		// .stacktrace suffix.
		assertTrue(out[0].getName(), out[0].getName().matches("\\d{17}\\.stacktrace"));
		assertTrue(Screens.read(out[0]).contains("java.lang.IllegalStateException: boom"));
	}
}
