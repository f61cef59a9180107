/*
 * Declares the memory areas a block can belong to; the values carry no data, so their meaning lies
 * with the code that assigns and names them.
 */
package at.valtedor.android.nfc.tag;

/**
 * Memory areas on a Topaz/Jewel tag.
 *
 */
public enum TopazMemoryArea {
    /**
     * TagMemoryReader.getArea yields one per block; getAreaName maps each to text.
     */
    eData,          /* normal data access */
    eExtendedData,  /* extended data */
    eLockAndOTP,    /* lock and OTP blocks */
    eUID,           /* UID */
    eReserved,      /* reserved */
    eNone           /* no area - requested block beyond the tag's limits */
}
