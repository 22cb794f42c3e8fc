/*
 * Keeps a byte array encrypted with an AES-256-GCM key held in AndroidKeyStore under ALIAS, which
 * key() creates on first use. store writes the Base64 ciphertext and IV to the "vault"
 * preferences; load reads both back and decrypts with the same key. forget removes the preferences
 * and the keystore key, after which nothing stored earlier can be decrypted.
 */
package com.norbero.nfc.signer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the entropy encrypted under an AES-GCM key in the Android
 * Keystore; only ciphertext and IV are stored in preferences.
 */
final class KeyVault {

    private static final String PREFS = "vault";
    private static final String ALIAS = "nfcsign-entropy";

    private final SharedPreferences prefs;

    KeyVault(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored ciphertext is the only marker that something has been stored.
     */
    boolean has() {
        return prefs.contains("ct");
    }

    void store(byte[] entropy) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the cipher supplies a new one on each call, and it is saved next
        // to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] ciphertext = cipher.doFinal(entropy);
        prefs.edit()
                .putString("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit(); // synchronous write
    }

    byte[] load() throws Exception {
        byte[] ciphertext = Base64.decode(prefs.getString("ct", ""), Base64.NO_WRAP);
        byte[] iv = Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length matches the GCM default used when encrypting; doFinal throws if the
        // ciphertext, the IV or the key differs from those used at store.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return cipher.doFinal(ciphertext);
    }

    void forget() throws Exception {
        prefs.edit().clear().commit();
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        // The key is deleted only if it exists, so forget also succeeds when nothing was ever
        // stored.
        if (keystore.containsAlias(ALIAS)) keystore.deleteEntry(ALIAS);
    }

    private static SecretKey key() throws Exception {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        if (keystore.containsAlias(ALIAS))
            return (SecretKey) keystore.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation used by store and load.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
