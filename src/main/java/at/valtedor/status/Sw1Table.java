package at.valtedor.status;

import java.util.HashMap;

/**
 * Table with human-readable descriptions for Status Word 1 (SW1 byte)
 */
final class Sw1Table extends HashMap {
    /**
     * Keys are two uppercase hex characters because StatusWords uppercases SW1 before the lookup.
     * "N0" covers locally generated codes. "Z" is one character long, so a padded SW1 can never
     * collide with it; it serves only as the fallback.
     */
    Sw1Table() {
        put("90", "Normal processing");

        put("61", "Normal processing"); // extra information is stored in SW2

        put("62", "Warning processing: State of non-volatile memory is unchanged");

        put("63", "Warning processing: State of non-volatile memory has changed");

        put("64", "Execution error: State of non-volatile memory is unchanged");

        put("65", "Execution error: State of non-volatile memory has changed");

        put("66", "Execution error: Security-related issues");

        put("67", "Checking error: Wrong length");

        put("68", "Checking error: Functions in CLA not supported");

        put("69", "Checking error: Command not allowed");

        put("6A", "Checking error: Wrong parameters P1-P2");

        put("6B", "Checking error: Wrong parameters P1-P2");

        put("6C", "Checking error: Wrong Le field"); // extra information is stored in SW2

        put("6D", "Checking error: Instruction code not supported or invalid");

        put("6E", "Checking error: Class not supported");

        put("6F", "Checking error: No precise diagnosis");

        put("N0", "No precise diagnosis");

        put("Z", "No precise diagnosis"); // Reserved for future use (RFU)
    }
}
