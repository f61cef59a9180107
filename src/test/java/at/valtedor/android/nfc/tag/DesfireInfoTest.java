/*
 * Builds the viewer's DESFire screens in Robolectric from a card file and walks them the way a
 * user would. handOver starts the app on a Phone, makes a DesfireInfo from the card's IsoDep and a
 * TagInfoRenderer over it. addCardView fills a layout with the card's top entries. press finds a
 * button and has the renderer fill a new page with that button's details, and text flattens any
 * view tree into lines for comparison.
 */
package at.valtedor.android.nfc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.tech.IsoDep;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.android.taginfo.TagInfoRenderer;
import at.valtedor.android.taginfo.TreeNode;
import standin.Phone;
import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class DesfireInfoTest {
	/**
	 * This is the started Activity, used as the context of every view the test creates.
	 */
	private Activity screen;
	private TagInfoRenderer renderer;

	/**
	 * IsoTagInfo hands a card to DesfireInfo by its ATQA, which it compares with blank arrays
	 * (hidden strings), so a scan never gets there: the card is handed over here as IsoTagInfo
	 * would, and the viewer's DESFire screens are built from it as TagInfoCard and TagInfoView do.
	 */
	private DesfireInfo handOver(String card) throws Exception {
		// handOver sets screen and renderer, which press and the card view rely on, so each test
		// calls it first.
		screen = new Phone(true).start();
		DesfireInfo info = new DesfireInfo(IsoDep.get(new StandInTag(Paths.get(card)).tag()));
		renderer = new TagInfoRenderer(info, screen);
		return info;
	}

	@Test
	public void desfireCardShowsVersionApplicationsKeysFilesAndContents() throws Exception {
		handOver("stubs/cards/desfire.card");
		LinearLayout card = new LinearLayout(screen);
		renderer.addCardView(card);
		// Until a button is pressed, the card view holds only the name and its buttons; details
		// are built on each press.
		assertEquals("Mifare DESFire EV1\n[Show version information]\n[Show applications]\n", text(card));
		String version = text(press(card, "Show version information", 0));
		assertTrue(version, version.startsWith("Version information\nSerial number\n045a2b3c4d5e80\nBatch number\nba34567890\nProduction date\n2012-W23\n"));
		assertTrue(version, version.contains("Hardware type\n0x01 / 0x01 (Mifare DESFire)\n") && version.contains("Software version\n1.4\n")
				&& version.endsWith("Software memory size\n4096 bytes\n"));
		ViewGroup apps = press(card, "Show applications", 0);
		assertTrue(text(apps), text(apps).contains("AID EEEE10\nNFC Forum NDEF Tag Application\nAuthenticated with key 0\n0000000000000000 (DES)\n"));
		assertTrue(text(apps), text(apps).contains("AID 333231\nNot authenticated\n[Show key configuration]\n"));
		// This is the third Show key configuration button in tree order, and its screen lists each
		// key with its version.
		assertEquals("Key configuration\nKey configuration changeable\nyes\nMaster key required to create/delete files\nyes\n"
				+ "Master key required to list files\nyes\nMaster key changeable\nyes\nKey change access\nAuthenticate with key 0 (Application master key)\n"
				+ "Available keys\nKey 0 (Application master key): Key version 0\nKey 1: Key version 1\nKey 2: Key version 2\n",
				text(press(apps, "Show key configuration", 2)));
		ViewGroup files = press(apps, "Show files", 1);
		assertTrue(text(files), text(files).contains("File ID 02\nValue file with backup\nFile size: 4 bytes\nAccess mode: DES/3DES/AES enciphered\n"));
		// File 04 shows a read error in its entry, while its data is still reached through the
		// second Show data (ASCII) button below.
		assertTrue(text(files), text(files).contains("File ID 04\nLinear record file with backup\nFile size: 16 bytes\nAccess mode: DES/3DES/AES MAC\nError\nRead error\n"));
		assertEquals("Access conditions\nRead\nKey 1\nWrite\nKey 2\nRead and write\nKey 0 (Application master key)\n"
				+ "Change access rights\nKey 0 (Application master key)\n", text(press(files, "Show access conditions", 0)));
		assertEquals("Data (ASCII)\nHello, DESFire!!\n", text(press(files, "Show data (ASCII)", 0)));
		assertEquals("Data (ASCII)\nMACed data, read with key 0\n", text(press(files, "Show data (ASCII)", 1)));
		assertTrue(text(files), text(press(files, "Show value", 0)).endsWith("Limited credit value\n100\nValue\n250\n"));
		assertEquals("Records (hex)\nRecord size\n16 bytes\nMaximum number of records\n5\nNumber of records\n3\nRecord 0\n"
				+ "01010101010101010101010101010101\nRecord 1\n02020202020202020202020202020202\nRecord 2\n03030303030303030303030303030303\n",
				text(press(files, "Show records (hex)", 0)));
	}

	@Test
	public void cardThatIsNoDesfireIsLeftAsNotDesfireWithoutCountingAsFailed() throws Exception {
		DesfireInfo info = handOver("stubs/cards/emv.card");
		assertFalse(info.isSupported());
		assertFalse(info.isAccessible());
		// IsoTagInfo takes this as its commFailed and would then not try the card any further
		assertFalse(info.hasCommFailed());
	}

	/** Presses the n-th button with this text as the viewer does: its TreeNode goes to showDetails. */
	private ViewGroup press(View from, String label, int n) {
		// Buttons come in tree order. n-- runs only when the label matches, because &&
		// short-circuits, so n counts matching buttons only: n = 1 picks the second button with
		// that text.
		for (View button : buttons(from, new java.util.ArrayList<>()))
			if (label.contentEquals(((Button) button).getText()) && n-- == 0) {
				// The new page's first child is the TextView handed to the renderer as its title.
				LinearLayout page = new LinearLayout(screen);
				TextView title = new TextView(screen);
				page.addView(title);
				renderer.showDetails(page, title, (TreeNode) button.getTag());
				return page;
			}
		// The error lists the visible text, so a missing or misspelled label can be traced.
		throw new AssertionError("no " + label + " in\n" + text(from));
	}

	private static java.util.List<View> buttons(View view, java.util.List<View> out) {
		// A Button is no ViewGroup, so the walk stops there. Groups are walked in child order,
		// which collects buttons top to bottom.
		if (view instanceof Button)
			out.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			buttons(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	/** The visible texts of a screen, a line each, buttons in brackets. */
	private static String text(View view) {
		// A view that is not visible drops out together with everything under it.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Button is checked before TextView because Button extends TextView; an empty TextView
		// adds nothing.
		String s = view instanceof Button ? "[" + ((Button) view).getText() + "]\n"
				: view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += text(((ViewGroup) view).getChildAt(i));
		return s;
	}
}
