package at.valtedor.status;

import java.util.Collections;
import java.util.Map;

/**
 * Utility class with methods for decoding status words (SW1 and SW2) and with
 * a description of manufacturer identifiers.
 */
public final class StatusWords {
    /**
     * Table with human-readable descriptions for status bytes 1 (SW1)
     */
    public static final Map sw1Messages = Collections.unmodifiableMap(new Sw1Table());

    /**
     * Table with human-readable descriptions for status words 2 (SW2)
     */
    public static final Map swMessages = Collections.unmodifiableMap(new SwTable());

    /**
     * This table maps manufacturer codes to manufacturer names.
     */
    public static final Map manufacturers = Collections.unmodifiableMap(new ManufacturerTable());

    /**
     * Checks if the given status word indicates some kind of error.
     * @param sw The status word
     * @return True, if the SW1 byte indicates an execution or checking error.
     * False, otherwise.
     */
    public static boolean isErrorSw1(String sw) {
        // Appending "00" guarantees two characters, so "6" checks "60" and "" checks "00"; a null
        // input becomes "null00" and yields false. Only SW1 is compared, so 62 and 63 warnings are
        // not errors, but the N0 codes are.
        String sw1 = (sw + "00").substring(0, 2).toUpperCase();
        return "64".equals(sw1) || "65".equals(sw1) || "66".equals(sw1) || "67".equals(sw1)
        || "68".equals(sw1) || "69".equals(sw1) || "6A".equals(sw1) || "6B".equals(sw1)
        || "6C".equals(sw1) || "6D".equals(sw1) || "6E".equals(sw1) || "6F".equals(sw1)
        || "N0".equals(sw1);
    }

    /**
     * Checks if the given status word indicates a wrong length.
     * @param sw The status word
     * @return True, if the SW indicates a wrong command length.
     * False, otherwise.
     */
    public static boolean isWrongLength(String sw) {
        // The whole word is uppercased because 6282 and 6A84 are compared against the full input,
        // so any extra characters prevent those matches. A null input throws NullPointerException
        // here.
        String upperSw = sw.toUpperCase();
        String sw1 = (upperSw + "00").substring(0, 2);
        return "67".equals(sw1) || "67".equals(sw1)
        || "6C".equals(sw1) || "6282".equals(upperSw) || "6A84".equals(upperSw);
    }

    /**
     * Checks if the given status word indicates a device internal error, which does not
     * allow a more precise diagnosis.
     * @param sw The status word
     * @return True, if the SW indicates an unspecific error.
     * False, otherwise.
     */
    public static boolean isNoPreciseDiagnosis(String sw) {
        // Padding keeps substring in range for inputs shorter than two characters.
        return "N0".equals((sw + "00").substring(0, 2).toUpperCase());
    }

    /**
     * Returns a human-readable representation of the status word(s).
     * @param sw The status word
     * @return A ready-to-display description of the status word.
     */
    public static String describeStatus(String sw) {
        // An unknown SW1 falls back to the "Z" entry, then to an empty string.
        final String sw1 = (sw + "00").substring(0, 2).toUpperCase();
        String msg = (String)sw1Messages.get(sw1);
        if(msg == null) {
            msg = (String)sw1Messages.get("Z");
            if(msg == null) {
                msg = "";
            }
        }
        // The SW2 text is appended only when non-empty. For example, "6A82" gives "Checking error:
        // Wrong parameters P1-P2 / File or application not found", while "6700" maps to an empty
        // text and yields only the SW1 part.
        String sw2msg = describeSw2(sw);
        if(sw2msg.length() > 0) {
            msg = msg + " / " + sw2msg;
        }
        return msg;
    }

    /**
     * Decodes status word 2 (SW2 byte)
     * @param sw The status word
     * @return Human-readable representation of the second status word byte.
     */
    private static String describeSw2(String sw) {
        // Lookup order is the exact four-digit word, then the three-digit prefix, then "SW1__",
        // then bare SW1, then "Z". Padding to four characters keeps the substrings valid for short
        // input.
        String esw = (sw + "0000").substring(0, 4).toUpperCase();
        final String sw1 = esw.substring(0, 2);
        String sw2msg = (String)swMessages.get(esw);
        if(sw2msg == null) {
            sw2msg = (String)swMessages.get(esw.substring(0, 3));
            if(sw2msg != null) {
                // There is some number in the last hex digit
                int lastDigit = 0;
                try {
                    // The last hex digit is appended in decimal, so "63CA" gives "Counter = 10". A
                    // non-hex digit yields 0.
                    lastDigit = Integer.parseInt(esw.substring(3), 16);
                }
                catch(Exception ex) { // parsing error
                }
                sw2msg += Integer.toString(lastDigit);
            }
            if(sw2msg == null) {
                // There is some number in the last two short hex digits
                int lastBytes = 0;
                try {
                    // Everything after SW1 is parsed as hex and appended in decimal, so "6110"
                    // gives "...: 16". Unparsable text yields 0.
                    lastBytes = Integer.parseInt(esw.substring(2), 16);
                }
                catch(Exception ex) { // parsing error
                }
                sw2msg = (String)swMessages.get(sw1 + "__");
                // The "__" entries apply only when SW2 is between 2 and 128 (0x02 to 0x80).
                // Outside that range the text becomes empty but not null, so the bare-SW1 and "Z"
                // fallbacks are skipped and only the number remains. For example, "62FF" gives
                // "255".
                if((sw2msg != null) && ((lastBytes < 2) || (lastBytes > 128))) {
                    sw2msg = ""; // not a valid length
                }
                if(sw2msg == null) {
                    sw2msg = (String)swMessages.get(sw1);
                }
                if(sw2msg != null) {
                    sw2msg += Integer.toString(lastBytes);
                }
                // This is reached only when no entry matched, e.g. "6501". No number is appended
                // to this text.
                if(sw2msg == null) {
                    // Reserved for future use (RFU)
                    sw2msg = (String)swMessages.get("Z");
                }
            }
        }
        // Never returns null, so callers may test the length directly.
        return (sw2msg == null) ? "" : sw2msg;
    }

}
