package at.valtedor.android.felica;

import android.nfc.tech.NfcF;

import java.util.Collections;
import java.util.Map;

/**
 * Represents all information read from a Felica tag
 */
public final class TagInfo {

    public static final Map systemNames = Collections.unmodifiableMap(new SystemNameMap());

    private CardIdentity card;
    private FileRange services;
    private int desKeyVersion;
    private int aesKeyVersion;
    private boolean readable;

    private TagInfo(CardIdentity card) {
        this.card = card;
        services = new FileRange();
        desKeyVersion = -1;
        aesKeyVersion = -1;
        readable = false;
    }

    /**
     * Read tag information
     */
    public static TagInfo readTag(NfcF nfc, CardIdentity card) {
        TagInfo result = null;
        if ( (nfc != null) && (card != null) ) {
            result = new TagInfo(card);
            FelicaReader reader = new FelicaReader(nfc, card.idm);
            try {
                reader.connect();
            } catch (Exception e) {
                // ignore
            }
            AccessNode node;
            int actualNodeIndex = 0;
            do {
                node = AccessNode.parse(reader.searchServiceCode(actualNodeIndex));
                if (node != null) {
                    result.services.merge(node);
                    ++actualNodeIndex;
                }
            } while (node != null);
            if (actualNodeIndex > 0) {
                byte[] attrValues = reader.readAttributes(0xffff);
                if ( (attrValues != null) && (attrValues.length >= 4) ) {
                    if (attrValues[0] == 'A') {
                        if ( (attrValues[1] != -1) || (attrValues[2] != -1) ) result.aesKeyVersion = (attrValues[2]&255) << 8 | attrValues[1]&255;
                        if ( (attrValues.length >= 5) && ( (attrValues[3] != -1) || (attrValues[4] != -1) ) ) result.desKeyVersion = (attrValues[4]&255) << 8 | attrValues[3]&255;
                    } else if (attrValues[0] == 'O') {
                        if ( (attrValues[1] != -1) || (attrValues[2] != -1) ) result.aesKeyVersion = (attrValues[2]&255) << 8 | attrValues[1]&255;
                    }
                } else {
                    attrValues = reader.requestService(0xffff);
                    if ( (attrValues != null) && (attrValues.length >= 2) && ( (attrValues[0] != -1) || (attrValues[1] != -1) ) ) {
                        result.desKeyVersion = (attrValues[1]&255) << 8 | attrValues[0]&255;
                    }
                }
                result.services.load(reader);
                result.readable = reader.isAuthenticated();
            } else {
                result = null;
            }
            try {
                reader.disconnect();
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    public final CardIdentity getCard() {
        return card;
    }

    public final FileRange getServices() {
        return services;
    }

    public final int getDesKeyVersion() {
        return desKeyVersion;
    }

    public final int getAesKeyVersion() {
        return aesKeyVersion;
    }

    public final boolean isReadable() {
        return readable;
    }

}
