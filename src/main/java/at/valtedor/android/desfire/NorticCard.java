/*
 * Builds display items for a card by finding files with id 0x0C and unpacking big-endian bit
 * fields from the record. A 4-byte header holds a 10-bit country, a 20-bit format and a 2-bit card
 * id variant, and only format 0 is decoded further. For variants 2 and 0, the same tail follows: a
 * 14-bit day count from 1997-01-01, two 20-bit ids and a 4-bit key version. That tail starts at
 * byte 8 for variant 2 and at byte 4 for variant 0. Every item is appended to the inherited
 * infoItems list in the order read.
 */
package at.valtedor.android.desfire;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.passport.CountryMaps;
import at.valtedor.android.taginfo.DisplayType;
import at.valtedor.android.taginfo.MemoryInfoItem;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Card with NORTIC content
 */

public final class NorticCard extends CardType
{
	/**
	 * Compared with Arrays.equals against each file id, so only a file whose id is exactly this
	 * single byte matches.
	 */
	public static final byte[] norticFileId = new byte[]{(byte)0x0C};

	/**
	 * Decodes every file with id 0x0C that is a BinaryRecord, and each matching file
	 * appends its own items. A null cardInfo leaves only the title.
	 */
	public NorticCard(final CardInfo cardInfo)
	{
		// The title is set before any file is read, so it is present even when no file matches.
		super(NFCTagInfoApplication.getStringById(R.string.NORTIC_Card));
		
		if (cardInfo != null) {
			// Each matching file adds its own full set of items, so two files with this id give
			// repeated keys.
			for (int i = 0; i < cardInfo.getFileCount(); ++i) {
				final FileInfo fi = cardInfo.getFile(i);
				if (fi != null) {
					final byte[] fileId = fi.getFileId();
					if (Arrays.equals(norticFileId, fileId)) {
						if (fi instanceof BinaryRecord) {
							final byte[] recordData = ((BinaryRecord)fi).getData();
							// Records shorter than 5 bytes add no item at all, not even the header
							// fields.
							if ((recordData != null) && (recordData.length >= 5)) {
								// Ten bits: all of byte 0 shifted left 2, plus the top 2 bits of
								// byte 1; e.g. bytes 0x3D, 0x80 give (61 << 2) | 2 = 246.
								final int countryCode = ((((int)recordData[0]) & 0xFF) << 2) | ((((int)recordData[1]) & 0xC0) >>> 6);
								// The int is boxed to an Integer key; when the map has no entry,
								// the plain decimal number is shown instead.
								String displayCountryCode = (String)CountryMaps.nameByNumber.get(countryCode);
								if (displayCountryCode == null) {
									displayCountryCode = Integer.toString(countryCode);
								}
								// Twenty bits: the low 6 bits of byte 1, all of byte 2, and the
								// top 6 bits of byte 3; the low 2 bits of byte 3 become the
								// variant.
								final int formatCode = ((((int)recordData[1]) & 0x3F) << 14) | ((((int)recordData[2]) & 0xFF) << 6) | ((((int)recordData[3]) & 0xFC) >>> 2);
								final int cardIdVariant = (((int)recordData[3]) & 0x03);
								
								infoItems.add(new MemoryInfoItem("formatCode", NFCTagInfoApplication.getStringById(R.string.Card_Issuer_Header_Format), Integer.toString(formatCode), DisplayType.dispText));
								// Unlike the other items, this one carries both the raw number and
								// the looked-up display text.
								infoItems.add(new MemoryInfoItem("countryCode", NFCTagInfoApplication.getStringById(R.string.Country), Integer.toString(countryCode), displayCountryCode, DisplayType.dispText));
								
								
								// For any non-zero format, only the format and country items are
								// added.
								if (formatCode == 0) {
									if (cardIdVariant == 2) {
										// 32 bit
										infoItems.add(new MemoryInfoItem("cardIdVariant", NFCTagInfoApplication.getStringById(R.string.Card_ID_Variant), NFCTagInfoApplication.getStringById(R.string.cardIdNumber32bits), DisplayType.dispText));
										// A record with fewer than 16 bytes keeps only the variant
										// item.
										if (recordData.length >= 16) {
											// Big-endian bytes 4 to 7 fill all 32 bits of an int,
											// so a byte 4 of 0x80 or above prints as a negative
											// number.
											final int cardIdNumber32bits = ((((int)recordData[4]) & 0xFF) << 24) | ((((int)recordData[5]) & 0xFF) << 16) | ((((int)recordData[6]) & 0xFF) << 8) | ((((int)recordData[7]) & 0xFF) << 0);
											// Fourteen bits (0 to 16383): byte 8 shifted left 6,
											// plus the top 6 bits of byte 9.
											final int validDays = ((((int)recordData[8]) & 0xFF) << 6) | ((((int)recordData[9]) & 0xFC) >>> 2);
											final Calendar validUntil = new GregorianCalendar();
											// Calendar.add carries the day count into later years;
											// e.g. 365 days gives 1998-01-01, because 1997 has 365
											// days.
											validUntil.set(1997, 0, 1, 0, 0, 0);
											validUntil.add(Calendar.DAY_OF_YEAR, validDays);
											final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
											// Twenty bits taken across four bytes: the low 2 bits
											// of byte 9, bytes 10 and 11, and the top 2 bits of
											// byte 12.
											final int applicationOwnerId = ((((int)recordData[9]) & 0x03) << 18) | ((((int)recordData[10]) & 0xFF) << 10) | ((((int)recordData[11]) & 0xFF) << 2) | ((((int)recordData[12]) & 0xC0) >>> 6);
											final int applicationRetailerId = ((((int)recordData[12]) & 0x3F) << 14) | ((((int)recordData[13]) & 0xFF) << 6) | ((((int)recordData[14]) & 0xFC) >>> 2);
											// The last 4 bits are the low 2 bits of byte 14 and
											// the top 2 bits of byte 15, which ends the tail in
											// byte 15.
											final int cardKeyVersion = ((((int)recordData[14]) & 0x03) << 2) | ((((int)recordData[15]) & 0xC0) >>> 6);
											
											infoItems.add(new MemoryInfoItem("cardIdNumber32bits", NFCTagInfoApplication.getStringById(R.string.Card_ID), Integer.toString(cardIdNumber32bits), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("validUntil", NFCTagInfoApplication.getStringById(R.string.Valid_until), dateFormat.format(validUntil.getTime()), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("applicationOwnerId", NFCTagInfoApplication.getStringById(R.string.Application_Owner_ID), Integer.toString(applicationOwnerId), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("applicationRetailerId", NFCTagInfoApplication.getStringById(R.string.Application_Retailer_ID), Integer.toString(applicationRetailerId), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("cardKeyVersion", NFCTagInfoApplication.getStringById(R.string.Card_Key_Version), Integer.toString(cardKeyVersion), DisplayType.dispText));
										}
									}
									else if (cardIdVariant == 1) {
										// 'ISO7812'
										infoItems.add(new MemoryInfoItem("cardIdVariant", NFCTagInfoApplication.getStringById(R.string.Card_ID_Variant), NFCTagInfoApplication.getStringById(R.string.cardIdNumberISO7812), DisplayType.dispText));
									}
									else if (cardIdVariant == 0) {
										// 'ISO14443'
										infoItems.add(new MemoryInfoItem("cardIdVariant", NFCTagInfoApplication.getStringById(R.string.Card_ID_Variant), NFCTagInfoApplication.getStringById(R.string.cardIdNumberISO14443), DisplayType.dispText));
										// Variant 0 has no card id field, so the tail's byte
										// offsets are 4 less than in the variant 2 branch, and 12
										// bytes are enough.
										if (recordData.length >= 12) {
											final int validDays = ((((int)recordData[4]) & 0xFF) << 6) | ((((int)recordData[5]) & 0xFC) >>> 2);
											final Calendar validUntil = new GregorianCalendar();
											validUntil.set(1997, 0, 1, 0, 0, 0);
											validUntil.add(Calendar.DAY_OF_YEAR, validDays);
											final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
											final int applicationOwnerId = ((((int)recordData[5]) & 0x03) << 18) | ((((int)recordData[6]) & 0xFF) << 10) | ((((int)recordData[7]) & 0xFF) << 2) | ((((int)recordData[8]) & 0xC0) >>> 6);
											final int applicationRetailerId = ((((int)recordData[8]) & 0x3F) << 14) | ((((int)recordData[9]) & 0xFF) << 6) | ((((int)recordData[10]) & 0xFC) >>> 2);
											final int cardKeyVersion = ((((int)recordData[10]) & 0x03) << 2) | ((((int)recordData[11]) & 0xC0) >>> 6);
											
											infoItems.add(new MemoryInfoItem("validUntil", NFCTagInfoApplication.getStringById(R.string.Valid_until), dateFormat.format(validUntil.getTime()), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("applicationOwnerId", NFCTagInfoApplication.getStringById(R.string.Application_Owner_ID), Integer.toString(applicationOwnerId), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("applicationRetailerId", NFCTagInfoApplication.getStringById(R.string.Application_Retailer_ID), Integer.toString(applicationRetailerId), DisplayType.dispText));
											infoItems.add(new MemoryInfoItem("cardKeyVersion", NFCTagInfoApplication.getStringById(R.string.Card_Key_Version), Integer.toString(cardKeyVersion), DisplayType.dispText));
										}
									}
									else {
										// Because the variant has only 2 bits, the only value that
										// reaches here is 3.
										infoItems.add(new MemoryInfoItem("cardIdVariant", NFCTagInfoApplication.getStringById(R.string.Card_ID_Variant), NFCTagInfoApplication.getStringById(R.string.unknown) + " (" + Integer.toString(cardIdVariant) + ")", DisplayType.dispText));
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
