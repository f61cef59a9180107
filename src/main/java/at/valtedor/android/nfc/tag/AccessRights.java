/*
 * Lists the access states a tag can be classified into, from writable through read-only and
 * write-only to no access, plus fallback values.
 */
package at.valtedor.android.nfc.tag;

public enum AccessRights {
    eWriteableUnlocked,
    eWriteableLocked,
    eWriteablePartial,
    eWriteablePartialUnlocked,
    eWriteablePartialLocked,

    eReadOnlyUnlocked,
    eReadOnlyLocked,
    eReadOnlyFactory,
    eReadRestrictedWrite,
    eWriteOnlyUnlocked,
    eWriteOnlyLocked,
    eNoAccessLocked,
    eNoAccess,
    eNotApplicable,

    eUnknown,
}
