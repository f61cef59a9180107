package at.valtedor.android.desfire;

import at.valtedor.android.taginfo.MemoryInfoItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DESFire card type base class.
 *
 */
public class CardType {

    public static final byte[] LEGIC_AID            = new byte[] {0x00,  0x03, 0x57};       // 00 03 57
    public static final byte[] OYSTER_AID           = new byte[] {0x4f,  0x59,  0x31};       // 4F 59 31

    public static final byte[] NORTIC_ISSUER_AID    = new byte[] {0x57,(byte)0x80,0x00};     // 57 80 00
    public static final byte[] NORTIC_TRANSPORT_AID = new byte[] {0x57,(byte)0x80,0x01};     // 57 80 01
    public static final byte[] NOL_AID              = new byte[] {0x78, 0x40,0x00};         // 78 40 00
    public static final byte[] PINGPING_AID         = new byte[] {(byte)0x95, 0x6b, 0x19};
    public static final byte[] PINGPING_AID_0       = new byte[] {(byte)0xdb,(byte)0x98,0x00};
    public static final byte[] PINGPING_AID_1       = new byte[] {(byte)0xdb,(byte)0x98,0x01};
    public static final byte[] PINGPING_AID_2       = new byte[] {(byte)0xdb,(byte)0x98,0x02};
    public static final byte[] NDEF_AID             = new byte[] {(byte)0xee,(byte)0xee,0x10};
    public static final byte[] ORCA_AID             = new byte[] {(byte)0xf2, 0x10,0x30};   // f2 10 30
    public static final byte[] CLIPPER_AID          = new byte[] {(byte)0xf2, 0x11,(byte)0x90}; // f2 11 90
    public static final byte[] GENERAL_ISSUER_AID   = new byte[] {(byte)0xff,(byte)0xff,(byte)0xff};


    /**
     * DESFire card abstract type object constructor.
     *
     * @param name card type name
     *
     */
    protected CardType(final String name) {
        this.name = name;
        // Subclasses append to this list in their constructors.
        this.infoItems = new ArrayList();
    }


    /**
     * Detect known cards from a DESFire application list.
     * @param cardInfo card information object
     * @return array of identified known cards
     */
    public static CardType[] detectCards(final DesfireApplication cardInfo) {
        CardInfo norticFile = null;
        CardInfo orcaFile   = null;
        CardInfo clipperFile = null;
        CardInfo generalIssuerFile = null;
        // Index 0 is the card object itself, so its AID is compared too. When several entries
        // match the same AID, the last one wins.
        for(int ix = 0; ix < cardInfo.getApplicationCount(); ix++) {
            CardInfo f = cardInfo.getApplication(ix);
            if( f != null ) {
                byte[] aid = at.valtedor.common.HexCodec.fromHex(f.getAppIdHex());
                if( Arrays.equals(CardType.NORTIC_ISSUER_AID, aid) ) {
                    norticFile = f;
                } else if( Arrays.equals(CardType.ORCA_AID, aid) ) {
                    orcaFile = f;
                } else if( Arrays.equals(CardType.CLIPPER_AID, aid) ) {
                    clipperFile = f;
                } else if( Arrays.equals(CardType.GENERAL_ISSUER_AID, aid) ) {
                    generalIssuerFile = f;
                }
            }
        }
        // Results follow the order of the checks below. A card can match several types or none,
        // giving an empty array.
        ArrayList cards = new ArrayList();
        if( (norticFile != null) ) {
            cards.add(new NorticCard(norticFile));
        }
        if( (orcaFile != null) ) {
            // The General Issuer Information entry is used only with this type and may be null.
            cards.add(new OrcaCard(orcaFile, generalIssuerFile));
        }
        if( (clipperFile != null) ) {
            cards.add(new ClipperCard(clipperFile));
        }
        return (CardType[])cards.toArray(new CardType[0]);
    }


    /**
     * Get human-readable name of this card type.
     * @return card type name
     */
    public final String getName() {
        return this.name;
    }


    /**
     * Return Metadata about this card.
     * @return Information about this Card.
     */
    public final MemoryInfoItem[] getInfoItems() {
        // A new array is returned on each call, but the items themselves are shared.
        return (MemoryInfoItem[])this.infoItems.toArray(new MemoryInfoItem[0]);
    }


    private final String name;
    protected ArrayList infoItems;

}
