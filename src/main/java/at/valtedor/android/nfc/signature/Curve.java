/*
 * Names the elliptic curves a signature check can use; eNone means no curve.
 */
package at.valtedor.android.nfc.signature;

public enum Curve
{
	eSECP128r1,
	eNone
}
