/*
 * Builds FeliCa frames for an NfcF tag, sends them through one private transceive routine and cuts
 * each reply down to the bytes callers need. Every frame is a length byte, the command code, an
 * 8-byte IDm and command data. Failures of any kind come back as null rather than as exceptions,
 * so callers such as TagInfo stop their loops on null. connect comes before the requests and
 * disconnect after them.
 */
package at.valtedor.android.felica;

import android.nfc.TagLostException;
import android.nfc.tech.NfcF;

import at.valtedor.common.ByteArrayUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends FeliCa commands to a tag and extracts data from the responses
 */
public final class FelicaReader {

    private NfcF nfc;
    private byte[] idm;
    private boolean authenticated;

    public FelicaReader(NfcF nfc, byte[] idm) {
        this.nfc = nfc;
        this.idm = idm;
        // Falls back to the tag's own ID and then to eight zero bytes, so idm always has the 8
        // bytes that transceive compares.
        if ( (this.idm == null) || (this.idm.length < 8) ) {
            this.idm = nfc.getTag().getId();
            if ( (this.idm == null) || (this.idm.length < 8) ) this.idm = new byte[8];
        }
        authenticated = false;
    }

    /**
     * Transceive a Felica/NFCF command and return the full response if its length and response code are valid
     * (and, if requested, if it carries the expected IDm)
     */
    private byte[] transceive(byte command, byte[] customIdm, byte[] commandSpecificData, boolean requireSuccess) {
        byte[] result = null;
        byte[] actualIdm;
        if ( (customIdm != null) && (customIdm.length >= 8) ) {
            actualIdm = customIdm;
        } else {
            actualIdm = idm;
        }
        byte[] commandBytes = ByteArrayUtils.concatArrays(new byte[]{0, command}, actualIdm, commandSpecificData);
        // The length byte counts itself: a one-block read with a 2-byte element sends 1 + 1 + 8 +
        // 6 = 16 bytes.
        commandBytes[0] = (byte) (commandBytes.length & 255);
        if (nfc != null) {
            try {
                byte[] response = nfc.transceive(commandBytes);
                // Accepts a reply whose length byte fits what arrived and whose response code is
                // the command with its low bit set, so 0x06 is answered by 0x07. When
                // requireSuccess is true, bytes 2 to 9 must also echo the IDm that was sent.
                if ( (response.length > 0) && (response.length >= (response[0] & 255)) && (response.length > 1) && (response[1] == (byte) ((command|1)&255)) ) {
                    if (requireSuccess) {
                        if ( (response.length > 9) && (response[2] == actualIdm[0]) && (response[3] == actualIdm[1]) && (response[4] == actualIdm[2]) && (response[5] == actualIdm[3]) && (response[6] == actualIdm[4]) && (response[7] == actualIdm[5]) && (response[8] == actualIdm[6]) && (response[9] == actualIdm[7]) ) result = response;
                    } else {
                        result = response;
                    }
                }                
            } catch (TagLostException e) {
                // ignore
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    public final void connect() throws IOException {
        nfc.connect();
    }

    /**
     * Returns what follows the 10-byte reply header (length, response code and IDm) for command
     * 0x0a.
     */
    public final byte[] searchServiceCode(int index) {
        byte[] commandSpecificData = new byte[]{};
        byte[] buffer = transceive((byte) 0x0a, idm, commandSpecificData, true);
        if ( (buffer != null) && (buffer.length > 10) ) {
            return Arrays.copyOfRange(buffer, 10, buffer.length);
        } else {
            return null;
        }
    }

    public final byte[] readBlocks(int serviceCode, AccessMode mode, int blockIndex) {
        return readBlocksRaw(idm, serviceCode, mode, blockIndex);
    }

    public final byte[] readBlocksRaw(byte[] idm, int serviceCode, AccessMode mode, int blockIndex) {
        // Only block numbers 0 to 0xfffe are sent; eCashback sets 0x10 in the element's
        // access-mode bits.
        if ( (blockIndex >= 0) && (blockIndex+1 <= 0xffff)  ) {
            byte modeInt = 0;
            switch (mode) {
                case eNormal:
                    modeInt = 0;
                    break;
                case eCashback:
                    modeInt = 0x10;
                    break;
            }
            byte[] commandSpecificData;
            // From block 255 up, the element is mode, low byte, high byte, so 300 gives 00 2C 01.
            // Below that it is mode|0x80 and one byte, so block 5 gives 80 05.
            if (blockIndex+1 > 0xff) {
                commandSpecificData = new byte[3+1+1*3];
                commandSpecificData[3] = 1;
                for (int blockCounter = 0; blockCounter <= 0; blockCounter++) {
                    commandSpecificData[3+1+blockCounter*3] = (byte) (modeInt&0xff);
                    commandSpecificData[3+1+blockCounter*3+1] = (byte) ((blockIndex+blockCounter)&0xff);
                    commandSpecificData[3+1+blockCounter*3+2] = (byte) (((blockIndex+blockCounter)>>>8)&0xff);
                }
            } else {
                commandSpecificData = new byte[3+1+1*2];
                commandSpecificData[3] = 1;
                for (int blockCounter = 0; blockCounter <= 0; blockCounter++) {
                    commandSpecificData[3+1+blockCounter*2] = (byte) ((modeInt|0x80)&0xff);
                    commandSpecificData[3+1+blockCounter*2 + 1] = (byte) ((blockIndex+blockCounter)&0xff);
                }
            }
            commandSpecificData[0] = 1;
            commandSpecificData[1] = (byte) (serviceCode&0xff);
            commandSpecificData[2] = (byte) ((serviceCode>>>8)&0xff);
            byte[] buffer = transceive((byte) 6, idm, commandSpecificData, true);
            // Status byte 10 must be zero. Byte 12 holds the block count n, and 16*n bytes follow
            // from byte 13, so one block is bytes 13 to 28.
            return ( (buffer != null) && (buffer.length>12) && (buffer[10]==0) && (buffer.length>12+((buffer[12]&255)*16)) ? Arrays.copyOfRange(buffer, 13, 13+((buffer[12]&255)*16)) : null );
        }
        return null;
    }

    public final void disconnect() throws IOException {
        nfc.close();
    }

    /**
     * Byte 10 of the reply counts the 2-byte entries that start at byte 11; a count of 1 returns
     * bytes 11 and 12.
     */
    public final byte[] requestService(int nodeCode) {
        byte[] commandSpecificData = new byte[]{};
        byte[] buffer = transceive((byte) 0x02, idm, commandSpecificData, true);
        return (buffer != null) && (buffer.length > 10) && ((buffer.length-11) >= ((buffer[10]&255)*2) ) ? Arrays.copyOfRange(buffer, 11, 11+((buffer[10]&255)*2)) : null;
    }

    /**
     * Same layout as requestService, for command 0x0c, but the reply's IDm is not checked.
     */
    public final byte[] requestSystemCode() {
        byte[] buffer = transceive((byte) 0x0c, idm, null, false);
        return (buffer != null) && (buffer.length > 10) && ((buffer.length-11) >= ((buffer[10]&255)*2) ) ? Arrays.copyOfRange(buffer, 11, 11+((buffer[10]&255)*2)) : null;
    }

    /**
     * Returns the bytes from 12 on when status byte 10 is zero; TagInfo reads them as a format
     * letter followed by key versions.
     */
    public final byte[] requestServiceV2(int nodeCode) {
        byte[] commandSpecificData = new byte[]{};
        byte[] buffer = transceive((byte) 0x32, idm, commandSpecificData, true);
        return (buffer != null) && (buffer.length > 12) && (buffer[10] == 0) ? Arrays.copyOfRange(buffer, 12, buffer.length) : null;
    }

    /**
     * On a non-zero status the whole reply, or null, is returned as it came.
     */
    public final byte[] requestSpecificationVersion() {
        byte[] commandSpecificData = new byte[]{};
        byte[] buffer = transceive((byte) 0x3c, idm, commandSpecificData, false);
        return (buffer != null) && (buffer.length > 12) && (buffer[10] == 0) ? Arrays.copyOfRange(buffer, 12, buffer.length) : buffer;
    }

    public final boolean isAuthenticated() {
        return authenticated;
    }

}
