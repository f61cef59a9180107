/*
 * Fills a LinkedHashMap once, in its constructor, with one DataGroupInfo per file name: EF.COM,
 * EF.DG1 to EF.DG16 and EF.SOD, 18 entries in all. Because it is a LinkedHashMap, iteration
 * follows insertion order, so the order written here is the order callers see. The keys are the
 * same strings the group classes pass to ElementaryFile, such as "EF.DG2" in FaceImageGroup and
 * "EF.SOD" in SecurityObjectGroup. Each tag byte also appears, as two hex digits, among the
 * TagNameMap keys.
 */
package at.valtedor.android.passport;

import java.util.LinkedHashMap;

final class DataGroupInfoMap extends LinkedHashMap
{
    DataGroupInfoMap()
    {
        // Identifier 0x01 0x1E does not follow the group numbering used below; TagNameMap names
        // tag 0x60 "Common data elements".
        put(
                "EF.COM",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x1E },
                        new byte[] { 0x60 },
                        "Data Group Presence Map"));

        // From here on the identifier's second byte equals the group number, and the tag is
        // usually 0x60 plus that number: DG1 gives 0x01 0x01 and 0x61.
        put(
                "EF.DG1",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x01 },
                        new byte[] { 0x61 },
                        "Machine-readable Zone Data"));

        // DG2 breaks the tag rule, with 0x75 rather than 0x60 + 2 = 0x62; TagNameMap names 0x75
        // "Facial biometric data group".
        put(
                "EF.DG2",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x02 },
                        new byte[] { 0x75 },
                        "Encoded Identification Feature: Face"));

        put(
                "EF.DG3",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x03 },
                        new byte[] { 0x63 },
                        "Encoded Identification Feature: Finger Prints"));

        // DG4 is the other exception: 0x76 instead of 0x64.
        put(
                "EF.DG4",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x04 },
                        new byte[] { 0x76 },
                        "Encoded Identification Feature: Iris Scans"));

        // CompressedImageGroup and CompressedImageTemplateGroup both pass this key to
        // ElementaryFile.
        put(
                "EF.DG5",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x05 },
                        new byte[] { 0x65 },
                        "Displayed Identification Feature: Portrait"));

        put(
                "EF.DG6",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x06 },
                        new byte[] { 0x66 },
                        "Reserved"));

        put(
                "EF.DG7",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x07 },
                        new byte[] { 0x67 },
                        "Displayed Identification Feature: Signature"));

        put(
                "EF.DG8",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x08 },
                        new byte[] { 0x68 },
                        "Encoded Security Feature: Data Features"));

        put(
                "EF.DG9",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x09 },
                        new byte[] { 0x69 },
                        "Encoded Security Feature: Structure Features"));

        put(
                "EF.DG10",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x0A },
                        new byte[] { 0x6A },
                        "Encoded Security Feature: Substance Features"));

        put(
                "EF.DG11",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x0B },
                        new byte[] { 0x6B },
                        "Additional Personal Details"));

        put(
                "EF.DG12",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x0C },
                        new byte[] { 0x6C },
                        "Additional Document Details"));

        put(
                "EF.DG13",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x0D },
                        new byte[] { 0x6D },
                        "Optional Details"));

        put(
                "EF.DG14",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x0E },
                        new byte[] { 0x6E },
                        "Security Options for Secondary Biometrics"));

        put(
                "EF.DG15",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x0F },
                        new byte[] { 0x6F },
                        "Active Authentication: Public Key Information"));

        // 0x60 + 16 = 0x70, so DG16 still follows the rule; its identifier byte is 0x10.
        put(
                "EF.DG16",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x10 },
                        new byte[] { 0x70 },
                        "Persons to Notify"));

        // Inserted last, so iteration ends with EF.SOD; identifier 0x01 0x1D sits just below
        // EF.COM's 0x1E.
        put(
                "EF.SOD",
                new DataGroupInfo(
                        new byte[] { 0x01, 0x1D },
                        new byte[] { 0x77 },
                        "Document Security Object"));
    }
}
