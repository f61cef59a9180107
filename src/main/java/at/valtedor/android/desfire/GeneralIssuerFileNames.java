/*
 * Maps the three two-digit hex file IDs of the general issuer application to display names.
 */
package at.valtedor.android.desfire;

final class GeneralIssuerFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    GeneralIssuerFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("00", "MAD Version");
        put("01", "Card Holder");
        put("02", "Card Publisher");
    }
}
