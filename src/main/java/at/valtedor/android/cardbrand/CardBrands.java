/*
 * Reads the payment applications of a contactless card over IsoDep. The constructor selects the
 * payment system directory, collects the application templates from the answer and builds one
 * EmvApplication per template, which callers then reach by index. The brand map and the directory
 * AID are exposed as static values.
 */
package at.valtedor.android.cardbrand;

import android.nfc.tech.IsoDep;

import at.valtedor.android.isodep.IsoDepSession;
import at.valtedor.android.passport.PassportCrypto;
import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class CardBrands {
	/**
	 * Read-only view over a BrandTable; put or remove on it throws UnsupportedOperationException.
	 */
	public static final Map brands = Collections.unmodifiableMap(new BrandTable());
	
	public static String getDirectoryAid() {
		return HexCodec.toHex(IsoDepSession.AID_PAYMENT_DIRECTORY);
	}
	
	private ArrayList items;
	
	/**
	 * Selects the payment system directory and reads one EmvApplication per application template (61)
	 * of its answer.
	 */
	public CardBrands(final IsoDep isoDep) {
		this.items = new ArrayList();
		// A4 with P1 04 and P2 00 is the ISO 7816 SELECT by name, first occurrence; 256 is passed
		// as the expected response length.
		byte[] fci = EmvApplication.transceive(isoDep, PassportCrypto.buildApdu((byte)0xA4, (byte)0x04, (byte)0x00, IsoDepSession.AID_PAYMENT_DIRECTORY, 256));
		// A null answer yields an empty template list, so the object ends up with zero items
		// instead of failing.
		ArrayList templates = (fci != null) ? EmvApplication.findAll(fci, new byte[] {0x61}) : new ArrayList();
		for (int i = 0; i < templates.size(); i++) {
			// Only the template's value bytes, without tag and length, go to EmvApplication.
			this.items.add(new EmvApplication(isoDep, ((Tlv)templates.get(i)).getValue()));
		}
	}
	
	public final EmvApplication getItem(int index) {
		// Out-of-range indexes return null instead of throwing.
		return index >= 0 && index < this.items.size() ? (EmvApplication)this.items.get(index) : null;
	}

	public final int getCount() {
		return this.items.size();
	}
}
