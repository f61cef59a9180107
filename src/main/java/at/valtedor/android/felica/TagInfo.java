/*
 * Reads what a FeliCa card exposes in one pass. It connects, walks the service search until it
 * returns nothing, reads key versions, hands the reader to the collected services to load, and
 * then disconnects. A card where no node is found gives null instead of an empty result.
 */
package at.valtedor.android.felica;

import android.nfc.tech.NfcF;

import java.util.Collections;
import java.util.Map;

/**
 * Represents all information read from a Felica tag
 */
public final class TagInfo {

    /**
     * Shared read-only lookup that CardIdentity uses to name a system code.
     */
    public static final Map systemNames = Collections.unmodifiableMap(new SystemNameMap());

    private CardIdentity card;
    private FileRange services;
    private int desKeyVersion;
    private int aesKeyVersion;
    private boolean readable;

    private TagInfo(CardIdentity card) {
        this.card = card;
        services = new FileRange();
        // -1 means that no key version was reported.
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
            // Connect failures are ignored; the reads that follow then come back null.
            try {
                reader.connect();
            } catch (Exception e) {
                // ignore
            }
            AccessNode node;
            int actualNodeIndex = 0;
            // Indexes 0, 1, 2 and so on are searched until AccessNode.parse gives null, and
            // actualNodeIndex then counts the nodes merged.
            do {
                node = AccessNode.parse(reader.searchServiceCode(actualNodeIndex));
                if (node != null) {
                    result.services.merge(node);
                    ++actualNodeIndex;
                }
            } while (node != null);
            if (actualNodeIndex > 0) {
                byte[] keyVersions = reader.requestServiceV2(0xffff);
                if ( (keyVersions != null) && (keyVersions.length >= 4) ) {
                    // Format 'A' carries the AES version in bytes 1-2 and the DES version in bytes
                    // 3-4, low byte first; 'O' carries only AES. A pair of 0xFF bytes is skipped,
                    // so 'A', 02, 01, FF, FF sets AES to 258 and leaves DES at -1.
                    if (keyVersions[0] == 'A') {
                        if ( (keyVersions[1] != -1) || (keyVersions[2] != -1) ) result.aesKeyVersion = (keyVersions[2]&255) << 8 | keyVersions[1]&255;
                        if ( (keyVersions.length >= 5) && ( (keyVersions[3] != -1) || (keyVersions[4] != -1) ) ) result.desKeyVersion = (keyVersions[4]&255) << 8 | keyVersions[3]&255;
                    } else if (keyVersions[0] == 'O') {
                        if ( (keyVersions[1] != -1) || (keyVersions[2] != -1) ) result.aesKeyVersion = (keyVersions[2]&255) << 8 | keyVersions[1]&255;
                    }
                } else {
                    // Without a usable extended reply, the first 2-byte entry from requestService
                    // becomes the DES version.
                    keyVersions = reader.requestService(0xffff);
                    if ( (keyVersions != null) && (keyVersions.length >= 2) && ( (keyVersions[0] != -1) || (keyVersions[1] != -1) ) ) {
                        result.desKeyVersion = (keyVersions[1]&255) << 8 | keyVersions[0]&255;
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
