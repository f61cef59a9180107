/*
 * Holds a single file-name entry, naming file "03" the Capability Container.
 */
package at.valtedor.android.desfire;

final class NdefFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    NdefFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("03", "Capability Container");
    }
}
