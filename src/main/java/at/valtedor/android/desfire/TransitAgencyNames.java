/*
 * Maps agency codes, boxed as Integer keys, to transit agency names, so lookups must pass Integer
 * values rather than hex strings.
 */
package at.valtedor.android.desfire;

final class TransitAgencyNames
extends java.util.HashMap
{
    TransitAgencyNames()
    {
        put(Integer.valueOf(0x02), "Community Transit");
        put(Integer.valueOf(0x04), "King County Metro Transit");
        put(Integer.valueOf(0x06), "Pierce Transit");
        put(Integer.valueOf(0x07), "Sound Transit");
    }
}
