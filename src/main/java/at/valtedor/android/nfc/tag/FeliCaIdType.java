/*
 * IDm type classes FeliCaTagInfo derives; eUnknown covers every unmatched type.
 */
package at.valtedor.android.nfc.tag;

public enum FeliCaIdType {
    eUnknown,
    eRandom,
    eNoRule,
    eSonyDefined
}
