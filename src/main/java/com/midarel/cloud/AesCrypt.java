/*
 * Decrypts a Base64 string with AES in CBC mode and PKCS7 padding. It uses a 16-byte IV of zeros
 * and a 32-byte key that toAesKey builds from the password.
 */
package com.midarel.cloud;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCrypt {
    /**
     * Returns null for a null argument and for any failure, such as bad Base64, a wrong key or
     * broken padding, because every exception is caught here.
     */
    public static String decrypt_AES_256(String encrypted, String password) {
        if (password == null) {
            return null;
        } else if (encrypted == null) {
            return null;
        } else {
            try {
                SecretKeySpec keySpec = toAesKey(password);
                byte[] iv = new byte[16];
                Arrays.fill(iv, (byte) 0);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, keySpec, ivSpec);
                byte[] decrypted = cipher.doFinal(encryptedBytes);
                // Turns the bytes into text using the platform default charset.
                String result = new String(decrypted);
                return result;
            } catch (Exception e) {
                return null;
            }
        }
    }

    // zero-padded or truncated to 32 bytes
    private static SecretKeySpec toAesKey(String password) throws UnsupportedEncodingException {
        int length = 256 / 8;
        byte[] keyBytes = new byte[length];
        Arrays.fill(keyBytes, (byte) 0);
        // Length is counted in UTF-8 bytes. A 40-byte password keeps its first 32 bytes, while a
        // 5-character ASCII password fills 5 bytes and leaves 27 zeros.
        byte[] passwordBytes = password.getBytes("UTF-8");
        if (passwordBytes.length < length) {
            length = passwordBytes.length;
        }
        System.arraycopy(passwordBytes, 0, keyBytes, 0, length);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        return keySpec;
    }
}
