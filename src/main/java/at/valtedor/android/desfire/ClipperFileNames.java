/*
 * Maps hex file IDs of this application to display names, with ID "02" present under a null name.
 */
package at.valtedor.android.desfire;

final class ClipperFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    ClipperFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("02", null);
        put("04", "Refill History");
        put("08", "Card Information");
        put("0E", "Trip History");
    }
}
