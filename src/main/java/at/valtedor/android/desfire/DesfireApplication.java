package at.valtedor.android.desfire;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DESFire card application list.
 *
 */
public final class DesfireApplication extends CardInfo {


    /**
     * Create CardInfo instance.
     * @param cardChannel card channel
     * @param key authentication key
     *
     */
    public DesfireApplication(final CardChannel cardChannel, final byte[] key) {
        // This instance itself stands for the card-level application.
        super(cardChannel, CardChannel.ZEROS3, key);

        byte[] appIdList = null;
        // A failed list command is treated as no response, and the built-in AID table is used
        // instead.
        try { appIdList = cardChannel.sendCommand((byte)0x6a, null); } catch(Exception e) {  }

        int appCount = 0;
        if( appIdList != null ) {
            // Identifiers are 3 bytes each. Trailing bytes that do not fill an entry are ignored,
            // so 7 bytes give 2.
            appCount = appIdList.length/3;
        } else {
            appIdList = new byte[knownAids.length*3];
            for(int ix = 0; ix < appIdList.length; ix++) {
                // Each 3-byte entry A B C is stored as C B A.
                appIdList[ix] = knownAids[ix/3][2-(ix%3)]; // reverse
            }
            appCount = appIdList.length/3;
        }

        applicationList = new ArrayList();
        // Index 0 is always this object, so the count includes it.
        applicationList.add(this);
        for(int ix = 0; ix < appCount; ix++) {
            byte[] appId = Arrays.copyOfRange(appIdList, ix*3, ix*3+3);
            CardInfo app = new CardInfo(cardChannel, appId, key);
            // Only applications that report valid are kept.
            if( app.isValid() )
                applicationList.add(app);
        }

    }


    /**
     * Return application by index.
     * @param num application index
     * @return application object if existing or null if no such
     */
    public final CardInfo getApplication(final int num) {
        return ( (num < 0) || (num >= applicationList.size()) ) ? null : (CardInfo)applicationList.get(num);
    }


    /**
     * Return the key that may change keys on this card.
     * @return key number if known or -1 if not
     */
    @Override
    public final int getChangeKeyAccess() {
        // A value of -1 means the key is unknown.
        return -1;
    }


    /**
     * Return number of applications on this card.
     * @return number of applications
     */
    public final int getApplicationCount() {
        return applicationList.size();
    }


    private ArrayList applicationList;

}
