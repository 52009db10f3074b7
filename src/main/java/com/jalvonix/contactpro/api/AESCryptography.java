package com.jalvonix.contactpro.api;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage encoding of phone numbers and emails. The key passed in is the MD5 (hex text) of the
 * row's created text; the AES-128 key is the MD5 of that key text. The IV is fixed (zeros), so
 * encrypting the same text with the same key always gives the same Base64 string, which lets
 * callers look encrypted values up with SQL equality.
 */
public final class AESCryptography {

    private static final String TAG = "AESCryptography";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private AESCryptography() {
    }

    /**
     * @return the lower-case hex MD5 of the text's UTF-8 bytes (32 characters); null counts as ""
     */
    public static String getMd5(String text) {
        return toHex(md5((text == null ? "" : text).getBytes(UTF_8)));
    }

    /**
     * @return the Base64 (no wrap) AES ciphertext of text; "" for null or empty text (so empty
     * values stay empty in the table), and the text itself if encryption fails
     */
    public static String encrypt(String key, String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return text;
        }
    }

    /**
     * @return the plain text; "" for null text, and the text itself when it is not a ciphertext
     * of this key (for example a value that was stored unencrypted)
     */
    public static String decrypt(String key, String text) {
        if (text == null) {
            return "";
        }
        if (text.isEmpty()) {
            return text;
        }
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "decrypt failed, keeping the stored text", e);
            return text;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = md5((key == null ? "" : key).getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static byte[] md5(byte[] input) {
        try {
            return MessageDigest.getInstance("MD5").digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
