/*
 * Exposes two country-name lookups, one keyed by alpha-3 code and one by numeric code, each
 * wrapped once at class load in an unmodifiable view.
 */
package at.valtedor.android.passport;

import java.util.Collections;
import java.util.Map;

public final class CountryMaps
{
    /**
     * Read-only views; any put throws UnsupportedOperationException.
     */
    public final static Map<String, String> nameByAlpha3 = Collections
            .unmodifiableMap(new Alpha3CountryNames());
    public final static Map nameByNumber = Collections
            .unmodifiableMap(new NumericCountryNames());
}
