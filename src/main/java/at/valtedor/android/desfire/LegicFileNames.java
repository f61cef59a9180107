/*
 * Names one file of this application, mapping ID "02" to "EF-CONF".
 */
package at.valtedor.android.desfire;

final class LegicFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    LegicFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("02", "EF-CONF");
    }
}
