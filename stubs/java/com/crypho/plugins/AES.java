/*
 * Stand-in (stubs/) for the secure-storage plug-in's AES: authenticated AES-GCM encryption with a
 * new random key for each message. The caller wraps the returned key with RSA.
 */
package com.crypho.plugins;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;
    private static final int IV_BYTES = 12;

    /**
     * Returns {"key": key, "value": {"ct": ciphertext, "iv": iv, "adata": adata}}, each Base64.
     */
    public static JSONObject encrypt(byte[] msg, byte[] adata) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BITS);
        SecretKey key = generator.generateKey();
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(adata);
        byte[] ct = cipher.doFinal(msg);

        JSONObject value = new JSONObject();
        value.put("ct", Base64.encodeToString(ct, Base64.DEFAULT));
        value.put("iv", Base64.encodeToString(iv, Base64.DEFAULT));
        value.put("adata", Base64.encodeToString(adata, Base64.DEFAULT));
        JSONObject result = new JSONObject();
        result.put("key", Base64.encodeToString(key.getEncoded(), Base64.DEFAULT));
        result.put("value", value);
        return result;
    }

    /** Throws when the key, iv or adata do not match the ciphertext. */
    public static String decrypt(byte[] ct, byte[] key, byte[] iv, byte[] adata) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(adata);
        return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
    }
}
