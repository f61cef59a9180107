/*
 * Parses a passport machine readable zone into its separate fields, checks its check digits and
 * sex code, and derives a 16-byte key hash from the document number, birth date and expiry date.
 * The first constructor picks one of three fixed layouts by text length and cuts each field at
 * fixed offsets; the second builds the same key fields from typed values, padding and formatting
 * them the way they appear in the MRZ. Both constructors feed the shared check-digit helpers and
 * hash the same concatenation, so matching values give the same key hash. All fields are final and
 * set once; only keyHash can be null.
 */
package at.valtedor.android.passport;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Provides a record of a passport's machine readable zone.
 */
public final class MrzRecord {
    /**
     * Generates a new record for the given MRZ data.
     *
     * @param mrzData MRZ text of 88, 72 or 90 characters
     */
    public MrzRecord(String mrzData) {
        // A null argument becomes an empty string and so falls into the invalid-length branch;
        // upper-casing lets lower-case letters map to check-digit values.
        String mrzText = ((mrzData == null) ? "" : mrzData.toUpperCase());
        boolean validMrz = false;
        String keyString = null;
        // The text must be the MRZ lines joined with no separators, because the length alone
        // selects the layout; any other length leaves every field empty, valid false and keyHash
        // null.
        if (mrzText.length() == 88) {
            // two-line MRZ (2 x 44 characters)
            documentCode = mrzText.substring(0, 1).replace('<', ' ').trim();
            // Each fixed-width field turns its '<' fillers into spaces and trims them, so an
            // issuing state "D<<" becomes "D" and a subtype "<" becomes an empty string.
            documentSubtype = mrzText.substring(1, 2).replace('<', ' ').trim();
            issuingState = mrzText.substring(2, 5).replace('<', ' ').trim();
            // The primary identifier is the part before the first "<<" and the secondary
            // identifier the part after it. Single '<' fillers become spaces, so "AAA<<BB<CC<<<"
            // gives "AAA" and "BB CC"; a truncated name without "<<" is all primary identifier.
            String nameString = mrzText.substring(5, 44);
            // Appending "<<" guarantees indexOf finds a match; when the field itself has none, the
            // index equals the field length and the whole field becomes the primary identifier.
            int nameSeparatorIndex = (nameString + "<<").indexOf("<<");
            primaryIdentifier = nameString.substring(0, nameSeparatorIndex).replace('<', ' ').trim();
            // With no separator the index is the field length, so index + 2 exceeds it and the
            // secondary identifier is empty; a separator in the last two characters yields an
            // empty remainder as well.
            if (nameSeparatorIndex + 2 <= nameString.length()) {
                secondaryIdentifier = nameString.substring(nameSeparatorIndex + 2).replace('<', ' ').trim();
            } else {
                secondaryIdentifier = "";
            }
            // The raw fixed-width strings keep their '<' fillers because they go into the key hash
            // unchanged; only the stored fields are trimmed.
            String documentNumberString = mrzText.substring(44, 53);
            String documentNumberCheckString = mrzText.substring(53, 54);
            nationality = mrzText.substring(54, 57).replace('<', ' ').trim();
            String birthDateString = mrzText.substring(57, 63);
            this.birthDate = birthDateString.replace('<', ' ').trim();
            birthDateCheck = mrzText.substring(63, 64);
            sex = mrzText.substring(64, 65);
            String expiryDateString = mrzText.substring(65, 71);
            this.expiryDate = expiryDateString.replace('<', ' ').trim();
            expiryDateCheck = mrzText.substring(71, 72);
            String optionalDataString = mrzText.substring(72, 86);
            // a document number longer than 9 characters continues in the
            // optional data, followed by its check digit
            if (documentNumberCheckString.charAt(0) == '<') {
                // Example: for optional data "34<<<<<<<<<<<<" the first '<' is at index 2, so "3"
                // is appended to the document number, "4" becomes its check digit and the text
                // after index 3 gives empty optional data.
                int optionalDataSeparatorIndex = optionalDataString.indexOf('<');
                if (optionalDataSeparatorIndex < 0) {
                    optionalDataSeparatorIndex = optionalDataString.length();
                }
                // An index of 0 means the optional data starts with '<', so there is no
                // continuation and the check stays '<', which checkDigitMatches accepts for any
                // number.
                if (optionalDataSeparatorIndex > 0) {
                    documentNumberString += optionalDataString.substring(0, optionalDataSeparatorIndex - 1);
                    documentNumberCheckString = optionalDataString.substring(optionalDataSeparatorIndex - 1, optionalDataSeparatorIndex);
                } else {
                    documentNumberCheckString = String.valueOf('<');
                }
                // When the optional data holds no '<' at all, the index equals its length and the
                // whole field is taken as number continuation plus check digit, leaving
                // optionalData empty.
                if (optionalDataSeparatorIndex < optionalDataString.length()) {
                    optionalData = optionalDataString.substring(optionalDataSeparatorIndex + 1).replace('<', ' ').trim();
                } else {
                    optionalData = "";
                }
            } else {
                optionalData = optionalDataString.replace('<', ' ').trim();
            }
            optionalDataCheck = mrzText.substring(86, 87);
            this.documentNumber = documentNumberString.replace('<', ' ').trim();
            this.documentNumberCheck = documentNumberCheckString;
            // The composite covers the document number with its check digit, birth date with
            // check, and expiry date with check followed by the optional data and its check;
            // nationality at 54 to 57 and sex at 64 are left out.
            String compositeData = mrzText.substring(44, 54)
                    + mrzText.substring(57, 64)
                    + mrzText.substring(65, 87);
            compositeCheck = mrzText.substring(87, 88);
            // verify check digits and sex code
            validMrz = true;
            // The document number check is compared against the full number, including any
            // continuation taken from the optional data.
            if (!checkDigitMatches(this.documentNumber, this.documentNumberCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(this.birthDate, this.birthDateCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(this.expiryDate, this.expiryDateCheck)) {
                validMrz = false;
            }
            // Only this layout has an optional data check digit; it is computed over the raw
            // field, where each '<' counts as 0.
            if (!checkDigitMatches(optionalDataString, this.optionalDataCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(compositeData, this.compositeCheck)) {
                validMrz = false;
            }
            // Anything other than M, F or '<' marks the record invalid, but the fields stay filled
            // and the key hash is still computed.
            if (!this.sex.equals("M") && ! this.sex.equals("F") && !this.sex.equals(String.valueOf('<'))) {
                validMrz = false;
            }
            // input of the key hash
            keyString = documentNumberString
                    + documentNumberCheckString
                    + birthDateString
                    + birthDateCheck
                    + expiryDateString
                    + expiryDateCheck;
        } else if (mrzText.length() == 72) {
            // two-line MRZ (2 x 36 characters)
            documentCode = mrzText.substring(0, 1).replace('<', ' ').trim();
            documentSubtype = mrzText.substring(1, 2).replace('<', ' ').trim();
            issuingState = mrzText.substring(2, 5).replace('<', ' ').trim();
            // This layout has a 31-character name field on the first line and uses the same "<<"
            // split as the 88-character layout.
            String nameString = mrzText.substring(5, 36);
            int nameSeparatorIndex = (nameString + "<<").indexOf("<<");
            primaryIdentifier = nameString.substring(0, nameSeparatorIndex).replace('<', ' ').trim();
            if (nameSeparatorIndex + 2 <= nameString.length()) {
                secondaryIdentifier = nameString.substring(nameSeparatorIndex + 2).replace('<', ' ').trim();
            } else {
                secondaryIdentifier = "";
            }
            String documentNumberString = mrzText.substring(36, 45);
            String documentNumberCheckString = mrzText.substring(45, 46);
            nationality = mrzText.substring(46, 49).replace('<', ' ').trim();
            String birthDateString = mrzText.substring(49, 55);
            this.birthDate = birthDateString.replace('<', ' ').trim();
            birthDateCheck = mrzText.substring(55, 56);
            sex = mrzText.substring(56, 57);
            String expiryDateString = mrzText.substring(57, 63);
            expiryDate = expiryDateString.replace('<', ' ').trim();
            expiryDateCheck = mrzText.substring(63, 64);
            // The optional data here is only the 7 characters 64 to 71, and this layout has no
            // separate check digit for it.
            String optionalDataString = mrzText.substring(64, 71);
            // a document number longer than 9 characters continues in the
            // optional data, followed by its check digit
            if (documentNumberCheckString.charAt(0) == '<') {
                int optionalDataSeparatorIndex = optionalDataString.indexOf('<');
                if (optionalDataSeparatorIndex < 0) {
                    optionalDataSeparatorIndex = optionalDataString.length();
                }
                if (optionalDataSeparatorIndex > 0) {
                    documentNumberString += optionalDataString.substring(0, optionalDataSeparatorIndex - 1);
                    documentNumberCheckString = optionalDataString.substring(optionalDataSeparatorIndex - 1, optionalDataSeparatorIndex);
                } else {
                    documentNumberCheckString = String.valueOf('<');
                }
                if (optionalDataSeparatorIndex < optionalDataString.length()) {
                    optionalData = optionalDataString.substring(optionalDataSeparatorIndex + 1).replace('<', ' ').trim();
                } else {
                    optionalData = "";
                }
            } else {
                optionalData = optionalDataString.replace('<', ' ').trim();
            }
            // Setting the optional check to '<' records that this layout has none; its optional
            // data is covered only through the composite check.
            optionalDataCheck = String.valueOf('<');
            this.documentNumber = documentNumberString.replace('<', ' ').trim();
            this.documentNumberCheck = documentNumberCheckString;
            // The composite joins number with check (36 to 46), birth date with check (49 to 56)
            // and expiry date with check plus optional data (57 to 71).
            String compositeData = mrzText.substring(36, 46)
                    + mrzText.substring(49, 56)
                    + mrzText.substring(57, 71);
            compositeCheck = mrzText.substring(71, 72);
            // verify check digits and sex code
            validMrz = true;
            if (!checkDigitMatches(this.documentNumber, this.documentNumberCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(this.birthDate, this.birthDateCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(this.expiryDate, this.expiryDateCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(compositeData, this.compositeCheck)) {
                validMrz = false;
            }
            if (!this.sex.equals("M") && ! this.sex.equals("F") && !this.sex.equals(String.valueOf('<'))) {
                validMrz = false;
            }
            // input of the key hash
            keyString = documentNumberString
                    + documentNumberCheckString
                    + birthDateString
                    + birthDateCheck
                    + expiryDateString
                    + expiryDateCheck;
        } else if (mrzText.length() == 90) {
            // three-line MRZ (3 x 30 characters)
            documentCode = mrzText.substring(0, 1).replace('<', ' ').trim();
            documentSubtype = mrzText.substring(1, 2).replace('<', ' ').trim();
            issuingState = mrzText.substring(2, 5).replace('<', ' ').trim();
            // In this layout line one carries the document number, its check and the first
            // optional field, line two the dates, sex, nationality, second optional field and
            // composite check, and line three the name.
            String documentNumberString = mrzText.substring(5, 14);
            String documentNumberCheckString = mrzText.substring(14, 15);
            String optionalDataString = mrzText.substring(15, 30);
            // The first-line optional value is kept in a local because optionalData is built later
            // from both optional fields.
            String optionalDataValue;
            // a document number longer than 9 characters continues in the
            // optional data, followed by its check digit
            if (documentNumberCheckString.charAt(0) == '<') {
                int optionalDataSeparatorIndex = optionalDataString.indexOf('<');
                if (optionalDataSeparatorIndex < 0) {
                    optionalDataSeparatorIndex = optionalDataString.length();
                }
                if (optionalDataSeparatorIndex > 0) {
                    documentNumberString += optionalDataString.substring(0, optionalDataSeparatorIndex - 1);
                    documentNumberCheckString = optionalDataString.substring(optionalDataSeparatorIndex - 1, optionalDataSeparatorIndex);
                } else {
                    documentNumberCheckString = String.valueOf('<');
                }
                if (optionalDataSeparatorIndex < optionalDataString.length()) {
                    optionalDataValue = optionalDataString.substring(optionalDataSeparatorIndex + 1).replace('<', ' ').trim();
                } else {
                    optionalDataValue = "";
                }
            } else {
                optionalDataValue = optionalDataString.replace('<', ' ').trim();
            }
            optionalDataCheck = String.valueOf('<');
            this.documentNumber = documentNumberString.replace('<', ' ').trim();
            this.documentNumberCheck = documentNumberCheckString;
            String birthDateString = mrzText.substring(30, 36);
            this.birthDate = birthDateString.replace('<', ' ').trim();
            birthDateCheck = mrzText.substring(36, 37);
            this.sex = mrzText.substring(37, 38);
            String expiryDateString = mrzText.substring(38, 44);
            this.expiryDate = expiryDateString.replace('<', ' ').trim();
            expiryDateCheck = mrzText.substring(44, 45);
            this.nationality = mrzText.substring(45, 48).replace('<', ' ').trim();
            // Both optional fields are joined with a comma, so "ABC" and an empty second field
            // give "ABC,", and two empty fields give ",".
            this.optionalData = optionalDataValue + "," + mrzText.substring(48, 59).replace('<', ' ').trim();
            // The composite spans everything from the document number through the birth date check
            // (5 to 37), the expiry date with check (38 to 45) and the second optional field (48
            // to 59), skipping sex and nationality.
            String compositeData = mrzText.substring(5, 37)
                    + mrzText.substring(38, 45)
                    + mrzText.substring(48, 59);
            compositeCheck = mrzText.substring(59, 60);
            // The whole third line is the name field, split at the first "<<" as in the other
            // layouts.
            String nameString = mrzText.substring(60, 90);
            int nameSeparatorIndex = (nameString + "<<").indexOf("<<");
            primaryIdentifier = nameString.substring(0, nameSeparatorIndex).replace('<', ' ').trim();
            if (nameSeparatorIndex + 2 <= nameString.length()) {
                secondaryIdentifier = nameString.substring(nameSeparatorIndex + 2).replace('<', ' ').trim();
            } else {
                secondaryIdentifier = "";
            }

            // verify check digits and sex code
            validMrz = true;
            if (!checkDigitMatches(this.documentNumber, this.documentNumberCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(this.birthDate, this.birthDateCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(this.expiryDate, this.expiryDateCheck)) {
                validMrz = false;
            }
            if (!checkDigitMatches(compositeData, this.compositeCheck)) {
                validMrz = false;
            }
            if (!this.sex.equals("M") && !this.sex.equals("F") && !this.sex.equals(String.valueOf('<'))) {
                validMrz = false;
            }
            // input of the key hash
            keyString = documentNumberString
                    + documentNumberCheckString
                    + birthDateString
                    + birthDateCheck
                    + expiryDateString
                    + expiryDateCheck;

        } else {
            // invalid data length
            validMrz = false;
            // Every final field still needs a value, so an unrecognised length stores empty
            // strings throughout.
            documentCode = "";
            documentSubtype = "";
            issuingState = "";
            primaryIdentifier = "";
            secondaryIdentifier = "";
            documentNumber = "";
            documentNumberCheck = "";
            nationality = "";
            birthDate = "";
            birthDateCheck = "";
            sex = "";
            expiryDate = "";
            expiryDateCheck = "";
            optionalData = "";
            optionalDataCheck = "";
            compositeCheck = "";
        }
        valid = validMrz;

        // key hash: first 16 bytes of the SHA-1 digest
        byte[] hashData = null;
        // keyString stays null only for an unrecognised length, which leaves keyHash null.
        if (keyString != null) {
            try {
                // Any exception from getInstance or the encoding is swallowed, so hashData stays
                // null and keyHash becomes null instead of the constructor failing.
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                digest.reset();
                hashData = digest.digest(keyString.getBytes("US-ASCII"));
            } catch (Exception e) {
            }
        }
        if (hashData != null) {
            // SHA-1 produces 20 bytes; copyOf keeps the first 16.
            this.keyHash = Arrays.copyOf(hashData, 16);
        } else {
            this.keyHash = null;
        }
    }

    /**
     * Creates a record from document number, birth date and expiry date.
     *
     * @param documentNumber document number ("passport number")
     * @param birthDate date of birth (<code>null</code> for unknown)
     * @param expiryDate document expiry date (<code>null</code> for unknown)
     */
    public MrzRecord(String documentNumber, Calendar birthDate, Calendar expiryDate) {
        // Values the typed inputs cannot supply are left as empty strings.
        this.documentCode = "";
        this.documentSubtype = "";
        this.issuingState = "";
        this.primaryIdentifier = "";
        this.secondaryIdentifier = "";
        this.nationality = "";

        // documentNumber must not be null, because trim() on null throws a NullPointerException;
        // the two dates may be null.
        String documentNumberString = documentNumber.trim().toUpperCase();
        if (documentNumberString.length() > 9) {
            this.documentNumber = documentNumberString;
        } else {
            // Short numbers are padded with '<' to the 9-character MRZ field width, e.g. "X123"
            // becomes "X123<<<<<"; longer numbers are kept whole.
            this.documentNumber = (documentNumberString + "<<<<<<<<<").substring(0, 9);
        }
        // The check digit is computed over the padded number; a character outside 0 to 9, A to Z
        // and '<' makes computeCheckDigit return -1, so the stored check becomes "-1".
        this.documentNumberCheck = String.valueOf(computeCheckDigit(this.documentNumber));

        int birthYear = 0;
        int birthMonth = 0;
        int birthDay = 0;
        if (birthDate != null) {
            birthYear = birthDate.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to get the calendar month.
            birthMonth = birthDate.get(Calendar.MONTH) + 1;
            birthDay = birthDate.get(Calendar.DATE);
        }
        // A null date leaves all parts at 0, and month 0 fails this range test, so an unknown date
        // becomes "<<<<<<".
        if ((birthYear >= 0) && (birthMonth > 0) && (birthMonth <= 12) && (birthDay > 0) && (birthDay <= 31)) {
            // Prefixing "00" and keeping the last two characters pads each part; 7 March 1985
            // gives "85", "03" and "07", so the date is "850307".
            String birthYearStr = "00" + String.valueOf(birthYear % 100);
            String birthMonthStr = "00" + String.valueOf(birthMonth);
            String birthDayStr = "00" + String.valueOf(birthDay);
            this.birthDate = birthYearStr.substring(birthYearStr.length() - 2)
                    + birthMonthStr.substring(birthMonthStr.length() - 2)
                    + birthDayStr.substring(birthDayStr.length() - 2);
        } else {
            this.birthDate = "<<<<<<";
        }
        // For an unknown date, "<<<<<<" gives check digit 0 because '<' counts as 0.
        this.birthDateCheck = String.valueOf(computeCheckDigit(this.birthDate));

        this.sex = "";

        int expiryYear = 0;
        int expiryMonth = 0;
        int expiryDay = 0;
        if (expiryDate != null) {
            expiryYear = expiryDate.get(Calendar.YEAR);
            expiryMonth = expiryDate.get(Calendar.MONTH) + 1;
            expiryDay = expiryDate.get(Calendar.DATE);
        }
        // The expiry date uses the same range test, two-digit formatting and "<<<<<<" fallback as
        // the birth date.
        if ((expiryYear >= 0) && (expiryMonth > 0) && (expiryMonth <= 12) && (expiryDay > 0) && (expiryDay <= 31)) {
            String expiryYearStr = "00" + String.valueOf(expiryYear % 100);
            String expiryMonthStr = "00" + String.valueOf(expiryMonth);
            String expiryDayStr = "00" + String.valueOf(expiryDay);
            this.expiryDate = expiryYearStr.substring(expiryYearStr.length() - 2)
                    + expiryMonthStr.substring(expiryMonthStr.length() - 2)
                    + expiryDayStr.substring(expiryDayStr.length() - 2);
        } else {
            this.expiryDate = "<<<<<<";
        }
        this.expiryDateCheck = String.valueOf(computeCheckDigit(this.expiryDate));

        this.optionalData = "";
        this.optionalDataCheck = "";
        this.compositeCheck = "";
        // A record built from typed values is never marked valid, since it has no MRZ check digits
        // to verify.
        this.valid = false;

        // key hash: first 16 bytes of the SHA-1 digest
        String keyString = this.documentNumber
                + this.documentNumberCheck
                + this.birthDate
                + this.birthDateCheck
                + this.expiryDate
                + this.expiryDateCheck;
        // The hash input has the same layout as the raw MRZ fields, so values that match a parsed
        // MRZ give the same keyHash; on any exception keyHash is null.
        byte[] hashData = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            hashData = digest.digest(keyString.getBytes("US-ASCII"));
        } catch (Exception e) {
        }
        if (hashData != null) {
            this.keyHash = Arrays.copyOf(hashData, 16);
        } else {
            this.keyHash = null;
        }
    }

    /**
     * Gets the document code.
     *
     * @return document code
     */
    public final String getDocumentCode() {
        return this.documentCode;
    }

    /**
     * Gets the document subtype.
     *
     * @return document subtype
     */
    public final String getDocumentSubtype() {
        return this.documentSubtype;
    }

    /**
     * Gets the issuing state code.
     *
     * @return issuing state code
     */
    public final String getIssuingState() {
        return this.issuingState;
    }

    /**
     * Gets the holder's primary identifier.
     *
     * @return primary identifier
     */
    public final String getPrimaryIdentifier() {
        return this.primaryIdentifier;
    }

    /**
     * Gets the holder's secondary identifier.
     *
     * @return secondary identifier
     */
    public final String getSecondaryIdentifier() {
        return this.secondaryIdentifier;
    }

    /**
     * Gets the document number.
     *
     * @return document number
     */
    public final String getDocumentNumber() {
        // The number has its '<' fillers removed and includes any continuation taken from the
        // optional data.
        return this.documentNumber;
    }

    /**
     * Gets the holder's nationality code.
     *
     * @return nationality code (may be empty string)
     */
    public final String getNationality() {
        return this.nationality;
    }

    /**
     * Gets holder's birth date.
     *
     * @return birth date in YYMMDD format
     */
    public final String getBirthDate() {
        // A parsed record holds the six MRZ characters with fillers trimmed; a record from typed
        // values holds "<<<<<<" when the date was unknown.
        return this.birthDate;
    }

    /**
     * Gets holder's sex code.
     *
     * @return sex code (M = male, F = female, < = unspecified)
     */
    public final String getSex() {
        // Empty for records built from typed values or from text of an unrecognised length.
        return this.sex;
    }

    /**
     * Gets document expiry date.
     *
     * @return expiry date in YYMMDD format
     */
    public final String getExpiryDate() {
        return this.expiryDate;
    }

    /**
     * Gets the MRZ information key hash.
     *
     * @return first 16 bytes of the SHA-1 hash of document number, birth date,
     * expiry date and their check digits
     */
    public final byte[] getKeyHash() {
        // Null when the MRZ length was not recognised or the digest could not be computed.
        return this.keyHash;
    }

    /**
     * Maps digits to 0 to 9, A to Z to 10 to 35 and '<' to 0; any other character, including a
     * space or a lower-case letter, gives -1.
     */
    private static int charToValue(char c) {
        int value = -1;
        switch (c) {
            case '<':
                value = 0;
                break;
            case '0':
                value = 0;
                break;
            case '1':
                value = 1;
                break;
            case '2':
                value = 2;
                break;
            case '3':
                value = 3;
                break;
            case '4':
                value = 4;
                break;
            case '5':
                value = 5;
                break;
            case '6':
                value = 6;
                break;
            case '7':
                value = 7;
                break;
            case '8':
                value = 8;
                break;
            case '9':
                value = 9;
                break;
            case 'A':
                value = 10;
                break;
            case 'B':
                value = 11;
                break;
            case 'C':
                value = 12;
                break;
            case 'D':
                value = 13;
                break;
            case 'E':
                value = 14;
                break;
            case 'F':
                value = 15;
                break;
            case 'G':
                value = 16;
                break;
            case 'H':
                value = 17;
                break;
            case 'I':
                value = 18;
                break;
            case 'J':
                value = 19;
                break;
            case 'K':
                value = 20;
                break;
            case 'L':
                value = 21;
                break;
            case 'M':
                value = 22;
                break;
            case 'N':
                value = 23;
                break;
            case 'O':
                value = 24;
                break;
            case 'P':
                value = 25;
                break;
            case 'Q':
                value = 26;
                break;
            case 'R':
                value = 27;
                break;
            case 'S':
                value = 28;
                break;
            case 'T':
                value = 29;
                break;
            case 'U':
                value = 30;
                break;
            case 'V':
                value = 31;
                break;
            case 'W':
                value = 32;
                break;
            case 'X':
                value = 33;
                break;
            case 'Y':
                value = 34;
                break;
            case 'Z':
                value = 35;
                break;
        }
        return value;
    }

    /**
     * Multiplies each character value by the repeating weights 7, 3, 1 and returns the sum modulo
     * 10; e.g. "520727" gives 35+6+0+49+6+7 = 103, so 3. An unmapped character returns -1 and an
     * empty string returns 0.
     */
    private static int computeCheckDigit(String data) {
        int result = -1;
        int sum = 0;
        int weight;
        for (int i = 0; i < data.length(); i++) {
            int val = charToValue(data.charAt(i));
            if (val == -1) {
                sum = -1;
                break;
            }
            switch (i % 3) {
                case 0:
                    weight = 7;
                    break;
                case 1:
                    weight = 3;
                    break;
                case 2:
                    weight = 1;
                    break;
                default:
                    weight = 0;
                    break;
            }
            sum += (val * weight);
        }
        if (sum != -1) {
            result = sum % 10;
        }
        return result;
    }

    /**
     * A '<' or empty check character is accepted for any data; a letter maps to 10 or more and so
     * never equals a computed digit from 0 to 9.
     */
    private static boolean checkDigitMatches(String data, String checkDigit) {
        int computedDigit = computeCheckDigit(data);
        char checkChar = '0';
        if (checkDigit.length() > 0) {
            checkChar = checkDigit.charAt(0);
        } else {
            checkChar = '<';
        }
        return (checkChar == '<') || (computedDigit == charToValue(checkChar));
    }

    private final String documentCode;
    private final String documentSubtype;
    private final String issuingState;
    private final String primaryIdentifier;
    private final String secondaryIdentifier;
    private final String nationality;
    private final String birthDate;
    private final String birthDateCheck;
    private final String sex;
    private final String expiryDate;
    private final String expiryDateCheck;
    private final String optionalData;
    private final String optionalDataCheck;
    private final String documentNumber;
    private final String documentNumberCheck;
    private final String compositeCheck;
    /**
     * True only when the text length was recognised and every check digit and the sex code passed.
     */
    private final boolean valid;
    private final byte[] keyHash;
}
