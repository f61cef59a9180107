package at.valtedor.android.felica;

/**
 * Access modes used when reading blocks from a Felica tag
 */
public enum AccessMode {
    eNormal,

    eCashback
}
