/*
 * Runs the platform DESede cipher in CBC mode without padding. Encrypt and decrypt share one
 * helper that zero-pads the input and widens a 16-byte key.
 */
package at.valtedor.des;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TripleDesCipher {

  // 8 zero bytes IV
  public static final byte[] ZERO_IV = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

  public static byte[] rotateLeft(final byte[] arr) {
    byte[] newArr;

    if ((arr == null) || (arr.length <= 0)) {
      newArr = new byte[0];
    } else {
      // Copying one past the end gives an array of the same length with a zero last slot, which
      // then takes the first byte, so {1,2,3} becomes {2,3,1}.
      newArr = Arrays.copyOfRange(arr, 1, arr.length + 1);
      newArr[newArr.length - 1] = arr[0];
    }

    return newArr;
  }

  public static byte[] decrypt(final byte[] key, byte[] src, final byte[] iv) {
    return desEdeCbc(key, src, iv, false);
  }

  private static byte[] desEdeCbc(final byte[] key, byte[] src, final byte[] iv, final boolean encrypt) {
    byte[] dst = null;

    // pad zeros to next 8 byte boundary
    final int rest = src.length % 8;
    // For example, 13 input bytes give rest 5 and are extended to 16; the output keeps the padded
    // length, including after decryption.
    if (rest != 0) {
      src = Arrays.copyOf(src, src.length + (8 - rest));
    }

    // a two-key (16 byte) key is expanded to 24 bytes by repeating its first 8 bytes
    byte[] k = key;
    // Keys shorter than 16 bytes skip the cipher and give null; keys of 24 or more bytes use only
    // their first 24.
    if (k.length >= 16) {
      if (k.length < 24) {
        k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
      }

      try {
        final SecretKeySpec keyspec = new SecretKeySpec(k, 0, 24, "DESede");
        final IvParameterSpec ivspec = new IvParameterSpec(iv);
        final Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keyspec, ivspec);
        dst = cipher.doFinal(src);
      } catch (Exception e) {
        dst = null;
      }
    }

    return dst;
  }

  public static byte[] encrypt(final byte[] key, byte[] src, final byte[] iv) {
    return desEdeCbc(key, src, iv, true);
  }
}
