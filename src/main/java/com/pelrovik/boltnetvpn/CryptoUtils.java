/*
 * Hashing and decryption helpers. md5 returns a 32-digit lowercase hex MD5 of a string's
 * default-charset bytes. hexToBytes turns hex text into raw bytes, and decryptAes uses it to build
 * an AES key that decrypts Base64 CBC ciphertext. Both string-returning methods return an empty
 * string instead of throwing when the algorithm or the decryption fails.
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

public abstract class CryptoUtils {
    public static String md5(String s) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] messageDigest = m.digest(s.getBytes());
            // Signum 1 makes the digest read as a non-negative number, so toString(16) never adds
            // a minus sign, but it drops leading zero digits.
            BigInteger no = new BigInteger(1, messageDigest);
            String hashtext = no.toString(16);
            // Left-pads back to 32 hex digits; a digest starting with byte 0x0a gives 31 digits
            // from toString, and one "0" is prepended.
            while (hashtext.length() < 32) {
                hashtext = "0".concat(hashtext);
            }

            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static byte[] hexToBytes(String encoded) {
        // An odd-length input loses its last character, so "abc" gives the single byte 0xab; each
        // pair parses to 0..255 and the cast maps "ff" to -1.
        int len = encoded.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++)
            result[i] = (byte) Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16);

        return result;
    }

    public static String decryptAes(String base64, String privateKey, String iv) {
        try {
            // Key length follows the hex length: 32 hex digits give a 16-byte AES-128 key and 64
            // give AES-256; other lengths make init throw, which the catch below handles.
            SecretKeySpec spec = new SecretKeySpec(hexToBytes(privateKey), "AES");
            // The IV uses the string's raw default-charset bytes, not hex, and CBC needs exactly
            // 16 of them.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());

            // With NoPadding the decoded ciphertext must be a multiple of 16 bytes, and any
            // padding bytes stay in the returned string.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, spec, ivParameterSpec);

            return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace(new PrintStream(System.out));
        }

        return "";
    }
}
