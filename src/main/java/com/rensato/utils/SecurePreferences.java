/*
 * Stores string preferences encrypted with AES-GCM under a 256-bit key taken from the SHA-256 of
 * the caller's secret, and can also replace each preference name with its HMAC-SHA256. Every
 * public call first passes the name through toKey, so put, containsKey, removeValue and getString
 * find the same entry only when they use the same secret and the same encryptKeys flag. put
 * encrypts before writing and getString decrypts after reading. Crypto failures, and in decrypt
 * also malformed stored data, come out as the unchecked SecurePreferencesException.
 */
package com.rensato.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are AES-GCM encrypted with a key derived from the secret. With
 * encryptKeys the names are stored as HMAC-SHA256 hashes, so they cannot be read back either.
 */
public class SecurePreferences {

    /**
     * Unchecked, so callers need not declare it; the underlying crypto or decoding exception stays
     * available as the cause.
     */
    public static class SecurePreferencesException extends RuntimeException {
        public SecurePreferencesException(Throwable cause) {
            super(cause);
        }
    }

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt uses this same constant to split stored data back into IV and ciphertext, so
     * changing it makes values already stored unreadable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to every ciphertext that doFinal produces.
     */
    private static final int TAG_BITS = 128;

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final SecretKeySpec macKey;
    private final boolean encryptKeys;
    /**
     * One generator is shared by every encrypt call to draw the IVs.
     */
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) throws SecurePreferencesException {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, so a secret of any length gives an AES-256 key; a
            // null secret fails here with NullPointerException.
            byte[] keyBytes = sha256.digest(secureKey.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(keyBytes, "AES");
            // The name-hashing key is derived from the cipher key, so the two keys differ.
            macKey = new SecretKeySpec(sha256.digest(keyBytes), "HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        }
        this.encryptKeys = encryptKeys;
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // The value is encrypted before it is written; a null value fails in encrypt with
        // NullPointerException. apply updates the in-memory map at once and writes to disk later.
        preferences.edit().putString(toKey(key), encrypt(value)).apply();
    }

    public boolean containsKey(String key) {
        return preferences.contains(toKey(key));
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        // Only a stored entry is decrypted; an entry written under another secret fails the tag
        // check and throws rather than returning null.
        return stored == null ? null : decrypt(stored);
    }

    private String toKey(String name) {
        if (!encryptKeys) {
            return name;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            // The HMAC is deterministic, so a name always maps to the same 44-character Base64
            // string and lookups find it again; the name itself cannot be recovered from it.
            return Base64.encodeToString(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Base64 of a fresh random IV followed by the ciphertext and its tag.
     */
    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call draws a fresh IV, so storing the same value twice gives different strings;
            // GCM must never reuse an IV with the same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" is 3 bytes, which becomes 19 bytes with the tag; prefixed with the
            // 12-byte IV that is 31 bytes, or 44 Base64 characters.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 12 bytes, mirroring the layout written by
            // encrypt.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag over the remaining bytes; a different secret or altered data
            // throws AEADBadTagException, which is a GeneralSecurityException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurePreferencesException(e);
        }
    }
}
