/*
 * Decodes a transit card application's files into display items for the tag info screens. All work
 * happens in the constructor. It first picks the binary files with ids 8, 2, 14 and 4 out of the
 * application's file list. It then decodes the card id, the balance, the trip records and the
 * refill records in that order, and appends each result to the inherited infoItems list. Every
 * multi-byte field is read big-endian, and a file that is missing, not a BinaryRecord, has null
 * data or is too short produces no items.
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
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * Identified Clipper application.
 *
 */
public final class ClipperCard extends CardType {

    /**
     * Clipper Card file id 2.
     */
    public static final byte[] BALANCE_FILE = new byte[] {2};

    /**
     * Clipper Card file id 4.
     */
    public static final byte[] REFILL_FILE = new byte[] {4};

    /**
     * Clipper Card file id 8.
     */
    public static final byte[] CARD_ID_FILE = new byte[] {8};

    /**
     * Clipper Card file id 14.
     */
    public static final byte[] TRIP_FILE = new byte[] {14};

    /**
     * Transport operator names by agency id.
     */
    private static final Map AGENCY_NAMES = Collections.unmodifiableMap(new AgencyNames());


    /**
     * Clipper card object constructor from file info.
     *
     * @param cardInfo file information object from Clipper card
     *
     */
    public ClipperCard(final CardInfo cardInfo) {
        // The localized card name becomes the type name that getName returns.
        super(NFCTagInfoApplication.getStringById(R.string.Clipper_Card));

        // With null input the object is still built, but its info list stays empty.
        if( cardInfo != null ) {

            // Each stays null when its file is absent or is not a BinaryRecord, and the sections
            // below test for that before decoding.
            BinaryRecord currentBalance = null;
            BinaryRecord tripHistory    = null;
            BinaryRecord refillHistory  = null;
            BinaryRecord cardId         = null;

            // Files are matched by id content, and if two files share an id the later one in the
            // list wins.
            for(int ix = 0; ix < cardInfo.getFileCount(); ix++) {
                FileInfo file = cardInfo.getFile(ix);
                // Null entries are skipped rather than compared.
                if( file == null ) {
                    continue;
                }
                // The ids here are single bytes, compared by content with Arrays.equals because
                // arrays have no value equality.
                byte[] fileId = file.getFileId();
                if( Arrays.equals(CARD_ID_FILE, fileId) ) {
                    // A matching id on any other file type is ignored and leaves the variable
                    // null.
                    if( file instanceof BinaryRecord ) {
                        cardId = (BinaryRecord)file;
                    }
                } else if( Arrays.equals(BALANCE_FILE, fileId) ) {
                    if( file instanceof BinaryRecord ) {
                        currentBalance = (BinaryRecord)file;
                    }
                } else if( Arrays.equals(TRIP_FILE, fileId) ) {
                    if( file instanceof BinaryRecord ) {
                        tripHistory = (BinaryRecord)file;
                    }
                } else if( Arrays.equals(REFILL_FILE, fileId) ) {
                    if( file instanceof BinaryRecord ) {
                        refillHistory = (BinaryRecord)file;
                    }
                }
            }

            // get Clipper card identifier (32 bit number)
            if( cardId != null ) {
                final byte[] content = cardId.getData();
                // Five bytes are needed because byte 0 is skipped and the id comes from bytes 1 to
                // 4.
                if( (content != null) && (content.length >= 5) ) {
                    // Big-endian: bytes 12 34 56 78 at positions 1 to 4 give 0x12345678, shown as
                    // 305419896.
                    int id =
                        ((content[1]&0xff)<<24) +
                        ((content[2]&0xff)<<16) +
                        ((content[3]&0xff)<< 8) +
                        ((content[4]&0xff)<< 0);
                    infoItems.add(new MemoryInfoItem(
                        "cardIdNumber",
                        NFCTagInfoApplication.getStringById(R.string.Card_ID),
                        Integer.toString(id),
                        DisplayType.dispText
                    ));
                }
            }

            // get Clipper balance
            if( currentBalance != null ) {
                final byte[] content = currentBalance.getData();
                // The balance sits at bytes 18 and 19, so at least 20 bytes are required.
                if( (content != null) && (content.length >= 20) ) {
                    // content[18..19] ... unsigned balance in cents
                    final int balanceCents =
                        ((content[18]&0xff)<< 8) +
                        ((content[19]&0xff)<< 0);
                    // Cents are shown with two decimals: bytes 01 2C give 300 cents, shown as
                    // 3.00.
                    infoItems.add(new MemoryInfoItem(
                        "currentBalance",
                        NFCTagInfoApplication.getStringById(R.string.Current_Balance),
                        String.format("%.2f", balanceCents*1.0f/100.0f),
                        DisplayType.dispText
                    ));
                }
            }

            // get Clipper trip history
            if( tripHistory != null ) {
                // Trip items are keyed and labeled by byte offset, so the second trip becomes
                // tripHistoryItem_32, not _1.
                final byte[] content = tripHistory.getData();
                if( content != null ) {
                    // Records are 32 bytes each. A 70-byte file yields records at offsets 0 and
                    // 32, and the break below drops the 6 leftover bytes.
                    for(int pos = 0; pos < content.length; pos += 32 /* sizeof trip record */) {
                        if( content.length < pos+32 ) { // trip record size 32 bytes
                            break; // don't have enough data for one more trip record
                        }
                        // Seconds since 1900, 32 bits: byte 12 is taken as long so a set top bit
                        // stays positive.
                        final long timestamp =
                            ((content[pos+12]&0xffL)<<24) +
                            ((content[pos+13]&0xff)<<16) +
                            ((content[pos+14]&0xff)<< 8) +
                            ((content[pos+15]&0xff)<< 0);
                        // The seconds are added to local midnight of 1 January 1900 in the default
                        // time zone, so a stored 0 maps to that instant and the result depends on
                        // the device's zone.
                        final Date ts = new Date(timestamp*1000L+new GregorianCalendar(1900,0,1,0,0,0).getTime().getTime());
                        // A new formatter is made for each record. Locale.US keeps the digits
                        // ASCII, and Z appends the zone offset, such as -0800.
                        final SimpleDateFormat dateFormat     = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                        // The fare in cents comes from bytes 6 and 7 and is formatted like the
                        // balance.
                        final int fareCents    =
                            ((content[pos+6]&0xff)<< 8) +
                            ((content[pos+7]&0xff)<< 0);
                        // The agency id from bytes 2 and 3 is the lookup key for AGENCY_NAMES.
                        final int agencyId     =
                            ((content[pos+2]&0xff)<< 8) +
                            ((content[pos+3]&0xff)<< 0);
                        // The zone ids from bytes 20-21 and 22-23 are shown as raw numbers without
                        // lookup.
                        final int fromZoneId   =
                            ((content[pos+20]&0xff)<< 8) +
                            ((content[pos+21]&0xff)<< 0);
                        final int toZoneId     =
                            ((content[pos+22]&0xff)<< 8) +
                            ((content[pos+23]&0xff)<< 0);
                        // The route number comes from bytes 28 and 29.
                        final int routeNumber  =
                            ((content[pos+28]&0xff)<< 8) +
                            ((content[pos+29]&0xff)<< 0);
                        // The int is autoboxed to an Integer, which matches the keys AgencyNames
                        // stores. The comma-separated value always carries the numeric id, and
                        // only the HTML text uses the name.
                        String tripAgency      = (String)AGENCY_NAMES.get(agencyId);
                        // An id that is not listed, such as 99, is shown as the text 99.
                        if( tripAgency == null ) {
                            tripAgency = Integer.toString(agencyId);
                        }
                        // <date>,<agencyId>,<routeNumber>,<fromZone>,<toZone>,<fare>
                        infoItems.add(new MemoryInfoItem(
                            "tripHistoryItem_"+Integer.toString(pos),
                            NFCTagInfoApplication.getStringById(R.string.Trip_History_Item)+Integer.toString(pos),
                            dateFormat.format(ts)+","+Integer.toString(agencyId)+","+Integer.toString(routeNumber)+","+Integer.toString(fromZoneId)+","+Integer.toString(toZoneId)+","+String.format("%.2f", fareCents*1.0f/100.0f),
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Timestamp)+":</i> "+dateFormat.format(ts)+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Transport_operator)+":</i> "+tripAgency+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Transport_route)+":</i> "+Integer.toString(routeNumber)+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.From)+":</i> "+NFCTagInfoApplication.getStringById(R.string.Zone_number)+" "+Integer.toString(fromZoneId)+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.To)+":</i> "+NFCTagInfoApplication.getStringById(R.string.Zone_number)+" "+Integer.toString(toZoneId)+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Trip_fare)+":</i> "+String.format("%.2f", fareCents*1.0f/100.0f),
                            DisplayType.dispText
                        ));
                    }
                }
            }

            // get Clipper refill history
            if( refillHistory != null ) {
                // Refill items use the same 32-byte record size and the same offset-based keys as
                // trips: refillHistoryItem_0, _32, and so on.
                final byte[] content = refillHistory.getData();
                if( content != null ) {
                    for(int pos = 0; pos < content.length; pos += 32 /* sizeof refill record */) {
                        if( content.length < pos+32 ) { // refill record size 32 bytes
                            break; // don't have enough data for one more refill record
                        }
                        // This is a 32-bit value from bytes 4 to 7, converted to a date as for
                        // trips.
                        final long timestamp =
                            ((content[pos+4]&0xffL)<<24) +
                            ((content[pos+5]&0xff)<<16) +
                            ((content[pos+6]&0xff)<< 8) +
                            ((content[pos+7]&0xff)<< 0);
                        // This uses the same 1900 base as trips, so the date also depends on the
                        // default time zone.
                        final Date ts = new Date(timestamp*1000L+new GregorianCalendar(1900,0,1,0,0,0).getTime().getTime());
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                        // The agency id sits at bytes 2 and 3, the same place as in trip records.
                        final int agencyId =
                            ((content[pos+2]&0xff)<< 8) +
                            ((content[pos+3]&0xff)<< 0);
                        // 28 bits, so the int expression stays non-negative before widening to
                        // long.
                        final long machineId =
                            ((content[pos+8]&0x0f)<<24) +
                            ((content[pos+9]&0xff)<<16) +
                            ((content[pos+10]&0xff)<< 8) +
                            ((content[pos+11]&0xff)<< 0);
                        // The refilled amount in cents comes from bytes 12 and 13: bytes 07 D0
                        // give 2000, shown as 20.00.
                        final int cents =
                            ((content[pos+12]&0xff)<< 8) +
                            ((content[pos+13]&0xff)<< 0);
                        // An unknown agency id falls back to its number, as it does for trips.
                        String agencyName = (String)AGENCY_NAMES.get(agencyId);
                        if( agencyName == null ) {
                            agencyName = Integer.toString(agencyId);
                        }
                        // <refillDate>,<agencyId>,<machineId>,<cents>
                        infoItems.add(new MemoryInfoItem(
                            "refillHistoryItem_"+Integer.toString(pos),
                            NFCTagInfoApplication.getStringById(R.string.Refill_History_Item)+Integer.toString(pos),
                            dateFormat.format(ts)+","+Integer.toString(agencyId)+","+Long.toString(machineId)+","+String.format("%.2f", cents*1.0f/100.0f),
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Timestamp)+":</i> "+dateFormat.format(ts)+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Transport_operator)+":</i> "+agencyName+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Machine_ID)+":</i> "+Long.toString(machineId)+"<br/>"+
                            "<i>"+NFCTagInfoApplication.getStringById(R.string.Amount)+":</i> "+String.format("%.2f", cents*1.0f/100.0f),
                            DisplayType.dispText
                        ));
                    }
                }
            }

        } // if cardInfo

    } // ClipperCard()


} // class ClipperCard
