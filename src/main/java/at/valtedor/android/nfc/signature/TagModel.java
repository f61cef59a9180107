/*
 * Lists the tag models that OriginalityChecker has a public key and curve for.
 */
package at.valtedor.android.nfc.signature;

public enum TagModel
{
	eNXP_MF0ULx1_2013,
	eNXP_NTAG21x_2013
}
