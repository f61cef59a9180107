/*
 * Drives the app through Phone. It opens About from the menu and checks the name and build line.
 * It visits the licence and recent-changes screens, returning from each. Finally it presses the
 * link button and checks that an ACTION_VIEW intent carrying the button's text was sent out.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {
	/**
	 * Job 3: name, version and build with "debug build" (the signature check has not matched); Licence and Recent
	 * changes in their non-initial form (Back); the URL button opens the browser with its text.
	 */
	@Test
	public void aboutShowsBuildAndOpensScreens() {
		Phone phone = new Phone(true);
		phone.start();
		phone.pick("About");
		assertTrue(phone.screen(), phone.screen().contains("NFC TagInfo  (Version 1.0)\nAbout (Build 1, debug build)\n"));
		phone.press("License");
		assertTrue(phone.screen(), phone.screen().startsWith("== LicenseDialog")
				&& phone.screen().contains("<web file:///android_asset/license.html>\n[Back]\n"));
		// The licence screen is left with its Back button and the changes screen with the device
		// back key, so both ways of returning are covered.
		phone.press("Back");
		assertTrue(phone.top() instanceof AboutDialog);
		phone.press("Recent changes");
		assertTrue(phone.screen(), phone.screen().startsWith("== RecentChangesDialog")
				&& phone.screen().contains("<web file:///android_asset/recentchanges.html>\n[Back]\n"));
		phone.back();
		assertTrue(phone.top() instanceof AboutDialog);
		String url = "market://details?id=at.valtedor.android.apps.nfctaginfo";
		phone.press(url);
		// phone.outside collects intents that leave the app; the last one belongs to the link.
		Intent browser = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		phone.press("Back");
		assertTrue(phone.top() instanceof NFCTagInfo);
	}
}
