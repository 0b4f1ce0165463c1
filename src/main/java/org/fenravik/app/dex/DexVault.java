/*
 * Seals a random trading password with AES-GCM under a 256-bit key held in the Android keystore,
 * and stores the nonce and ciphertext as hex in a JSON file. generateAndSavePassword creates the
 * key on first use, encrypts, writes the file, then calls readPassword to prove the file opens
 * before it hands the password out. readPassword never creates a key, so a vault whose key is gone
 * reads as null. The schema string is both a field in the file and the GCM additional data, so a
 * file with another schema or altered bytes fails to open. Generation, reading and quarantine are
 * synchronized on the instance.
 */
package org.fenravik.app.dex;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

// The trading password, written to disk only sealed with a key that stays in
// Android's keystore, so the file alone opens nothing.
final class DexVault {
    /**
     * Keystore alias of the sealing key. Changing it leaves every vault already written
     * unreadable, because readPassword would find no key.
     */
    private static final String ALIAS = "fenravik-dex-trading-password-v1";
    /**
     * Written into the file and fed to GCM as additional data. A differing schema field is
     * rejected before decryption, and differing AAD fails the tag check.
     */
    private static final String SCHEMA = "fenravik-android-dex-vault-v1";
    /**
     * readPassword accepts only a stored nonce of exactly this length.
     */
    private static final int NONCE_BYTES = 12;
    private static final int KEY_BITS = 256;
    /**
     * Tag length in bits given to GCMParameterSpec on decrypt. It must match the tag length the
     * sealed bytes were produced with.
     */
    private static final int TAG_BITS = 128;

    public final File sealedFile;

    /**
     * Only computes the file path inside dir; nothing is read, created or checked here.
     */
    public DexVault(File dir) {
        sealedFile = new File(dir, "trading-password.sealed.json");
    }

    // ---- the secure store ----

    public static SecretKey getOrCreateKey(boolean create)
            throws IOException, NoSuchAlgorithmException, CertificateException,
                   KeyStoreException, NoSuchProviderException,
                   InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before use, and the Android keystore takes no stream or
        // password.
        store.load(null);
        // A missing alias yields null, which fails the instanceof check below.
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        // Read paths pass false, so a missing key is reported as null instead of being replaced by
        // a new key that could never open the existing file.
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        // The key may only encrypt and decrypt with GCM and no padding, which matches the
        // AES/GCM/NoPadding cipher used on both vault paths.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .build());
        return generator.generateKey();
    }

    // ---- the vault ----

    public boolean exists() {
        return sealedFile.isFile();
    }

    // Make and save a new trading password, and check that it reads back
    // before the caller may rely on it. Null when one is already saved.
    public synchronized String generateAndSavePassword() {
        if (exists()) return null;    // an existing password is never overwritten
        // 32 random bytes become the 64-hex-character password that readPassword's pattern
        // accepts.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        try {
            String password = DexFiles.toHex(raw);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher supplies the nonce, which is saved below through
            // getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
            cipher.updateAAD(SCHEMA.getBytes("UTF-8"));
            // In Java's GCM the output is the ciphertext with the tag appended, and both are
            // stored together under sealed.
            byte[] sealed = cipher.doFinal(password.getBytes("UTF-8"));
            JSONObject json = new JSONObject()
                    .put("schema", SCHEMA)
                    .put("nonce", DexFiles.toHex(cipher.getIV()))
                    .put("sealed", DexFiles.toHex(sealed));
            if (!DexFiles.writeText(sealedFile, json.toString())) return null;
            // Read it back before anyone may depend on it.
            return password.equals(readPassword()) ? password : null;
        } catch (Exception exception) {
            return null;
        } finally {
            // Runs on every path, but only the byte array is cleared; the hex password string
            // stays in memory.
            Arrays.fill(raw, (byte) 0);
        }
    }

    public synchronized String readPassword() {
        JSONObject json = DexFiles.readJson(sealedFile, 4096);
        // A missing or foreign schema ends the read before the keystore is touched.
        if (json == null || !SCHEMA.equals(json.optString("schema"))) return null;
        byte[] nonce = DexFiles.fromHex(json.optString("nonce"));
        byte[] sealed = DexFiles.fromHex(json.optString("sealed"));
        // A null from fromHex or a nonce of the wrong length marks the file as malformed.
        if (nonce == null || nonce.length != NONCE_BYTES || sealed == null) return null;
        try {
            // false: reading must never create a key.
            SecretKey key = getOrCreateKey(false);
            if (key == null) return null;    // no key in the store: unreadable
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(SCHEMA.getBytes("UTF-8"));
            String password = new String(cipher.doFinal(sealed), "UTF-8");
            // Only a 64-character lowercase hex string, the exact form generateAndSavePassword
            // produces, is returned; any other plaintext counts as unreadable.
            return password.matches("[0-9a-f]{64}") ? password : null;
        } catch (Exception exception) {
            // A wrong key or an altered file fails the GCM tag check here and comes back as null
            // instead of being thrown.
            return null;
        }
    }

    // Move an unreadable vault aside rather than deleting it; true when no
    // vault is left in place.
    public synchronized boolean quarantineUnreadable() {
        if (!exists()) return true;
        // The millisecond timestamp keeps quarantined names apart, so an earlier set-aside file is
        // normally not overwritten.
        File aside = new File(sealedFile.getParentFile(),
                "trading-password.unreadable-" + System.currentTimeMillis() + ".json");
        // When the rename fails, the vault stays in place and exists() still reports true.
        return sealedFile.renameTo(aside);
    }
}
