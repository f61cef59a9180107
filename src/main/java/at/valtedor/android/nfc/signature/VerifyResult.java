/*
 * Outcome of a signature check; eUndecided means the check could not be set up or run.
 */
package at.valtedor.android.nfc.signature;

public enum VerifyResult
{
	eUndecided,
	eSuccess,
	eFailure
}
