/*
 * Read, write and lock state of a block, as returned by getBlockAccess and rendered by Type3Tag's
 * plain and HTML describe methods.
 */
package at.valtedor.android.nfc.tag;

public enum BlockAccess
{
	eWriteableUnlocked,
	eWriteableLocked,
	eWriteableWithMacUnlocked,
	eWriteableWithMacLocked,
	eWriteablePartial,
	eReadOnlyUnlocked,
	eReadOnlyLocked,
	eReadOnlyFactory,
	eWriteOnlyUnlocked,
	eWriteOnlyLocked,
	eWriteOnlyWithMacUnlocked,
	eWriteOnlyWithMacLocked,
	eNoAccessLocked,
	eNoAccess,
	eNotApplicable,
	eUnknown
}
