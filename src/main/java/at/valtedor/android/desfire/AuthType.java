/*
 * Authentication kinds; CardChannel only ever sets eAuthNone or eAuthLegacy.
 */
package at.valtedor.android.desfire;

public enum AuthType
{
	eAuthNone,
	eAuthLegacy,
	eAuthISO,
	eAuthAES
}
