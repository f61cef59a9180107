package at.valtedor.android.isodep;

import android.nfc.tech.IsoDep;

import at.valtedor.android.passport.PassportCrypto;
import at.valtedor.common.HexCodec;

import java.util.Arrays;

/**
 * Transceive ISO-DEP commands on a persistent session
 */
public final class IsoDepSession {

    public static final byte[] CMD_01 = HexCodec.fromHex("");
    public static final byte[] CMD_02 = HexCodec.fromHex("");
    public static final byte[] CMD_03 = HexCodec.fromHex("");
    public static final byte[] CMD_04 = HexCodec.fromHex("");
    public static final byte[] CMD_05 = HexCodec.fromHex("");
    public static final byte[] CMD_06 = HexCodec.fromHex("");
    public static final byte[] CMD_07 = HexCodec.fromHex("");
    public static final byte[] CMD_08 = HexCodec.fromHex("");
    public static final byte[] CMD_09 = HexCodec.fromHex("");
    public static final byte[] CMD_10 = HexCodec.fromHex("");
    public static final byte[] CMD_11 = HexCodec.fromHex("");
    public static final byte[] CMD_12 = HexCodec.fromHex("");
    public static final byte[] CMD_13 = HexCodec.fromHex("");
    public static final byte[] CMD_14 = HexCodec.fromHex("");
    public static final byte[] CMD_15 = HexCodec.fromHex("");
    public static final byte[] CMD_16 = HexCodec.fromHex("");
    public static final byte[] CMD_17 = HexCodec.fromHex("");
    public static final byte[] CMD_18 = HexCodec.fromHex("");
    public static final byte[] CMD_19 = HexCodec.fromHex("");
    public static final byte[] CMD_20 = HexCodec.fromHex("");
    public static final byte[] CMD_21 = HexCodec.fromHex("");
    public static final byte[] CMD_22 = HexCodec.fromHex("");
    public static final byte[] CMD_23 = HexCodec.fromHex("");
    public static final byte[] CMD_24 = HexCodec.fromHex("");
    public static final byte[] CMD_25 = HexCodec.fromHex("");
    public static final byte[] CMD_26 = HexCodec.fromHex("");
    public static final byte[] CMD_27 = HexCodec.fromHex("");
    public static final byte[] CMD_28 = HexCodec.fromHex("");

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
        this.response = new byte[0];
        this.statusHex = "";
        if (commandBytes.length>0) {
            try {
                if (!disconnected) {
                    try {
                        byte[] fullResponse = isoDep.transceive(commandBytes);
                        if (fullResponse != null) {
                            if (fullResponse.length >= 2) {
                                this.response = Arrays.copyOf(fullResponse, fullResponse.length-2);
                                this.statusHex = HexCodec.toHex( new byte[] {} ).toUpperCase();
                                result = ( "".equals(this.statusHex) );
                            } else {
                                this.statusHex = "";
                            }
                        } else {
                            this.statusHex = "";
                            disconnected = true;
                        }                            
                    } catch (Exception e) {
                        disconnected = true;
                    }
                } else {
                    statusHex = "";
                    disconnected = true;
                }
            } catch (Exception e) {
                statusHex = "";
                disconnected = true;
            }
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

    public final boolean selectByName(byte[] name) {
        return sendCommand(PassportCrypto.buildApdu((byte) 0xA4, (byte) 0x04, (byte) 0x00, name, 256)) || "".equals(statusHex);
    }

    public final boolean selectById(byte[] fileId) {
        return sendCommand(PassportCrypto.buildApdu((byte) 0xA4, (byte) 0x00, (byte) 0x00, fileId, 256)) || "".equals(statusHex);
    }

}
