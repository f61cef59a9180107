/*
 * UltralightMemory.getMirrorType maps the two-bit codes 0 to 3 onto eNone through eUidAndCounter,
 * in declaration order.
 */
package at.valtedor.android.nfc.signature;

/**
 * ASCII mirror set by MIRROR_CONF, bits 7-6 of the MIRROR byte in the first configuration page of
 * NTAG21x tags. eUnknown stands for a tag without a mirror or a configuration that could not be read.
 */
public enum MirrorMode
{
	eUnknown,
	eNone,
	eUid,
	eCounter,
	eUidAndCounter
}
