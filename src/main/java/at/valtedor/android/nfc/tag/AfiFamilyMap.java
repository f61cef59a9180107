/*
 * Lookup table from the uppercase hex of an application family identifier byte to a family label,
 * used through NfcVTagInfo.familyNames. Two-digit keys match a whole byte. One-digit keys give the
 * family alone, so getAfiName can fall back to the first digit: 0x05 becomes "proprietary
 * (sub-family 5)".
 */
package at.valtedor.android.nfc.tag;

import java.util.HashMap;

final class AfiFamilyMap extends HashMap {
		AfiFamilyMap() {
			super();
			this.put("00", "all families and sub-families");
			this.put("0", "proprietary");
			this.put("10", "Transport");
			this.put("1", "Transport");
			this.put("20", "Financial");
			this.put("2", "Financial");
			this.put("30", "Identification");
			this.put("3", "Identification");
			this.put("40", "Telecommunication");
			this.put("4", "Telecommunication");
			this.put("50", "Medical");
			this.put("5", "Medical");
			this.put("60", "Multimedia");
			this.put("6", "Multimedia");
			this.put("70", "Gaming");
			this.put("7", "Gaming");
			this.put("80", "Data storage");
			this.put("8", "Data storage");
			this.put("90", "Item management");
			this.put("9", "Item management");
			this.put("A0", "Express parcels");
			this.put("A", "Express parcels");
			this.put("B0", "Postal services");
			this.put("B", "Postal services");
			this.put("C0", "Airline bags");
			this.put("C", "Airline bags");
		}
	}
