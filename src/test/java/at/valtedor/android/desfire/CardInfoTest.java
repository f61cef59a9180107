/*
 * Reads a DESFire card from a StandInTag file through CardChannel and DesfireApplication, then
 * checks how the key settings of applications and the settings of files decode. Each test calls
 * detectMode on the channel before it builds DesfireApplication. DesfireApplication lists the
 * applications by index, with the AID 000000 entry at index 0. The last test appends a native line
 * to the card text, so that the card answers only native frames.
 */
package at.valtedor.android.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class CardInfoTest {
	private DesfireApplication card;

	@Before
	public void read() throws Exception {
		// This runs before every test, so each test gets the card read afresh into card.
		CardChannel channel = new CardChannel(IsoDep.get(new StandInTag(Paths.get("stubs/cards/desfire.card")).tag()));
		channel.detectMode();
		card = new DesfireApplication(channel, CardChannel.ZEROS8);
	}

	@Test
	public void keySettingsDecode() {
		CardInfo picc = card.getApplication(0), ndef = card.getApplication(1), app = card.getApplication(2), aes = card.getApplication(3);
		// getAppIdHex prints the three AID bytes as six hex digits.
		assertEquals("000000 EEEE10 123456 333231", picc.getAppIdHex() + " " + ndef.getAppIdHex() + " " + app.getAppIdHex() + " " + aes.getAppIdHex());
		// 0F: everything free; 09: creating, deleting and listing need the master key (the getters
		// answer "master key required", as the viewer shows them); key 0 changes the keys
		assertFalse(picc.isMasterKeyRequiredForCreateDelete() || picc.isMasterKeyRequiredForList());
		assertTrue(app.isMasterKeyRequiredForCreateDelete() && app.isMasterKeyRequiredForList() && app.isConfigChangeable() && app.isMasterKeyChangeable());
		assertEquals(0, app.getChangeKeyAccess());
		// The key count of 3 matches the three key versions read, 0, 1 and 2.
		assertEquals("3 0 1 2", app.getDeclaredKeyCount() + " " + app.getKeyVersion(0) + " " + app.getKeyVersion(1) + " " + app.getKeyVersion(2));
		// second byte 21: one key, ISO file identifiers (bit 5) are no keys; 82: AES, two keys
		assertEquals(1, ndef.getDeclaredKeyCount());
		assertEquals("0 2", app.getAuthMode() + " " + aes.getAuthMode());
		assertEquals("AES authentication mode", CardInfo.describeAuthMode(aes.getAuthMode()));
		assertEquals(2, aes.getDeclaredKeyCount());
		assertTrue(app.hasKeyData() && !aes.hasKeyData());
		// the AES application lists its files only after authentication
		assertEquals(0, aes.getFileCount());
	}

	@Test
	public void fileSettingsDecode() {
		CardInfo app = card.getApplication(2);
		// Application 2 holds five files: data, value, cyclic record and linear record among them,
		// reached by index in listing order.
		assertEquals(5, app.getFileCount());
		FileInfo data = app.getFile(0);
		assertEquals("00 0 16 1 2 0 0", data.getId() + " " + data.getFileType() + " " + data.getSize() + " " + data.getReadAccess() + " "
				+ data.getWriteAccess() + " " + data.getReadWriteAccess() + " " + data.getChangeAccess());
		assertEquals("Capability Container", card.getApplication(1).getFile(0).getLabel());
		ValueFile value = (ValueFile) app.getFile(2);
		// The value file shows comm mode 3, lower limit 0, upper limit 1000, limited credit
		// enabled with limit 100, and current value 250.
		assertEquals("3 0 1000 true 100 250", value.getCommMode() + " " + value.getValueLimit() + " " + value.getMaxValue() + " "
				+ value.isLimitedCreditEnabled() + " " + value.getLimitedCreditLimit() + " " + value.getCurrentValue());
		// record files: record size, maximum records, records in use (size counts those in use)
		RecordFile cyclic = (RecordFile) app.getFile(3), linear = (RecordFile) app.getFile(4);
		// Size is record size times records in use. Here that is 16 × 3 = 48, not the 16 × 5 = 80
		// of the maximum record count.
		assertEquals("4 16 5 3 48", cyclic.getFileType() + " " + cyclic.getRecordSize() + " " + cyclic.getMaxRecordCount() + " "
				+ cyclic.getRecordCount() + " " + cyclic.getSize());
		// getRecord is zero-based, so index 2 is the third record in use, which is filled with 03
		// bytes.
		assertArrayEquals(StandInTag.hex("03030303030303030303030303030303"), cyclic.getRecord(2));
		// The linear file's size works the same way: 8 × 2 = 16.
		assertEquals("3 8 10 2 16", linear.getFileType() + " " + linear.getRecordSize() + " " + linear.getMaxRecordCount() + " "
				+ linear.getRecordCount() + " " + linear.getSize());
		// readable only with key 2, and the card was opened with key 0
		assertFalse(linear.isWritable());
		assertEquals(2, linear.getReadAccess());
	}

	/** A card that knows no ISO 7816-4 wrapping: detecting the mode falls back to native frames. */
	@Test
	public void nativeOnlyCardIsRead() throws Exception {
		// The card text is copied into a temp file with the native line added, which leaves the
		// stubs file unchanged for the other tests.
		Path file = Files.createTempFile("desfire", ".card");
		Files.write(file, (new String(Files.readAllBytes(Paths.get("stubs/cards/desfire.card"))) + "\nnative\n").getBytes());
		CardChannel channel = new CardChannel(IsoDep.get(new StandInTag(file).tag()));
		channel.detectMode();
		// Reading application 1's AID shows that the card was listed through native frames alone.
		assertEquals("EEEE10", new DesfireApplication(channel, CardChannel.ZEROS8).getApplication(1).getAppIdHex());
	}
}
