/*
 * UltralightMemory.getFieldDetection maps the two-bit codes 0, 1, 2 and 3 to the four modes after
 * eUnknown, in declaration order.
 */
package at.valtedor.android.nfc.signature;

/**
 * Events that switch the field detection pin on and off, set by FDP_CONF, bits 1-0 of the MIRROR
 * byte of NTAG21xF tags. eUnknown stands for a tag without the pin or a configuration that could
 * not be read.
 */
public enum FieldDetectionMode
{
	eUnknown,
	eFieldOn,
	eStartOfFrame,
	eSelection,
	eSelectionUntilHalt
}
