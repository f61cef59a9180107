/*
 * Builds display items from two file sets: a card number from the second argument, then a balance
 * and a trip history from the first. Files are picked by single-byte ids, and in the first set the
 * last balance and trip files found are kept. Money fields are unsigned big-endian integers in
 * hundredths, shown with two decimals. Each trip record is unpacked from bit fields that cross
 * byte boundaries, and its operator code is looked up in a shared static map.
 */
package at.valtedor.android.desfire;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.taginfo.DisplayType;
import at.valtedor.android.taginfo.MemoryInfoItem;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Card with ORCA content
 */

public final class OrcaCard extends CardType
{
	public static final byte[] cardIdFileId = new byte[]{(byte)0x0F};
	public static final byte[] tripFileId = new byte[]{(byte)0x02};
	public static final byte[] balanceFileId = new byte[]{(byte)0x04};
	/**
	 * This single read-only map is shared by all instances; its keys are boxed Integer operator
	 * codes from 0 to 15.
	 */
	private static final Map transportOperators = Collections.unmodifiableMap(new TransitAgencyNames());
	
	/**
	 * Either argument may be null, which skips that section; the card id item, when present,
	 * always comes before balance and trips.
	 */
	public OrcaCard(final CardInfo cardInfo, final CardInfo cardInfo_PtHubRider)
	{
		super(NFCTagInfoApplication.getStringById(R.string.ORCA_Card));
		
		if (cardInfo_PtHubRider != null) {
			for (int i = 0; i < cardInfo_PtHubRider.getFileCount(); ++i) {
				final FileInfo fi = cardInfo_PtHubRider.getFile(i);
				if (fi != null) {
					final byte[] fileId = fi.getFileId();
					
					if (Arrays.equals(cardIdFileId, fileId)) {
						if (fi instanceof BinaryRecord) {
							final byte[] recordData = ((BinaryRecord)fi).getData();
							// The id uses only bytes 5 to 7, big-endian, giving 0 to 16777215;
							// e.g. 0x01, 0x02, 0x03 give 66051.
							if ((recordData != null) && (recordData.length >= 8)) {
								final int cardId0 = (((int)recordData[5]) & 0xFF) << 16;
								final int cardId1 = (((int)recordData[6]) & 0xFF) << 8;
								final int cardId2 = (((int)recordData[7]) & 0xFF) << 0;
								final int cardId = cardId0 | cardId1 | cardId2;
								
								infoItems.add(new MemoryInfoItem("cardIdNumber", NFCTagInfoApplication.getStringById(R.string.Card_ID), Integer.toString(cardId), DisplayType.dispText));
							}
						}
					}
				}
			}
		}
		
		if (cardInfo != null) {
			BinaryRecord balanceRec = null;
			RecordFile tripRec = null;
			
			// If several files share an id, the last one found is used.
			for (int i = 0; i < cardInfo.getFileCount(); ++i) {
				final FileInfo fi = cardInfo.getFile(i);
				if (fi != null) {
					final byte[] fileId = fi.getFileId();
					
					if (Arrays.equals(balanceFileId, fileId)) {
						if (fi instanceof BinaryRecord) {
							// A balance file of any other type is ignored, as is a trip file that
							// is not a RecordFile.
							balanceRec = (BinaryRecord)fi;
						}
					}
					else if (Arrays.equals(tripFileId, fileId)) {
						if (fi instanceof RecordFile) {
							tripRec = (RecordFile)fi;
						}
					}
				}
			}
			
			if (balanceRec != null) {
				final byte[] recordData = balanceRec.getData();
				// Bytes 41 and 42 form an unsigned 16-bit value; e.g. 0x04, 0xD2 give 1234, shown
				// as "12.34" with the default locale's decimal sign.
				if ((recordData != null) && (recordData.length >= 43)) {
					final int balance0 = (((int)recordData[41]) & 0xFF) << 8;
					final int balance1 = (((int)recordData[42]) & 0xFF) << 0;
					final int balanceVal = balance0 | balance1;
					
					infoItems.add(new MemoryInfoItem("currentBalance", NFCTagInfoApplication.getStringById(R.string.Current_Balance), String.format("%.2f", balanceVal * 1.0f / 100.0f), DisplayType.dispText));
				}
			}
			
			if (tripRec != null) {
				for (int i = 0; i < tripRec.getRecordCount(); ++i) {
					final byte[] recordData = tripRec.getRecord(i);
					// Records shorter than 36 bytes are skipped, but the index still advances, so
					// item numbers follow record positions.
					if ((recordData != null) && (recordData.length >= 36)) {
						// Thirty-two bits of epoch seconds: the low nibble of byte 3, bytes 4 to
						// 6, and the high nibble of byte 7. Long arithmetic keeps the top bit
						// positive and the seconds-to-milliseconds multiply from overflowing.
						final long trip0 = (((long)recordData[3]) & 0x0F) << 28;
						final long trip1 = (((long)recordData[4]) & 0xFF) << 20;
						final long trip2 = (((long)recordData[5]) & 0xFF) << 12;
						final long trip3 = (((long)recordData[6]) & 0xFF) << 4;
						final long trip4 = (((long)recordData[7]) & 0xF0) >>> 4;
						final long trip = trip0 | trip1 | trip2 | trip3 | trip4;
						final Date tripDate = new Date(trip * 1000);
						// The output uses the device's default time zone and ends with its numeric
						// offset.
						final SimpleDateFormat dispDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
						
						// Sixteen bits: the low nibble of byte 9, all of byte 10, and the high
						// nibble of byte 11.
						final int trip_route0 = (((int)recordData[9]) & 0x0F) << 12;
						final int trip_route1 = (((int)recordData[10]) & 0xFF) << 4;
						final int trip_route2 = (((int)recordData[11]) & 0xF0) >>> 4;
						final int trip_route = trip_route0 | trip_route1 | trip_route2;
						
						// Fifteen bits: byte 15 shifted left 7, plus the top 7 bits of byte 16.
						final int trip_cost0 = (((int)recordData[15]) & 0xFF) << 7;
						final int trip_cost1 = (((int)recordData[16]) & 0xFE) >>> 1;
						final int trip_cost = trip_cost0 | trip_cost1;
						
						final int trip_endBalance0 = (((int)recordData[34]) & 0xFF) << 8;
						final int trip_endBalance1 = (((int)recordData[35]) & 0xFF) << 0;
						final int trip_endBalance = trip_endBalance0 | trip_endBalance1;
						
						// The high nibble of byte 3 sits just above the timestamp's top bits, so
						// the code is 0 to 15.
						final int operatorCode = (((int)recordData[3]) & 0xF0) >>> 4;
						final String operatorName0 = (String)transportOperators.get(operatorCode);
						final String operatorName = (operatorName0 == null) ? Integer.toString(operatorCode) : operatorName0;
						
						// The key gets the record index so each trip has a distinct key. The short
						// value shows the raw operator number, while the HTML detail shows the
						// looked-up name.
						infoItems.add(new MemoryInfoItem("tripHistoryItem_" + Integer.toString(i), NFCTagInfoApplication.getStringById(R.string.Trip_History_Item) + Integer.toString(i),
								dispDateFormat.format(tripDate) + "," + Integer.toString(operatorCode) + "," + Integer.toString(trip_route) + "," + String.format("%.2f", trip_cost * 1.0f / 100.0f) + "," + String.format("%.2f", trip_endBalance * 1.0f / 100.0f),
								
								"<i>" + NFCTagInfoApplication.getStringById(R.string.Timestamp) + ":</i> " + dispDateFormat.format(tripDate) + "<br/>" +
								"<i>" + NFCTagInfoApplication.getStringById(R.string.Transport_operator) + ":</i> " + operatorName + "<br/>" +
								"<i>" + NFCTagInfoApplication.getStringById(R.string.Transport_route) + ":</i> " + Integer.toString(trip_route) + "<br/>" +
								"<i>" + NFCTagInfoApplication.getStringById(R.string.Trip_fare) + ":</i> " + String.format("%.2f", trip_cost * 1.0f / 100.0f) + "<br/>" +
								"<i>" + NFCTagInfoApplication.getStringById(R.string.New_balance) + ":</i> " + String.format("%.2f", trip_endBalance * 1.0f / 100.0f),
								DisplayType.dispText));
					}
				}
			}
		}
	}
}
