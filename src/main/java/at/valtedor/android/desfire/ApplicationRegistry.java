/*
 * Builds the table that maps an application ID, written as six uppercase hex digits, to its
 * ApplicationInfo. CardInfo looks up entries with the uppercase hex string it builds from the AID
 * bytes. Each known file list is wrapped in an unmodifiable map, and entries without one carry
 * null. Each file-name map gets this registry while the registry is still being filled, and the
 * shown file-name classes only store it.
 */
package at.valtedor.android.desfire;

final class ApplicationRegistry
extends java.util.HashMap
{
    ApplicationRegistry()
    {
        // The all-zero ID stands for the card level itself and has no file-name map.
        put("000000", new ApplicationInfo("PICC level", null));

        put("000357", new ApplicationInfo("LEGIC Application",
            java.util.Collections.unmodifiableMap(new LegicFileNames(this))));

        put("4F5931", new ApplicationInfo("Oyster Card Application/Transport for London", null));

        put("578000",
            new ApplicationInfo("NORTIC Card Issuer Application",
            java.util.Collections.unmodifiableMap(new NorticIssuerFileNames(this))));
        put("578001",
            new ApplicationInfo("NORTIC Transport Application",
            java.util.Collections.unmodifiableMap(new NorticTransportFileNames(this))));

        put("784000", new ApplicationInfo("Nol Card Application/Dubai", null));

        // These four IDs share one name, but each needs its own entry because a lookup must match
        // the exact six-digit key.
        put("956B19", new ApplicationInfo("PingPing Tag Application", null));
        put("DB9800", new ApplicationInfo("PingPing Tag Application", null));
        put("DB9801", new ApplicationInfo("PingPing Tag Application", null));
        put("DB9802", new ApplicationInfo("PingPing Tag Application", null));

        put("EEEE10",
            new ApplicationInfo("NFC Forum NDEF Tag Application",
            java.util.Collections.unmodifiableMap(new NdefFileNames(this))));

        put("F21030",
            new ApplicationInfo("ORCA Card Application",
            java.util.Collections.unmodifiableMap(new OrcaFileNames(this))));

        put("F21190",
            new ApplicationInfo("Clipper Card Application/San Francisco Bay Area",
            java.util.Collections.unmodifiableMap(new ClipperFileNames(this))));

        put("FFFFFF",
            new ApplicationInfo("General Issuer Information",
            java.util.Collections.unmodifiableMap(new GeneralIssuerFileNames(this))));
    }
}
