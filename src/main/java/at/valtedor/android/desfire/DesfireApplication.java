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
     * @param id card identifier
     *
     */
    public DesfireApplication(final CardChannel cardChannel, final byte[] id) {
        // This instance itself stands for the card-level application.
        super(cardChannel, CardChannel.ZEROS3, id);

        byte[] file_list = null;
        // A failed list command is treated as no response, and the built-in command table is used
        // instead.
        try { file_list = cardChannel.sendCommand((byte)0x6a, null); } catch(Exception e) {  }

        int file_count = 0;
        if( file_list != null ) {
            // Identifiers are 3 bytes each. Trailing bytes that do not fill an entry are ignored,
            // so 7 bytes give 2.
            file_count = file_list.length/3;
        } else {
            file_list = new byte[commands.length*3];
            for(int ix = 0; ix < file_list.length; ix++) {
                // Each 3-byte entry A B C is stored as C B A.
                file_list[ix] = commands[ix/3][2-(ix%3)]; // reverse
            }
            file_count = file_list.length/3;
        }

        files2 = new ArrayList();
        // Index 0 is always this object, so the count includes it.
        files2.add(this);
        for(int ix = 0; ix < file_count; ix++) {
            byte[] appId = Arrays.copyOfRange(file_list, ix*3, ix*3+3);
            CardInfo app = new CardInfo(cardChannel, appId, id);
            // Only applications that report valid are kept.
            if( app.isValid() )
                files2.add(app);
        }

    }


    /**
     * Return application by index.
     * @param num application index
     * @return application object if existing or null if no such
     */
    public final CardInfo getFile2(final int num) {
        return ( (num < 0) || (num >= files2.size()) ) ? (CardInfo)null : (CardInfo)files2.get(num);
    }


    /**
     * Return number of keys on this card.
     * @return number of keys if known or -1 if not
     */
    @Override
    public final int getKeyCount() {
        // A value of -1 means the key count is unknown.
        return -1;
    }


    /**
     * Return number of applications on this card.
     * @return number of applications
     */
    public final int getFileCount2() {
        return files2.size();
    }


    private ArrayList files2;

}
