package at.valtedor.android.passport;

import java.util.Collections;
import java.util.Map;

public final class TagMaps
{
    /**
     * Read-only views; any put throws UnsupportedOperationException.
     */
    public final static Map<String, String> dataGroupInfoByName = Collections
            .unmodifiableMap(new Alpha3CountryNames());
    public final static Map tagInfoByHex = Collections
            .unmodifiableMap(new NumericCountryNames());
}
