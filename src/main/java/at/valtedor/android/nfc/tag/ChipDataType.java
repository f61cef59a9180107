/*
 * Role of a block's contents; describeChipDataType labels each value, eNone as unknown.
 */
package at.valtedor.android.nfc.tag;

public enum ChipDataType
{
	eData, eS_PAD, eREG, eRC, eMAC, eID, eD_ID, eSER_C, eSYS_C, eCKV, eCK, eMC, eWCNT, eMAC_A, eSTATE, eCRC_CHECK, eNone
}
