/*
 * Shared tag byte arrays and two lookup maps, held as interface fields, which are implicitly
 * public static final. Parsers such as DocumentDetailsGroup and FaceImageGroup compare TLV tags
 * against these arrays through matchesTag, and the maps expose the file and tag descriptions built
 * by DataGroupInfoMap and TagNameMap.
 */
package at.valtedor.android.passport;

import java.util.Collections;
import java.util.Map;

public interface TagConstants
{
    byte[] ldsAid = new byte[] { (byte)0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };

    /**
     * A read-only view over one DataGroupInfoMap, built when the interface is initialised; it
     * keeps that map's insertion order, and put attempts throw UnsupportedOperationException.
     */
    Map dataGroupInfos = Collections.unmodifiableMap(new DataGroupInfoMap());
    /**
     * The raw TagNameMap is assigned to a typed Map without a check; every value it holds is a
     * TagInfo, so reading values as TagInfo works.
     */
    Map<String, TagInfo> tagInfos = Collections.unmodifiableMap(new TagNameMap());

    /**
     * final fixes only the array reference; writing into an element would change it for every user
     * of the constant.
     */
    byte[] ldsVersion = new byte[] { 0x5F, 0x01 };
    byte[] unicodeVersion = new byte[] { 0x5F, 0x36 };
    byte[] tagList = new byte[] { 0x5C };
    byte[] mrzData = new byte[] { 0x5F, 0x1F };

    // Biometric templates
    byte[] biometricGroupTemplate = new byte[] { 0x7F, 0x61 };
    /**
     * integerTag and sizeTag below hold the same single byte, 0x02.
     */
    byte[] integerTag = new byte[] { 0x02 };
    byte[] biometricInfoTemplate = new byte[] { 0x7F, 0x60 };
    byte[] authenticationTag = new byte[] { (byte)0xA1 };

    byte[] versionTag = new byte[] { (byte)0x80 };
    byte[] tag81 = new byte[] { (byte)0x81 };
    byte[] tag82 = new byte[] { (byte)0x82 };
    byte[] tag83 = new byte[] { (byte)0x83 };
    byte[] tag85 = new byte[] { (byte)0x85 };
    byte[] tag86 = new byte[] { (byte)0x86 };
    byte[] tag87 = new byte[] { (byte)0x87 };
    byte[] tag88 = new byte[] { (byte)0x88 };
    byte[] biometricDataBlock = new byte[] { 0x5F, 0x2E };
    byte[] biometricDataBlockTemplate = new byte[] { 0x7F, 0x2E };

    // Security object
    byte[] sequenceTag = new byte[] { 0x30 };
    // Compressed images
    byte[] compressedImageTemplate = new byte[] { 0x5F, 0x40 };
    byte[] compressedImageExtended = new byte[] { 0x5F, 0x43 };

    // Additional personal details
    byte[] fullName = new byte[] { 0x5F, 0x0E };
    byte[] sizeTag = new byte[] { 0x02 };
    byte[] otherNames = new byte[] { 0x5F, 0x0F };
    byte[] personalNumber = new byte[] { 0x5F, 0x10 };
    byte[] dateOfBirthHex = new byte[] { 0x5F, 0x2B };
    byte[] placeOfBirth = new byte[] { 0x5F, 0x11 };
    byte[] permanentAddress = new byte[] { 0x5F, 0x42 };
    byte[] telephone = new byte[] { 0x5F, 0x12 };
    byte[] profession = new byte[] { 0x5F, 0x13 };
    byte[] title = new byte[] { 0x5F, 0x14 };
    byte[] personalSummary = new byte[] { 0x5F, 0x15 };
    byte[] proofOfCitizenship = new byte[] { 0x5F, 0x16 };
    byte[] otherTdNumbers = new byte[] { 0x5F, 0x17 };
    byte[] custodyInformation = new byte[] { 0x5F, 0x18 };

    // DG 12 - Document details
    byte[] issuingAuthorityTag = new byte[] { 0x5F, 0x19 };
    byte[] dateOfIssueTag = new byte[] { 0x5F, 0x26 };
    byte[] frontImageTag = new byte[] { 0x5F, 0x1D };
    byte[] rearImageTag = new byte[] { 0x5F, 0x1E };
    byte[] personalizationTimeTag = new byte[] { 0x5F, 0x55 };
    byte[] personalizationSystemSerialTag = new byte[] { 0x5F, 0x56 };
}
