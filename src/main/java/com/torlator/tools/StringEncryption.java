package com.torlator.tools;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES/GCM under a key derived (SHA-256) from a seed.
 * The result is the Base64 of a random IV followed by the ciphertext.
 */
public class StringEncryption
{
    /**
     * The log tag for this class.
     */
    public static final String TAG = StringEncryption.class.getSimpleName();

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM's 12-byte nonce; decrypt reads exactly this many leading bytes as the IV, so both sides
     * must use the same value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag to the ciphertext; decrypt must use the same tag length or
     * every message fails to verify.
     */
    private static final int TAG_BITS = 128;

    /**
     * Encrypts the given text.
     * @param seed  Seed the key is derived from.
     * @param text  Text to encrypt.
     * @return Base64 of IV and ciphertext, or {@code null} if text or seed is null or encryption failed.
     */
    public static String encrypt(String seed, String text)
    {
        if(seed == null || text == null)
        {
            return null;
        }

        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call, so the same text and seed encrypt differently each time;
            // reusing an IV under one key breaks GCM.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFromSeed(seed), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            // Layout is IV then ciphertext with tag: a 5-byte text gives 12 + 5 + 16 = 33 bytes
            // before Base64.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }
        catch(GeneralSecurityException gse)
        {
            Log.e(TAG, "Unable to encrypt: ", gse);
            return null;
        }
    }

    /**
     * Decrypts text made by {@link #encrypt(String, String)}.
     * @param seed  Seed the key is derived from.
     * @param text  Base64 of IV and ciphertext.
     * @return The original text, or {@code null} if text or seed is null, the seed is wrong or the data is damaged.
     */
    public static String decrypt(String seed, String text)
    {
        if(seed == null || text == null)
        {
            return null;
        }

        try
        {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyFromSeed(seed), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // A wrong seed or altered data fails the tag check with a GeneralSecurityException;
            // bad Base64 or data shorter than the IV throws IllegalArgumentException. Both yield
            // null.
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        catch(GeneralSecurityException gse)
        {
            Log.e(TAG, "Unable to decrypt: ", gse);
            return null;
        }
        catch(IllegalArgumentException iae)
        {
            Log.e(TAG, "Unable to decrypt: ", iae);
            return null;
        }
    }

    private static SecretKeySpec keyFromSeed(String seed) throws GeneralSecurityException
    {
        // SHA-256 gives 32 bytes, so the key is AES-256, and the same seed always gives the same
        // key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
