/*
 * Fills a HashMap with one TagInfo per tag, keyed by the tag bytes written as uppercase hex digits
 * with no separator, so tag 0x5F 0x1F sits under "5F1F". String keys must match exactly, so "5f1f"
 * or "5F 1F" finds nothing. A HashMap keeps no insertion order, so the grouping here only helps
 * reading, and calling put twice with one key keeps the later TagInfo. TagConstants exposes the
 * finished map through an unmodifiable view.
 */
package at.valtedor.android.passport;

import java.util.HashMap;

final class TagNameMap extends HashMap
{
    /**
     * All entries are added here, once, when the map is constructed; TagConstants creates its
     * single instance when the interface is initialised.
     */
    TagNameMap()
    {
        // ASN.1 basic tags.
        put(
                "01",
                new TagInfo("BOOLEAN", ValueType.eINTEGER));

        // INTEGER shares eINTEGER with BOOLEAN above; TagConstants.integerTag and sizeTag both
        // hold this byte.
        put(
                "02",
                new TagInfo("INTEGER", ValueType.eINTEGER));

        // This is the only eBITSTRING entry in the map.
        put(
                "03",
                new TagInfo("BIT-STRING", ValueType.eBITSTRING));

        // One of five eHEXSTRING entries, together with 5C, 5F26, 5F2B and 5F55.
        put(
                "04",
                new TagInfo("OCTET-STRING", ValueType.eHEXSTRING));

        // Entries 05 to 0A and 0D are all typed eBLOB.
        put(
                "05",
                new TagInfo("NULL", ValueType.eBLOB));

        put(
                "06",
                new TagInfo("OID", ValueType.eBLOB));

        put(
                "07",
                new TagInfo("OD", ValueType.eBLOB));

        put(
                "08",
                new TagInfo("EXTERNAL", ValueType.eBLOB));

        put(
                "09",
                new TagInfo("REAL", ValueType.eBLOB));

        put(
                "0A",
                new TagInfo("ENUM", ValueType.eBLOB));

        // This is the only eUTF8STRING entry.
        put(
                "0C",
                new TagInfo("UTF8-STRING", ValueType.eUTF8STRING));

        put(
                "0D",
                new TagInfo("RELATIVE OID", ValueType.eBLOB));

        // Keys in this block are ASN.1 universal tag numbers rather than encoded bytes. SEQUENCE
        // is stored under "10" although its encoded byte 0x30 is TagConstants.sequenceTag, and the
        // map has no "30" key; SET likewise sits under "11".
        put(
                "10",
                new TagInfo("SEQUENCE", ValueType.eBLOB));

        put(
                "11",
                new TagInfo("SET", ValueType.eBLOB));

        // The string types 12 to 1D are all typed eASCIISTRING, UniversalString included.
        put(
                "12",
                new TagInfo("NumericString", ValueType.eASCIISTRING));

        put(
                "13",
                new TagInfo("PrintableString", ValueType.eASCIISTRING));

        put(
                "14",
                new TagInfo("T61String", ValueType.eASCIISTRING));

        put(
                "15",
                new TagInfo("VideotexString", ValueType.eASCIISTRING));

        put(
                "16",
                new TagInfo("IA5String", ValueType.eASCIISTRING));

        put(
                "17",
                new TagInfo("UTCTime", ValueType.eASCIISTRING));

        put(
                "18",
                new TagInfo("GeneralizedTime", ValueType.eASCIISTRING));

        put(
                "19",
                new TagInfo("GraphicString", ValueType.eASCIISTRING));

        put(
                "1A",
                new TagInfo("VisibleString", ValueType.eASCIISTRING));

        put(
                "1B",
                new TagInfo("GeneralString", ValueType.eASCIISTRING));

        put(
                "1C",
                new TagInfo("UniversalString", ValueType.eASCIISTRING));

        put(
                "1D",
                new TagInfo("CHARACTER-STRING", ValueType.eASCIISTRING));

        // This is the only eUTF16STRING entry.
        put(
                "1E",
                new TagInfo("BMPString", ValueType.eUTF16STRING));


        // Common data structure tags
        put(
                "53",
                new TagInfo("Optional data", ValueType.eASCIISTRING));

        put(
                "59",
                new TagInfo("Date of expiry", ValueType.eASCIISTRING));

        // The single-byte keys 53 to 5C come before the keys that start with 5F.
        put(
                "5A",
                new TagInfo("Document number", ValueType.eASCIISTRING));

        put(
                "5B",
                new TagInfo("Name of document holder", ValueType.eASCIISTRING));

        // This is TagConstants.tagList; DocumentDetailsGroup skips the element without reading it.
        put(
                "5C",
                new TagInfo("Tag list", ValueType.eHEXSTRING));

        // From here on, keys are two-byte tags starting with 5F, written in ascending order of the
        // second byte; 5F01 is TagConstants.ldsVersion.
        put(
                "5F01",
                new TagInfo("LDS version", ValueType.eASCIISTRING));

        put(
                "5F02",
                new TagInfo("Check digit/Optional data", ValueType.eASCIISTRING));

        put(
                "5F03",
                new TagInfo("Document type", ValueType.eASCIISTRING));

        put(
                "5F04",
                new TagInfo("Check digit/Doc number", ValueType.eASCIISTRING));

        put(
                "5F05",
                new TagInfo("Check digit/Date of birth", ValueType.eASCIISTRING));

        put(
                "5F06",
                new TagInfo("Check digit/Expiry date", ValueType.eASCIISTRING));

        put(
                "5F07",
                new TagInfo("Check digit/Composite", ValueType.eASCIISTRING));

        // One of three entries named "Date of birth", along with 5F2B (eHEXSTRING) and 5F57
        // (eASCIISTRING), so the name alone does not tell them apart.
        put(
                "5F08",
                new TagInfo("Date of birth", ValueType.eASCIISTRING));

        put(
                "5F09",
                new TagInfo("Compressed image", ValueType.eBLOB));

        put(
                "5F0A",
                new TagInfo("Security features/Encoded data", ValueType.eBLOB));

        put(
                "5F0B",
                new TagInfo("Security features/Structure", ValueType.eBLOB));

        put(
                "5F0C",
                new TagInfo("Security features", ValueType.eBLOB));

        // 5F0E to 5F18 match the personal detail constants in TagConstants; fullName, for example,
        // is 0x5F 0x0E.
        put(
                "5F0E",
                new TagInfo("Full name", ValueType.eASCIISTRING));

        put(
                "5F0F",
                new TagInfo("Other names", ValueType.eASCIISTRING));

        put(
                "5F10",
                new TagInfo("Personal number", ValueType.eASCIISTRING));

        put(
                "5F11",
                new TagInfo("Place of birth", ValueType.eASCIISTRING));

        put(
                "5F12",
                new TagInfo("Telephone", ValueType.eASCIISTRING));

        put(
                "5F13",
                new TagInfo("Profession", ValueType.eASCIISTRING));

        put(
                "5F14",
                new TagInfo("Title", ValueType.eASCIISTRING));

        put(
                "5F15",
                new TagInfo("Personal summary", ValueType.eASCIISTRING));

        // The only eBLOB entry from 5F0E to 5F18.
        put(
                "5F16",
                new TagInfo("Proof of citizenship", ValueType.eBLOB));

        put(
                "5F17",
                new TagInfo("Other valid TD numbers", ValueType.eASCIISTRING));

        put(
                "5F18",
                new TagInfo("Custody information", ValueType.eASCIISTRING));

        // Typed eASCIISTRING here, while DocumentDetailsGroup decodes this tag's value as UTF-8
        // without consulting the map; the same holds for 5F56.
        put(
                "5F19",
                new TagInfo("Issuing authority", ValueType.eASCIISTRING));

        put(
                "5F1A",
                new TagInfo("Other people on document", ValueType.eASCIISTRING));

        put(
                "5F1B",
                new TagInfo("Endorsements/Observations", ValueType.eASCIISTRING));

        put(
                "5F1C",
                new TagInfo("Tax/Exit requirements", ValueType.eASCIISTRING));

        // The front and rear document images are eBLOB; DocumentDetailsGroup stores them as raw
        // byte arrays.
        put(
                "5F1D",
                new TagInfo("Image of document front", ValueType.eBLOB));

        put(
                "5F1E",
                new TagInfo("Image of document rear", ValueType.eBLOB));

        // TagConstants.mrzData names this tag.
        put(
                "5F1F",
                new TagInfo("MRZ data elements", ValueType.eASCIISTRING));

        // Typed eHEXSTRING, whereas DocumentDetailsGroup chooses ASCII or toHex from the value
        // length (8 or 4 bytes).
        put(
                "5F26",
                new TagInfo("Date of issue", ValueType.eHEXSTRING));

        put(
                "5F28",
                new TagInfo("Issuing state or organization", ValueType.eASCIISTRING));

        // TagConstants.dateOfBirthHex is this tag.
        put(
                "5F2B",
                new TagInfo("Date of birth", ValueType.eHEXSTRING));

        put(
                "5F2C",
                new TagInfo("Nationality", ValueType.eASCIISTRING));

        put(
                "5F2E",
                new TagInfo("Biometric data block", ValueType.eBLOB));

        put(
                "5F35",
                new TagInfo("Sex", ValueType.eASCIISTRING));

        // This tag is TagConstants.unicodeVersion.
        put(
                "5F36",
                new TagInfo("Unicode version level", ValueType.eASCIISTRING));

        // 5F40 and 5F43 share one name; CompressedImageGroup collects the 5F40 values and
        // CompressedImageTemplateGroup the 5F43 values.
        put(
                "5F40",
                new TagInfo("Compressed image template", ValueType.eBLOB));

        put(
                "5F42",
                new TagInfo("Permanent address", ValueType.eASCIISTRING));

        put(
                "5F43",
                new TagInfo("Compressed image template", ValueType.eBLOB));

        put(
                "5F44",
                new TagInfo("Country of entry/exit", ValueType.eASCIISTRING));

        put(
                "5F45",
                new TagInfo("Date of entry/exit", ValueType.eASCIISTRING));

        put(
                "5F46",
                new TagInfo("Port of entry/exit", ValueType.eASCIISTRING));

        // 5F47 to 5F4B are all typed eBLOB.
        put(
                "5F47",
                new TagInfo("Entry/Exit indicator", ValueType.eBLOB));

        put(
                "5F48",
                new TagInfo("Length of stay", ValueType.eBLOB));

        put(
                "5F49",
                new TagInfo("Category", ValueType.eBLOB));

        put(
                "5F4A",
                new TagInfo("Inspector reference", ValueType.eBLOB));

        // Carries the same name as 5F47 above.
        put(
                "5F4B",
                new TagInfo("Entry/Exit indicator", ValueType.eBLOB));

        put(
                "5F50",
                new TagInfo("Date data recorded", ValueType.eBLOB));

        put(
                "5F51",
                new TagInfo("Name of person", ValueType.eASCIISTRING));

        // Carries the same name as 5F12; both are eASCIISTRING.
        put(
                "5F52",
                new TagInfo("Telephone", ValueType.eASCIISTRING));

        put(
                "5F53",
                new TagInfo("Address", ValueType.eASCIISTRING));

        // Typed eHEXSTRING; DocumentDetailsGroup reads 14-byte values as ASCII and 7-byte values
        // through toHex.
        put(
                "5F55",
                new TagInfo("Date and time document personalized", ValueType.eHEXSTRING));

        put(
                "5F56",
                new TagInfo("Serial number of personalization system", ValueType.eASCIISTRING));

        put(
                "5F57",
                new TagInfo("Date of birth", ValueType.eASCIISTRING));


        // Data group templates
        put(
                "60",
                new TagInfo("Common data elements", ValueType.eCONSTRUCTED));

        // Keys 60 to 77 include every tag used in DataGroupInfoMap; EF.DG1's tag 0x61, for
        // example, is stored here as "61". All of them are eCONSTRUCTED.
        put(
                "61",
                new TagInfo("MRZ data group", ValueType.eCONSTRUCTED));

        put(
                "63",
                new TagInfo("Finger biometric data group", ValueType.eCONSTRUCTED));

        put(
                "65",
                new TagInfo("Digitized facial image", ValueType.eCONSTRUCTED));

        // Both 66 and 6E carry the name RFU.
        put(
                "66",
                new TagInfo("RFU", ValueType.eCONSTRUCTED));

        put(
                "67",
                new TagInfo("Digitized signature or usual mark", ValueType.eCONSTRUCTED));

        put(
                "68",
                new TagInfo("Machine assisted security/Encoded data", ValueType.eCONSTRUCTED));

        put(
                "69",
                new TagInfo("Machine assisted security/Structure", ValueType.eCONSTRUCTED));

        put(
                "6A",
                new TagInfo("Machine assisted security/Substance", ValueType.eCONSTRUCTED));

        put(
                "6B",
                new TagInfo("Additional personal details", ValueType.eCONSTRUCTED));

        put(
                "6C",
                new TagInfo("Additional document details", ValueType.eCONSTRUCTED));

        put(
                "6D",
                new TagInfo("Optional details", ValueType.eCONSTRUCTED));

        put(
                "6E",
                new TagInfo("RFU", ValueType.eCONSTRUCTED));

        put(
                "6F",
                new TagInfo("Public key information", ValueType.eCONSTRUCTED));

        put(
                "70",
                new TagInfo("Person to notify", ValueType.eCONSTRUCTED));

        // 71, 72 and 73 are not the tag of any file in DataGroupInfoMap.
        put(
                "71",
                new TagInfo("Electronic visas", ValueType.eCONSTRUCTED));

        put(
                "72",
                new TagInfo("Border crossing scheme", ValueType.eCONSTRUCTED));

        put(
                "73",
                new TagInfo("Travel record data group", ValueType.eCONSTRUCTED));

        // This is EF.DG2's tag, the file FaceImageGroup parses.
        put(
                "75",
                new TagInfo("Facial biometric data group", ValueType.eCONSTRUCTED));

        put(
                "76",
                new TagInfo("Iris biometric template", ValueType.eCONSTRUCTED));

        // This is EF.SOD's tag in DataGroupInfoMap; SecurityObjectGroup matches 0x30 instead.
        put(
                "77",
                new TagInfo("Security object", ValueType.eCONSTRUCTED));

        // The constructed biometric data block, TagConstants.biometricDataBlockTemplate; its
        // primitive form is 5F2E.
        put(
                "7F2E",
                new TagInfo("Biometric data block", ValueType.eCONSTRUCTED));

        // FaceImageGroup turns each 7F60 element found under a constructed 7F61 into a
        // BiometricInfoTemplate.
        put(
                "7F60",
                new TagInfo("Biometric information template", ValueType.eCONSTRUCTED));

        put(
                "7F61",
                new TagInfo("Biometric information group template", ValueType.eCONSTRUCTED));

        // The only entry after the templates that is not eCONSTRUCTED.
        put(
                "90",
                new TagInfo("Enciphered hash code", ValueType.eBLOB));
    }
}
