/*
 * Maps integer agency ids to display names filled by an instance initializer; ClipperCard looks
 * names up and falls back to the number.
 */
package at.valtedor.android.desfire;

import java.util.HashMap;

final class AgencyNames extends HashMap {

    {
        put(1, "Alameda-Contra Costa Transit District");
        put(4, "Bay Area Rapid Transit");
        put(6, "Caltrain");
        put(11, "Golden Gate Transit");
        put(17, "Santa Clara Valley Transportation Authority");
        put(18, "San Francisco Municipal");
        put(25, "Golden Gate Ferry");
    }

}
