/*
 * Encrypts and decrypts strings with an AES-GCM key held in the Android Keystore under a fixed
 * alias, creating the key on first use. seal returns the IV and the ciphertext as Base64 joined by
 * a colon; open splits that text and decrypts it. The GCM tag check makes doFinal throw on altered
 * data or data sealed with another key.
 */
package cz.calritor.vodapp;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class Vault {
    /**
     * Later calls find the alias and return the same key, so values sealed earlier remain readable
     * as long as the keystore entry survives.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias("vodapp.private.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "vodapp.private.v1", KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) ks.getKey("vodapp.private.v1", null);
    }
    public static synchronized String seal(String value) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore cipher generates a fresh random one; getIV reads it
        // back for storage beside the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(c.doFinal(value.getBytes(
                StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
    public static synchronized String open(String value) throws Exception {
        // Limit 2 splits at the first colon, and standard Base64 never contains a colon, so the
        // separator is unambiguous.
        String[] p = value.split(":", 2);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }
}
