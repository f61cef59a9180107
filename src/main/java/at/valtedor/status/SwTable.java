/*
 * Lookup table for status-word descriptions, read by StatusWords.describeSw2 in a fixed order. It
 * tries the exact four-character upper-case key first, then a three-character prefix, then SW1 +
 * "__", then the bare SW1 key, and finally "Z". A key's length therefore decides how its entry is
 * used, and every text meant to be followed by an appended number ends in a space.
 */
package at.valtedor.status;

import java.util.HashMap;

/**
 * Table with human-readable descriptions for status words 2 (SW2)
 */
final class SwTable extends HashMap {
    SwTable() {

        // A four-character key matches one exact SW1-SW2 pair, and its text is used verbatim.
        put("9000", "No further qualification");

        // Two-character key: for "6110" no longer key matches, so SW2 0x10 is parsed and this text
        // gets "16" appended.
        put("61", "SW2 encodes the number of data bytes still available: "); // SW2 value is added later

        put("6200", "No information given");

        put("6281", "Part of returned data may be corrupted");

        put("6282", "End of file/record reached before reading Ne bytes");

        put("6283", "Selected file deactivated");

        put("6284", "File control information not formatted according to ISO 7816-4 section 5.1.5");

        put("6285", "Selected file in termination state");

        put("6286", "No input data available from a sensor on the card");

        // Found as SW1 + "__" when no exact entry exists. The text is kept only when SW2 is 2 to
        // 128, and SW2 is appended in decimal, so "6205" ends in "5".
        put("62__", "Triggering by the card: query of SW2 bytes should be retrieved from the card: "); // SW2 value is added later

        put("6300", "No information given");

        put("6381", "File filled up by the last write");

        put("6382", "Card key not supported");

        put("6383", "Reader key not supported");

        put("6384", "Plain transmission not supported");

        put("6385", "Secured transmission not supported");

        put("6386", "Volatile memory not available");

        put("6387", "Non volatile memory not available");

        put("6388", "Key number not valid");

        put("6389", "Key length is not correct");

        // Three-character prefix: "63C3" misses the exact lookup, matches here, and gets its last
        // hex digit appended in decimal, giving "Counter = 3".
        put("63C", "Counter = "); // last hex digit is added later

        put("6400", "Execution error");

        put("6401", "Immediate response required by the card");

        put("64__", "Command aborted; Triggering by the card: query of SW2 bytes should be retrieved from the card: ");

        put("6500", "No information given");

        put("6581", "Memory failure");

        put("66", "SW2 = "); // SW2 value is added later

        // Empty text makes describeStatus show only the SW1 description, because it appends the
        // SW2 part only when that part is non-empty.
        put("6700", ""); // Wrong length; no further indication

        put("6800", "No information given");

        put("6881", "Logical channel not supported");

        put("6882", "Secure messaging not supported");

        put("6883", "Last command of the chain expected");

        put("6884", "Command chaining not supported");

        put("6900", "No information given");

        put("6981", "Command incompatible with file structure");

        put("6982", "Security status not satisfied");

        put("6983", "Authentication method blocked");

        put("6984", "Reference data not usable");

        put("6985", "Conditions of use not satisfied");

        put("6986", "Command not allowed (no current EF)");

        put("6987", "Expected secure messaging data objects missing");

        put("6988", "Incorrect secure messaging data objects");

        put("6A00", "No information given");

        put("6A80", "Incorrect parameters in the command data field");

        put("6A81", "Function not supported");

        put("6A82", "File or application not found");

        put("6A83", "Record not found");

        put("6A84", "Not enough memory space in the file");

        put("6A85", "Nc inconsistent with TLV structure");

        put("6A86", "Incorrect parameters P1-P2");

        put("6A87", "Nc inconsistent with parameters P1-P2");

        put("6A88", "Referenced data or reference data not found");

        put("6A89", "File already exists");

        put("6A8A", "DF name already exists");

        put("6B00", ""); // Wrong parameters P1-P2

        put("6C", "SW2 encodes the exact number of available data bytes: ");

        put("6D00", ""); // Instruction code not supported or invalid

        put("6E00", ""); // Class not supported

        put("6F00", ""); // No precise diagnosis

        // Keys starting with N are not hex; isErrorSw1 and isNoPreciseDiagnosis treat "N0" as the
        // first pair.
        put("N000", "Unexpected error");

        put("N001", "Not connected");

        put("N002", "NFC service died");

        // Last resort when no other key matches, as for "6A99".
        put("Z", "Reserved for future use (RFU)");
    }
}
