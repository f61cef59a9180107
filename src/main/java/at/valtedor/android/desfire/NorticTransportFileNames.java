/*
 * Maps eight two-digit hex file IDs of the transport application to display names. The keys skip
 * 07 to 09 and 0B, so lookups for those IDs return null, as they do for any absent key.
 */
package at.valtedor.android.desfire;

final class NorticTransportFileNames
extends java.util.HashMap
{
    final ApplicationRegistry registry;
    NorticTransportFileNames(ApplicationRegistry registry)
    {
        this.registry = registry;
        put("01", "Transport Product Retailer");
        put("02", "Transport Service Provider");
        put("03", "Transport Special Event");
        put("04", "Transport Stored Value");
        put("05", "Transport General Event Log");
        put("06", "Transport SV Reload Log");
        put("0A", "Transport Environment");
        put("0C", "Transport Card Holder");
    }
}
