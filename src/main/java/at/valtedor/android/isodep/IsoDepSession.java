/*
 * Wraps an IsoDep connection so callers can send SELECT commands without handling exceptions.
 * sendCommand sends an APDU and keeps the response data without its two status bytes. On a lost
 * connection it closes, resets the timeout and reconnects for the next call. The disconnected,
 * response and statusHex fields are shared state that every command overwrites, and a failed
 * command is not resent after reconnecting. The public byte arrays are identifiers that callers
 * pass to selectByName and selectById.
 */
package at.valtedor.android.isodep;

import android.nfc.tech.IsoDep;

import at.valtedor.android.passport.PassportCrypto;
import at.valtedor.common.HexCodec;

import java.util.Arrays;

/**
 * Transceive ISO-DEP commands on a persistent session
 */
public final class IsoDepSession {

    /**
     * Decoded from hex text once, when the class is initialized.
     */
    public static final byte[] AID_GP_ISD = HexCodec.fromHex("");
    public static final byte[] AID_GP_ISD_ALT = HexCodec.fromHex("");
    public static final byte[] AID_GP_SSD = HexCodec.fromHex("");
    public static final byte[] AID_MPCOS = HexCodec.fromHex("");
    public static final byte[] AID_EGK_HPC = HexCodec.fromHex("");
    public static final byte[] AID_EGK_HCA = HexCodec.fromHex("");
    public static final byte[] AID_VDV_KA = HexCodec.fromHex("");
    public static final byte[] AID_GERMAN_EID = HexCodec.fromHex("");
    public static final byte[] AID_SIGG = HexCodec.fromHex("");
    public static final byte[] AID_PKCS15 = HexCodec.fromHex("");
    public static final byte[] AID_FIPS_140_2 = HexCodec.fromHex("");
    public static final byte[] AID_ESIGN = HexCodec.fromHex("");
    public static final byte[] AID_ESIGN_CIA = HexCodec.fromHex("");
    public static final byte[] AID_MUSCLE = HexCodec.fromHex("");
    public static final byte[] AID_OPENPGP = HexCodec.fromHex("");
    public static final byte[] AID_LEGIC = HexCodec.fromHex("");
    public static final byte[] AID_PIV = HexCodec.fromHex("");
    public static final byte[] AID_EDL = HexCodec.fromHex("");
    public static final byte[] AID_EDL_ALT = HexCodec.fromHex("");
    public static final byte[] AID_PSE = HexCodec.fromHex("");
    public static final byte[] AID_PPSE = HexCodec.fromHex("");
    public static final byte[] AID_QUICK = HexCodec.fromHex("");
    public static final byte[] AID_STUDENT_ID = HexCodec.fromHex("");
    public static final byte[] AID_PAYMENT_DIRECTORY = HexCodec.fromHex("");
    public static final byte[] AID_NDEF_V2 = HexCodec.fromHex("");
    public static final byte[] FILE_ID_NDEF = HexCodec.fromHex("");
    public static final byte[] AID_NDEF_V1 = HexCodec.fromHex("");
    public static final byte[] CMD_28 = HexCodec.fromHex("");

    /**
     * disconnected tracks whether the last send or reconnect failed; response and statusHex
     * describe only the most recent command.
     */
    private IsoDep isoDep = null;
    private boolean disconnected = false;
    private String statusHex = "";
    private byte[] response = new byte[0];

    public IsoDepSession(IsoDep isoDep) {
        this.isoDep = isoDep;
        this.disconnected = false;
    }

    /**
     * Transceives a command APDU, keeps the response data and a status string,
     * and reconnects if the connection was lost
     */
    private boolean sendCommand(byte[] commandBytes) {
        boolean result = false;
        // Both are cleared first, so a failed command never leaves the previous reply visible.
        this.response = new byte[0];
        this.statusHex = "";
        // An empty command returns false without touching the connection.
        if (commandBytes.length>0) {
            try {
                if (!disconnected) {
                    try {
                        byte[] fullResponse = isoDep.transceive(commandBytes);
                        if (fullResponse != null) {
                            if (fullResponse.length >= 2) {
                                // Strips the trailing two-byte status word, so a 6-byte reply
                                // leaves 4 data bytes.
                                this.response = Arrays.copyOf(fullResponse, fullResponse.length-2);
                                this.statusHex = HexCodec.toHex( new byte[] {} ).toUpperCase();
                                result = ( "".equals(this.statusHex) );
                            } else {
                                this.statusHex = "";
                            }
                        } else {
                            // A null reply is treated like a lost link and triggers the reconnect
                            // below.
                            this.statusHex = "";
                            disconnected = true;
                        }                            
                    } catch (Exception e) {
                        disconnected = true;
                    }
                } else {
                    // The session is still marked disconnected from an earlier call whose
                    // reconnect failed, so nothing is sent and reconnecting is tried again.
                    statusHex = "";
                    disconnected = true;
                }
            } catch (Exception e) {
                statusHex = "";
                disconnected = true;
            }
            // Closing first resets the link, and the 5000 ms timeout applies to the new
            // connection. Only a successful connect clears the flag, and the result of this call
            // stays false.
            if (disconnected) {
                try {
                    isoDep.close();
                } catch (Exception e) {
                    // ignore
                }
                try {
                    isoDep.setTimeout(5000);
                } catch (Exception e) {
                    // ignore
                }
                try {
                    isoDep.connect();
                    disconnected = false;
                } catch (Exception e) {
                    // still disconnected
                }
            }
        }
        return result;
    }

    public final boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Sends ISO 7816 SELECT (INS A4) with P1 04, which selects by application name, and passes 256
     * as the last buildApdu argument. It returns true when sendCommand succeeds or when the status
     * text left behind passes the second comparison.
     */
    public final boolean selectByName(byte[] name) {
        return sendCommand(PassportCrypto.buildApdu((byte) 0xA4, (byte) 0x04, (byte) 0x00, name, 256)) || "".equals(statusHex);
    }

    /**
     * Same SELECT with P1 00, which selects by file identifier instead of by name.
     */
    public final boolean selectById(byte[] fileId) {
        return sendCommand(PassportCrypto.buildApdu((byte) 0xA4, (byte) 0x00, (byte) 0x00, fileId, 256)) || "".equals(statusHex);
    }

}
