/*
 * Extends the generic Type 2 reading with the layout past page 15 of the Ultralight C. After the
 * superclass constructor returns, the constructor connects once more to probe AUTHENTICATE. It
 * then sets the type name and takes the 16-bit counter from the page image. getArea and getAuth
 * use the AUTH0 and AUTH1 pages only when that probe succeeded, and otherwise defer to the
 * superclass.
 */
package at.valtedor.android.nfc.signature;

import android.nfc.tech.MifareUltralight;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.tag.AuthCondition;
import at.valtedor.android.nfc.tag.TagRegion;

/**
 * NXP Type 2 Tag that does not answer GET_VERSION: MIFARE Ultralight, MIFARE Ultralight C and
 * tags laid out like it. The pages are read as for any Type 2 Tag.
 */
public final class UltralightTag extends GenericType2Tag {
	/** Android reports an Ultralight C, or the tag answered AUTHENTICATE */
	private boolean ultralightC;
	/** The tag answered the first step of the Ultralight C AUTHENTICATE command */
	private boolean authEnabled;

	/**
	 * Creates a new tag for the supplied connection, reads contents of tag already
	 *
	 * @param tag tag communication object
	 */
	public UltralightTag(TagConnection tag) {
		super(tag);

		// the reading above has closed the connection; open it again to probe AUTHENTICATE
		authEnabled = false;
		try {
			tag.connect();
			// A failed connect or probe leaves authEnabled false and marks the tag lost.
			authEnabled = tag.answersAuthenticate();
		} catch (Exception e) {
			tagLost = true;
		}
		try {
			tag.close();
		} catch (Exception e) { }

		// Android may take a tag with the Ultralight C memory size for one; only AUTHENTICATE
		// tells them apart.
		ultralightC = (typeCode == MifareUltralight.TYPE_ULTRALIGHT_C) || authEnabled;
		if (authEnabled) {
			typeName = "MIFARE Ultralight C";
		} else if (pageCount == 16) {
			typeName = "MIFARE Ultralight";
		}

		// 16-bit one-way counter in page 0x29, least significant byte first
		byte[] data = getBlock(0x29);
		if ((data != null) && (data.length >= 4)) {
			strings.add(NFCTagInfoApplication.getStringById(R.string.Counter));
			// Example: the bytes 10 27 give 0x2710 = 10000.
			numbers.add((data[0] & 0xff) | ((data[1] & 0xff) << 8));
		}
	}

	public boolean isUltralightC() {
		return ultralightC;
	}

	public boolean isAuthEnabled() {
		return authEnabled;
	}

	@Override
	public TagRegion getArea(int blockNumber) {
		// Past the 16 pages of the Ultralight: data up to page 0x27, lock bytes, counter, and on
		// the Ultralight C the authentication configuration AUTH0 / AUTH1.
		if ((blockNumber < 16) || (pageCount <= 16)) {
			return super.getArea(blockNumber);
		} if (blockNumber < 0x28) {
			return TagRegion.eData;
		} if (blockNumber < 0x29) {
			return TagRegion.eLock;
		} if (blockNumber < 0x2a) {
			return TagRegion.eCounter;
		} if (authEnabled && (blockNumber < 0x2c)) {
			return TagRegion.eAuthConfig;
		}
		return TagRegion.eNone;
	}

	@Override
	public AuthCondition getAuth(int blockNumber) {
		if (!authEnabled) {
			return super.getAuth(blockNumber);
		}
		byte[] auth0 = getBlock(0x2a);
		byte[] auth1 = getBlock(0x2b);
		if ((auth0 == null) || (auth0.length < 4) || (auth1 == null) || (auth1.length < 4)) {
			// configuration pages are not available
			return AuthCondition.eUnknown;
		}
		// AUTH0 is the first protected page; AUTH1 bit 0 set protects writes only, clear reads
		// and writes.
		if (blockNumber < (auth0[0] & 0xff)) {
			// Example: AUTH0 0x30 leaves every page up to 0x2F free of authentication.
			return AuthCondition.eAuthNone;
		}
		return ((auth1[0] & 0x01) != 0) ? AuthCondition.eAuthWrite : AuthCondition.eAuthReadWrite;
	}
}
