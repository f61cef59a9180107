/*
 * Fills a map from upper-case system-code hex text to display names; TagInfo exposes it read-only
 * and CardIdentity looks names up in it.
 */
package at.valtedor.android.felica;

import java.util.HashMap;

/**
 * Map system codes to system/provider names
 */
final class SystemNameMap extends HashMap {

    SystemNameMap() {
        put("0003","Suica");
        put("", "NFC Forum Type 3 Tag");
        put("", "Setamaru");
        put("", "Mobile FeliCa");
        put("", "");
        put("", "FeliCa Lite");
        put("", "FeliCa Networks Common Area");
        put("", "");
        put("", "FeliCa Plug");
        put("FFFF", "Multi System");
    }

}
