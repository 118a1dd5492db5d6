package com.esri.arcgis.portal.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords and keys that the portal keeps in its configuration files. Every node of a site
 * uses the same built-in key, so that a value one node writes into the shared content folder the others can read.
 */
public class Cryptographer
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;
    /**
     * A fresh random IV per call means the same text encrypts differently each time. Compare
     * decrypted values, never encrypted ones.
     */
    private final SecureRandom random = new SecureRandom();

    public Cryptographer()
    {
        try {
            // The key is the SHA-256 of the fully qualified class name, cut to 16 bytes for
            // AES-128. Renaming or moving this class changes the key, and values already written
            // can no longer be read.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Cryptographer.class.getName().getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            // SHA-256 is required on every Java platform, so this is not expected on a standard
            // runtime.
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts the text; the result is base64 and starts with a random initialisation vector. */
    public String encrypt(String plainText) throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The layout is 16 IV bytes, then the ciphertext. A 5-byte text pads to 16, giving 32
        // bytes, or 44 base64 characters.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    public String decrypt(String encryptedText) throws Exception
    {
        byte[] data = Base64.getDecoder().decode(encryptedText);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The input must hold at least the 16 IV bytes. Shorter data throws.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
