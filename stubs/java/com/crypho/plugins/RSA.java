/*
 * Stand-in (stubs/) for the secure-storage plug-in's RSA: wraps and unwraps with an RSA key pair
 * per alias. The pairs are kept in this process, in place of the device's AndroidKeyStore.
 */
package com.crypho.plugins;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RSA {
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    private static final int KEY_BITS = 2048;
    private static final Map<String, KeyPair> KEY_STORE = new HashMap<>();

    public static byte[] encrypt(byte[] buf, String alias) throws Exception {
        return run(Cipher.ENCRYPT_MODE, keyPair(alias).getPublic(), buf);
    }

    public static byte[] decrypt(byte[] buf, String alias) throws Exception {
        return run(Cipher.DECRYPT_MODE, keyPair(alias).getPrivate(), buf);
    }

    private static byte[] run(int mode, Key key, byte[] buf) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key);
        return cipher.doFinal(buf);
    }

    /** The alias's key pair, made on first use. */
    private static synchronized KeyPair keyPair(String alias) throws GeneralSecurityException {
        KeyPair pair = KEY_STORE.get(alias);
        if (pair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_BITS);
            pair = generator.generateKeyPair();
            KEY_STORE.put(alias, pair);
        }
        return pair;
    }
}
