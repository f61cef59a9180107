/*
 * Tag classes NfcATagInfo assigns; eUnknown is its default when no rule matches.
 */
package at.valtedor.android.nfc.tag;

public enum TagType {
    eUnknown,
    eType1,
    eType2,
    eType2Check,
    eMifareClassic
}
