package com.galnetro.commons;

import android.content.Context;

import com.galnetro.commons.api.credentials.Credentials;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the public copies of the shared files with a key that belongs to this device: AES-GCM
 * keyed by the SHA-256 of the unique device ID. The result is Base64 text of the IV followed by
 * the ciphertext, so that it can be stored in text files. GCM is authenticated, so text encrypted
 * under one ID does not decrypt under another.
 */
public class StringEncryption {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static SecretKeySpec getKey(String uniqueID) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(uniqueID.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    public static String encrypt(Context context, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(Credentials.getUniqueDeviceID(context)), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decrypt(Context context, String encrypted) throws Exception {
        return decrypt(encrypted, Credentials.getUniqueDeviceID(context));
    }

    public static boolean canDecrypt(String encrypted, String uniqueID) {
        try {
            decrypt(encrypted, uniqueID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String decrypt(String encrypted, String uniqueID) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted.trim());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(uniqueID), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
