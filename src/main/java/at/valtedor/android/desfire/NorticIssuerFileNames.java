/*
 * Holds one file-name entry for the issuer application, under the two-digit hex ID "0C".
 */
package at.valtedor.android.desfire;

final class NorticIssuerFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    NorticIssuerFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("0C", "Card Issuer Header");
    }
}
