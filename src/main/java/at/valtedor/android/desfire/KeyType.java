/*
 * Key kinds returned by CardChannel.keyTypeFor from auth kind and key length.
 */
package at.valtedor.android.desfire;

public enum KeyType
{
	eKeyTypeNone,
	eKeyTypeDES,
	eKeyType3DES2K,
	eKeyType3DES3K,
	eKeyTypeAES;
}
