/*
 * Enumerates authentication conditions covering none, write, read or both, plus fallback values.
 */
package at.valtedor.android.nfc.tag;

public enum AuthCondition {
    eNotApplicable,
    eAuthNone,
    eAuthWrite,
    eAuthRead,
    eAuthReadWrite,
    eUnknown,
}
