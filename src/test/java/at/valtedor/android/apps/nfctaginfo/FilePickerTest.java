/*
 * Exercises the file picker through Phone in three ways: browsing from the key screen, checking
 * typed names in save mode, and saving scans as XML. Files are created under the app's files
 * directory before the picker opens, and each test starts a fresh Phone, so listings show only
 * what the test made. The save tests tap a tag file, pick Save tag, then read the XML back from
 * external files and check its text or the side files it names.
 */
package at.valtedor.android.apps.nfctaginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.common.HexCodec;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Job 4: the app's folder (folders first, then by name), a folder, the parent, the storage roots; Back cancels. */
	@Test
	public void browsesFoldersAndRoots() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		File files = phone.app.getFilesDir();
		new File(files, "scans").mkdir();
		new File(files, "scans/old.xml").createNewFile();
		new File(files, "b.xml").createNewFile();
		new File(files, "A.xml").createNewFile();
		phone.pick("Set keys");
		Activity keys = phone.top();
		phone.pick("Load key set");
		assertEquals(files.getAbsolutePath(), shown(phone.top(), R.id.current_path));
		// The parent entry comes first, then folders before files, each with its kind on the next
		// line, and files in name order.
		assertTrue(phone.screen(), phone.screen().contains("..\nParent directory\nscans\nFolder\nA.xml\nFile\nb.xml\nFile\n[Open]"));
		Screens.row(phone, "scans");
		assertTrue(phone.screen(), phone.screen().contains("/files/scans\n..\nParent directory\nold.xml\nFile\n"));
		Screens.row(phone, "..");
		// Two steps up from scans reach the root list of storage locations.
		Screens.row(phone, "..");
		assertTrue(phone.screen(), phone.screen().contains("\n/\nApplication data (device)\nFolder\n"
				+ "Application data (external storage)\nFolder\nExternal storage\nFolder\n[Open]"));
		Screens.row(phone, "Application data (external storage)");
		assertEquals(phone.app.getExternalFilesDir(null).getAbsolutePath(), shown(phone.top(), R.id.current_path));
		// Back leaves the picker without loading a key set, so the key screen returns with its
		// shown key A unchanged.
		phone.back();
		assertEquals(keys, phone.top());
		assertEquals("000000000000", shown(keys, R.id.pref_mifareclassic_access_keya));
	}

	/** The typed name: kept in the folder shown, not a folder, empty does nothing, an existing file asks first. */
	@Test
	public void typedNameChecked() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		File files = phone.app.getFilesDir();
		new File(files, "sub").mkdir();
		new File(files, "old.xml").createNewFile();
		Activity picker = phone.open(new Intent(phone.app, FilePicker.class).putExtra(FilePicker.EXTRA_ACTION, "Save")
				.putExtra(FilePicker.EXTRA_WARN_EXIST, true).putExtra(FilePicker.EXTRA_FILE, files));
		// Each of these names is rejected: one with a separator, a parent step, an existing
		// folder, and the current directory.
		for (String name : new String[] { "a/b", "../x", "sub", "." }) {
			Screens.type(picker, R.id.choose_file, name);
			phone.press("Save");
			assertTrue(name, phone.screen().contains("-- dialog\nError\nInvalid file\n[OK]"));
			Screens.dialog(phone, DialogInterface.BUTTON_NEUTRAL);
		}
		// An empty name does nothing, so no dialog has to be dismissed before the next name is
		// typed.
		Screens.type(picker, R.id.choose_file, "");
		phone.press("Save");
		Screens.type(picker, R.id.choose_file, "old.xml");
		phone.press("Save");
		assertTrue(phone.screen(), phone.screen().contains("-- dialog\nFile exists\n"));
		// Declining the overwrite question keeps the picker open; pressing Save again and
		// confirming returns the existing file as the result.
		Screens.dialog(phone, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(picker.isFinishing());
		phone.press("Save");
		Screens.dialog(phone, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(files, "old.xml"), shadowOf(picker).getResultIntent().getSerializableExtra(FilePicker.EXTRA_FILE));

		// Without EXTRA_ACTION the confirm button reads OK, and a file passed in prefills its name
		// in the text field.
		picker = phone.open(new Intent(phone.app, FilePicker.class).putExtra(FilePicker.EXTRA_FILE, new File(files, "new.xml")));
		assertEquals("new.xml", shown(picker, R.id.choose_file));
		phone.press("OK");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(files, "new.xml"), shadowOf(picker).getResultIntent().getSerializableExtra(FilePicker.EXTRA_FILE));
	}

	/** Job 5: menu Save tag offers tag-<UID>.xml in the app's external files; the scan is written there as XML. */
	@Test
	public void scanSavedAsXml() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		phone.tap("ntag213.card");
		phone.pick("Save tag");
		// The offered name is "tag-" plus the UID in lower-case hex plus ".xml", matching the uid
		// value written later.
		assertEquals("tag-04a1b2c3d4e5f6.xml", shown(phone.top(), R.id.choose_file));
		phone.press("Save");
		assertTrue(phone.top() instanceof TagViewer);
		// Line endings are normalised, so the checks hold whichever separator the writer used.
		String xml = Screens.read(new File(phone.app.getExternalFilesDir(null), "tag-04a1b2c3d4e5f6.xml")).replace("\r\n", "\n");
		assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<InfoDump application=\"NFC TagInfo\" version=\"1.0\">"));
		assertTrue(xml, xml.contains("<Value name=\"uid\" description=\"UID[7]\">04a1b2c3d4e5f6</Value>"));
		assertTrue(xml, xml.contains("<Value name=\"tagType\" description=\"Tag type\">NTAG213</Value>"));
		assertTrue(xml, xml.contains("<String>Hello tag</String>"));
		assertTrue(xml, xml.contains("<Page index=\"4\" type=\"Data\" access=\"read, write, unlocked\">03249101</Page>"));
		assertTrue(xml, xml.endsWith("</MemoryTag>\n  </Tag>\n</InfoDump>"));
	}

	/** Job 5 for a passport: its images and EFs are written next to the XML, which names them. */
	@Test
	public void passportSavedWithSideFiles() throws Exception {
		Phone phone = new Phone(true);
		phone.start();
		phone.pick("Set keys");
		Activity keys = phone.top();
		// Access data are entered and saved first so that the passport scan can be read.
		Screens.type(keys, R.id.pref_epassport_number, "PA0428173");
		((DatePicker) keys.findViewById(R.id.pref_epassport_birthdate)).updateDate(1985, Calendar.MARCH, 17);
		((DatePicker) keys.findViewById(R.id.pref_epassport_expirydate)).updateDate(2031, Calendar.SEPTEMBER, 30);
		phone.press("Save");
		phone.tap("passport-jpeg.card");
		phone.pick("Save tag");
		phone.press("Save");
		File dir = phone.app.getExternalFilesDir(null);
		String xml = Screens.read(new File(dir, "tag-084a1c37.xml"));
		// Side files are named after the XML file, the element kind and a 36-character id, so the
		// patterns accept any id but fix the rest.
		Matcher dg1 = Pattern.compile("<File name=\"EF.DG1\" [^>]*src=\"(tag-084a1c37\\.xml-emrtd-file-EF\\.DG1-[-0-9a-f]{36}\\.dat)\"").matcher(xml);
		Matcher face = Pattern.compile("<Image name=\"biometricImage\" src=\"(tag-084a1c37\\.xml-emrtd-biometricImage-[-0-9a-f]{36}\\.jpg)\"").matcher(xml);
		assertTrue(xml, dg1.find() && face.find());
		assertTrue(Screens.read(new File(dir, dg1.group(1))).startsWith("a[_\u001fXP<AUTHUBER<<ANNA<MARIA<<"));
		byte[] jpeg = Files.readAllBytes(new File(dir, face.group(1)).toPath());
		// The image file must begin with the JPEG start-of-image marker, checked over its first
		// four bytes.
		assertEquals("ffd8ffe0", HexCodec.toHex(Arrays.copyOf(jpeg, 4)));
		// The folder holds exactly eight entries, the XML and its side files, so nothing else was
		// written there.
		assertEquals(8, dir.list().length);
	}
}
