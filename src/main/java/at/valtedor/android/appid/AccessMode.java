/*
 * Names which key, if any, permits an operation on a block.
 */
package at.valtedor.android.appid;

public enum AccessMode {
    eNever,
    eKeyA,
    eKeyB,
    eKeyAB
}
