/*
 * Reads personal details out of the child TLV elements that the ElementaryFile base class parsed
 * from the DG11 bytes. Every field starts empty and each child element whose tag matches a known
 * constant fills one field, so a later element with the same tag replaces an earlier one, except
 * other names, which accumulate into a list. Text values are decoded as UTF-8; names, place of
 * birth and permanent address have '<' replaced by spaces, and other-document numbers are split at
 * each '<'. Elements with unknown tags are skipped.
 */
package at.valtedor.android.passport;

import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;
import java.util.ArrayList;

/**
 * Provides data from EF.DG11 file.
 */
public final class PersonalDetailsFile extends ElementaryFile {
    /**
     * Provides personal details from Data Group 11.
     *
     * @param data Data Group 11 raw data
     */
    public PersonalDetailsFile(byte[] data) {
        super("EF.DG11", data);
        // Fields with no matching child element keep these empty defaults.
        this.fullName = "";
        this.otherNames = new String[0];
        this.personalNumber = "";
        this.dateOfBirth = "";
        this.placeOfBirth = "";
        this.permanentAddress = "";
        this.telephone = "";
        this.profession = "";
        this.title = "";
        this.personalSummary = "";
        this.proofOfCitizenImage = new byte[0];
        this.otherDocumentNumbers = new String[0];
        this.custodyInformation = "";
        // Each other-names element adds one entry here; the list becomes the array only after the
        // loop.
        ArrayList otherNamesList = new ArrayList();
        ArrayList dgElements = this.getTlvElements();
        for (int i = 0; i < dgElements.size(); i++) {
            Tlv infoTlv = (Tlv)dgElements.get(i);
            // The tag list element is matched first so it is never treated as a data field.
            if (infoTlv.matchesTag(TagConstants.tagList)) {
                // ignore tag list
            } else if (infoTlv.matchesTag(TagConstants.fullName)) {
                // Only names, place of birth and permanent address turn '<' into spaces; the other
                // text fields keep the decoded text unchanged.
                this.fullName = HexCodec.toUtf8(infoTlv.getValue()).replace('<', ' ');
            } else if (infoTlv.matchesTag(TagConstants.otherNames)) {
                otherNamesList.add(HexCodec.toUtf8(infoTlv.getValue()).replace('<', ' '));
            } else if (infoTlv.matchesTag(TagConstants.personalNumber)) {
                this.personalNumber = HexCodec.toUtf8(infoTlv.getValue());
            } else if (infoTlv.matchesTag(TagConstants.dateOfBirthHex)) {
                // An 8-byte value is read as ASCII text, a 4-byte value is converted with
                // HexCodec.toHex, and any other length leaves the date empty.
                if (infoTlv.getValueLength() == 8) {
                    this.dateOfBirth = HexCodec.toAscii(infoTlv.getValue());
                } else if (infoTlv.getValueLength() == 4) {
                    this.dateOfBirth = HexCodec.toHex(infoTlv.getValue());
                }
            } else if (infoTlv.matchesTag(TagConstants.placeOfBirth)) {
                this.placeOfBirth = HexCodec.toUtf8(infoTlv.getValue()).replace('<', ' ');
            } else if (infoTlv.matchesTag(TagConstants.permanentAddress)) {
                this.permanentAddress = HexCodec.toUtf8(infoTlv.getValue()).replace('<', ' ');
            } else if (infoTlv.matchesTag(TagConstants.telephone)) {
                this.telephone = HexCodec.toUtf8(infoTlv.getValue());
            } else if (infoTlv.matchesTag(TagConstants.profession)) {
                this.profession = HexCodec.toUtf8(infoTlv.getValue());
            } else if (infoTlv.matchesTag(TagConstants.title)) {
                this.title = HexCodec.toUtf8(infoTlv.getValue());
            } else if (infoTlv.matchesTag(TagConstants.personalSummary)) {
                this.personalSummary = HexCodec.toUtf8(infoTlv.getValue());
            } else if (infoTlv.matchesTag(TagConstants.proofOfCitizenship)) {
                // The image bytes are stored as the array returned by getValue, without
                // conversion.
                this.proofOfCitizenImage = infoTlv.getValue();
            } else if (infoTlv.matchesTag(TagConstants.otherTdNumbers)) {
                String otherDocumentString = HexCodec.toUtf8(infoTlv.getValue());
                ArrayList otherDocumentNumberList = new ArrayList();
                while (otherDocumentString.length() > 0) {
                    // Each '<' ends one number, so "AB12<CD34" gives "AB12" and "CD34", a trailing
                    // '<' adds nothing, and "A<<B" gives "A", an empty string and "B".
                    int separatorIndex = otherDocumentString.indexOf("<");
                    if (separatorIndex >= 0) {
                        otherDocumentNumberList.add(otherDocumentString.substring(0, separatorIndex));
                        otherDocumentString = otherDocumentString.substring(separatorIndex + 1);
                    } else {
                        otherDocumentNumberList.add(otherDocumentString);
                        otherDocumentString = "";
                    }
                }
                // A later element with this tag replaces the numbers from an earlier one.
                this.otherDocumentNumbers = (String[])otherDocumentNumberList.toArray(new String[0]);
            } else if (infoTlv.matchesTag(TagConstants.custodyInformation)) {
                this.custodyInformation = HexCodec.toUtf8(infoTlv.getValue());
            }
        }
        // Converting after the loop keeps every other-names element in document order.
        this.otherNames = (String[])otherNamesList.toArray(new String[0]);
    }

    /**
     * Obtains the holder's full name.
     *
     * @return full name in UTF-8 coding
     */
    public final String getFullName() {
        return this.fullName;
    }
    /**
     * Obtains the holder's alternative names.
     *
     * @return alternative names in UTF-8 coding
     */
    public final String[] getOtherNames() {
        return this.otherNames;
    }
    /**
     * Obtains the holder's date of birth.
     *
     * @return date of birth in YYYYMMDD format
     */
    public final String getDateOfBirth() {
        return this.dateOfBirth;
    }
    /**
     * Obtains the holder's place of birth.
     *
     * @return place of birth in UTF-8 coding
     */
    public final String getPlaceOfBirth() {
        return this.placeOfBirth;
    }
    /**
     * Obtains the holder's profession.
     *
     * @return profession in UTF-8 coding
     */
    public final String getProfession() {
        return this.profession;
    }
    /**
     * Obtains the holder's title.
     *
     * @return title in UTF-8 coding
     */
    public final String getTitle() {
        return this.title;
    }
    /**
     * Obtains the image of proof of citizenship.
     *
     * @return raw image data
     */
    public final byte[] getProofOfCitizenImage() {
        return this.proofOfCitizenImage;
    }

    private String fullName;
    private String[] otherNames;
    private String dateOfBirth;
    private String placeOfBirth;
    private String profession;
    private String title;
    private byte[] proofOfCitizenImage;

    // other details, without getter
    private String personalNumber;
    private String permanentAddress;
    private String telephone;
    private String personalSummary;
    private String[] otherDocumentNumbers;
    private String custodyInformation;
}
