/*
 * Region a tag block belongs to; eNone marks unclassified blocks.
 */
package at.valtedor.android.nfc.tag;

public enum MemoryArea {
    eSystem,
    eUser,
    eSample,
    eNone
}
