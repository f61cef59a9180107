/*
 * Names the trip-history file "02", and lists file "04" under a null name.
 */
package at.valtedor.android.desfire;

final class OrcaFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    OrcaFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("02", "Trip History");
        put("04", null);
    }
}
