/*
 * Static helpers for AES-CBC decryption of Base64 text with a hex key and a text IV, and for an
 * MD5 hex digest. Failures are caught inside both helpers, and each then returns an empty string.
 */
package com.pelrovik.boltnetvpn;

import android.util.Base64;

import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    /**
     * A key of 32 hex characters gives a 16-byte AES-128 key. The IV is the raw bytes of _iv and
     * must be 16 bytes long. With NoPadding, the ciphertext must be a multiple of 16 bytes, and
     * any padding stays in the returned text.
     */
    public static String aesDecrypt(final String encrypted, final String _key, final String _iv) {
        try {
            final SecretKeySpec key = new SecretKeySpec(hexStringToByteArray(_key), "AES");
            final IvParameterSpec iv = new IvParameterSpec(_iv.getBytes());
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            final byte[] decodedValue = Base64.decode(encrypted,Base64.DEFAULT);
            return new String(cipher.doFinal(decodedValue));
        } catch (final Exception e) {
            e.printStackTrace(new PrintStream(System.out));
        }
        return "";
    }
    /**
     * Parses two characters per byte, so "0aff" gives 0x0A, 0xFF. A trailing odd character is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexStringToByteArray(final String s) {
        final int len = s.length() / 2;
        final byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            final int pos = i * 2;
            data[i] = (byte) Integer.parseInt(s.substring(pos, pos + 2), 16);
        }
        return data;
    }

    /**
     * toString(16) drops leading zeros, so %32s pads with spaces, which are then turned into '0'.
     * The result is 32 lowercase hex digits.
     */
    public static String md5(final String input) {
        try {
            //Create MessageDigest object for MD5
            final MessageDigest digest = MessageDigest.getInstance("MD5");

            //Converts message digest value in base 16 (hex)
            return String.format("%32s", new BigInteger(1, digest.digest(input.getBytes())).toString(16))
                    .replace(' ', '0');

        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
