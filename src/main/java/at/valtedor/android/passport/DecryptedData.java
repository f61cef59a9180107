package at.valtedor.android.passport;

import java.util.Arrays;

/**
 * Provides decrypted data.
 */
public final class DecryptedData {

    /**
     * Parses decrypted data.
     *
     * @param data mode byte followed by the encrypted data
     * @param key key to decrypt the data
     */
    public DecryptedData(byte[] data, byte[] key) {
        // Anything other than mode 1 with a payload made of whole 8-byte blocks yields empty data.
        byte[] rawData = new byte[0];
        if ((data != null) && (data.length > 0)) {
            int responseMode = (data[0] & 0xFF);
            byte[] encryptedData = Arrays.copyOfRange(data, 1, data.length);
            if ((responseMode == 1) && ((encryptedData.length & 7) == 0)) {
                // decrypt
                byte[] decryptedData = PassportCrypto.tdesDecryptCbc(key, encryptedData);
                // remove padding
                int paddingValue = 0x80;
                // The scan looks back over at most the last 8 bytes. Zero bytes are skipped, 0x80
                // marks the cut, and any other byte keeps the full length. For example, data
                // ending in 41 80 00 00 loses its last 3 bytes.
                boolean removePadding = true;
                int copyLength = decryptedData.length;
                int testLength = decryptedData.length - 1;
                while (removePadding && (testLength >= decryptedData.length - 8) && (testLength >= 0)) {
                    if (decryptedData[testLength] == (byte)paddingValue) {
                        copyLength = testLength;
                        removePadding = false;
                    } else if (decryptedData[testLength] != 0) {
                        removePadding = false;
                    }
                    testLength--;
                }
                rawData = Arrays.copyOf(decryptedData, copyLength);
            }
        }
        // store result
        this.data = rawData;
    }

    /**
     * Gets the decrypted data.
     *
     * @return decrypted data without padding
     */
    public final byte[] getData() {
        return this.data;
    }

    private byte[] data;
}
