/*
 * Per-block authentication requirement, rendered as text by Type3Tag.describeAuthMode.
 */
package at.valtedor.android.nfc.tag;

public enum AuthMode
{
	eNotApplicable, eAuthNone, eAuthWrite, eAuthRead, eAuthReadWrite, eUnknown
}
