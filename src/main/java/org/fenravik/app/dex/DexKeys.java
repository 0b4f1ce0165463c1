/*
 * Keeps 16 bytes of wallet entropy in a JSON key file, encrypted with AES-GCM under a key that
 * DexNative.argon2Hash derives from the password, and holds the resulting wallet seed in key while
 * unlocked. create and restore both go through seal, which encrypts, writes the envelope and
 * caches the seed. unlock and getMnemonic go through unseal, which reads the envelope back and
 * decrypts it. The seed comes from turning the entropy into a mnemonic with the cached BIP39 list
 * and then into a seed through DexMnemonic. derive turns the cached seed into trading phrases with
 * a separate Monero word list.
 */
package org.fenravik.app.dex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Keeps the wallet entropy in trading-keys.json, sealed with AES-GCM under a password-derived
 * key, and holds the wallet seed in memory while unlocked.
 */
final class DexKeys {
  public final Context appContext;
  public final File keyFile;
  /**
   * Filled on the first successful loadWordList call and then reused; nothing resets it.
   */
  public List<String> wordList;

  public DexKeys(Context context, File keysDirectory) {
    appContext = context.getApplicationContext();
    keyFile = new File(keysDirectory, "trading-keys.json");
  }

  public boolean exists() {
    return keyFile.isFile();
  }

  public synchronized boolean isUnlocked() {
    return key != null;
  }

  /** Hex of the wallet seed held while unlocked; null while locked. */
  public synchronized String exportKey() {
    if (key == null) return null;
    return DexFiles.toHex(key);
  }

  public synchronized void clear() {
    if (key != null) Arrays.fill(key, (byte) 0);
    key = null;
  }

  /** Creates the key file from fresh random entropy. */
  public synchronized boolean create(String password) {
    // Refuses to run when a key file already exists, so create can never overwrite a stored
    // wallet.
    if (exists() || password == null || password.isEmpty()) return false;
    SecureRandom random = new SecureRandom();
    // 128 bits of entropy, which the BIP39 scheme turns into a 12-word mnemonic.
    byte[] entropy = new byte[16];
    // salt and iv are only allocated here; seal fills both with random bytes before using them.
    byte[] salt = new byte[16];
    byte[] iv = new byte[12];
    random.nextBytes(entropy);
    return seal(entropy, salt, iv, random, password);
  }

  /**
   * Seals the entropy under a password-derived key, writes the key file and caches the wallet
   * seed. The entropy and the wrapping key are always wiped here.
   */
  public final boolean seal(
      byte[] entropy, byte[] salt, byte[] iv, SecureRandom random, String password) {
    byte[] wrappingKey = null;
    try {
      random.nextBytes(salt);
      random.nextBytes(iv);
      // The cost values 3 and 64 are also written into the envelope below, and unseal reads them
      // from the file, so changing them here only affects newly written files.
      wrappingKey = deriveKey(password, salt, 3, 64);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.ENCRYPT_MODE, new SecretKeySpec(wrappingKey, "AES"), new GCMParameterSpec(128, iv));
      // The schema string is bound in as associated data, so unseal must supply the same bytes or
      // the tag check fails.
      cipher.updateAAD("fenravik-android-dex-keys-v1".getBytes("UTF-8"));
      // For 16 bytes of entropy the output is 16 bytes of ciphertext plus the 16-byte tag, 32 in
      // all, which is the length unseal insists on.
      byte[] sealed = cipher.doFinal(entropy);

      JSONObject envelope = new JSONObject();
      envelope.put("schema", "fenravik-android-dex-keys-v1");
      envelope.put("salt", DexFiles.toHex(salt));
      envelope.put("operations", 3);
      envelope.put("memoryMiB", 64);
      envelope.put("nonce", DexFiles.toHex(iv));
      envelope.put("sealed", DexFiles.toHex(sealed));
      // The wallet seed comes from the mnemonic of the entropy; it is only kept once the file is
      // written.
      byte[] seed =
          DexMnemonic.mnemonicToSeed(DexMnemonic.entropyToMnemonic(entropy, loadWordList()));
      // If the write fails, the new seed is wiped and any previously cached key stays as it was.
      if (!DexFiles.writeText(keyFile, envelope.toString())) {
        Arrays.fill(seed, (byte) 0);
        return false;
      }
      // clear zeroes the old seed before the reference is replaced.
      clear();
      key = seed;
      return true;
    } catch (Exception exception) {
      return false;
    } finally {
      // This wipes the caller's array even on success, so the entropy passed in by create or
      // restore is unusable afterwards.
      Arrays.fill(entropy, (byte) 0);
      if (wrappingKey != null) Arrays.fill(wrappingKey, (byte) 0);
    }
  }

  public synchronized boolean unlock(String password) {
    byte[] entropy = unseal(password);
    if (entropy == null) return false;
    try {
      byte[] seed =
          DexMnemonic.mnemonicToSeed(DexMnemonic.entropyToMnemonic(entropy, loadWordList()));
      // Same order as in seal: the new seed is computed first, and only then is the old one wiped
      // and replaced.
      clear();
      key = seed;
      return true;
    } catch (Exception exception) {
      return false;
    } finally {
      Arrays.fill(entropy, (byte) 0);
    }
  }

  public byte[] key;

  /** Trading key phrases, written with the Monero word list. */
  public synchronized String getXmzTradingWords() {
    return derive(true);
  }

  public synchronized String getXmrTradingWords() {
    return derive(false);
  }

  public final String derive(boolean xmz) {
    if (key == null) return null;
    try {
      // The Monero list is read from assets on every call and never cached; blank lines are
      // skipped and each word is trimmed.
      List<String> words = new ArrayList<>(1626);
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(appContext.getAssets().open("dex/monero-english.txt"), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (!line.trim().isEmpty()) words.add(line.trim());
        }
      }
      byte[] tradingKey =
          xmz ? DexDerive.deriveXmzTradingKey(key) : DexDerive.deriveXmrTradingKey(key);
      String phrase = DexDerive.deriveMnemonicWords(tradingKey, words);
      // The intermediate trading key is zeroed once the phrase is built; any exception from here
      // returns null.
      Arrays.fill(tradingKey, (byte) 0);
      return phrase;
    } catch (Exception exception) {
      return null;
    }
  }

  /** Loads the BIP39 English word list once and keeps it. */
  public final List<String> loadWordList() throws IOException {
    if (wordList != null) return wordList;
    List<String> loaded = new ArrayList<>(2048);
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(appContext.getAssets().open("dex/bip39-english.txt"), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (!line.trim().isEmpty()) loaded.add(line.trim());
      }
    }
    // Exactly 2048 words are required; otherwise it throws before caching anything, so a later
    // call reads the asset again.
    if (loaded.size() != 2048) throw new IllegalStateException("word list");
    wordList = loaded;
    return loaded;
  }

  public synchronized String getMnemonic(String password) {
    byte[] entropy = unseal(password);
    if (entropy == null) return null;
    try {
      return DexMnemonic.entropyToMnemonic(entropy, loadWordList());
    } catch (Exception exception) {
      return null;
    } finally {
      // getMnemonic needs the password rather than the unlocked state because it recovers the
      // entropy from the file, not from key.
      Arrays.fill(entropy, (byte) 0);
    }
  }

  /** Mnemonic for 16 bytes of entropy; null for anything else. */
  public String toMnemonic(byte[] entropy) {
    try {
      if (entropy == null || entropy.length != 16) return null;
      return DexMnemonic.entropyToMnemonic(entropy, loadWordList());
    } catch (Exception exception) {
      return null;
    }
  }

  /** Turns the words back into entropy and writes the key file from them. */
  public synchronized boolean restore(String phrase, String password) {
    // Same guard as create: an existing key file blocks restore.
    if (exists() || password == null || password.isEmpty()) return false;
    try {
      // A null result from seedFromMnemonic returns false before anything is written.
      byte[] entropy = DexMnemonic.seedFromMnemonic(phrase, loadWordList());
      if (entropy == null) return false;
      SecureRandom random = new SecureRandom();
      // Fresh zeroed salt and nonce arrays are passed, and seal overwrites both with random bytes.
      return seal(entropy, new byte[16], new byte[12], random, password);
    } catch (Exception exception) {
      return false;
    }
  }

  public final byte[] unseal(String password) {
    // The stored envelope is read with a 4096-byte cap.
    JSONObject stored = DexFiles.readJson(keyFile, 4_096);
    if (stored == null
        || !"fenravik-android-dex-keys-v1".equals(stored.optString("schema"))
        || password == null
        || password.isEmpty()) {
      return null;
    }
    byte[] salt = DexFiles.fromHex(stored.optString("salt"));
    byte[] iv = DexFiles.fromHex(stored.optString("nonce"));
    byte[] sealed = DexFiles.fromHex(stored.optString("sealed"));
    // The cost parameters come from the file itself; optInt yields 0 when a field is missing.
    int operations = stored.optInt("operations");
    int memoryMiB = stored.optInt("memoryMiB");
    // Lengths must match what seal writes: 16-byte salt, 12-byte nonce and 32 bytes of ciphertext
    // plus tag.
    if (salt == null || salt.length != 16 || iv == null || iv.length != 12
        || sealed == null || sealed.length != 32) {
      return null;
    }
    byte[] wrappingKey = null;
    try {
      wrappingKey = deriveKey(password, salt, operations, memoryMiB);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE, new SecretKeySpec(wrappingKey, "AES"), new GCMParameterSpec(128, iv));
      cipher.updateAAD("fenravik-android-dex-keys-v1".getBytes("UTF-8"));
      // A wrong password fails the GCM tag.
      return cipher.doFinal(sealed);
    } catch (Exception exception) {
      return null;
    } finally {
      if (wrappingKey != null) Arrays.fill(wrappingKey, (byte) 0);
    }
  }

  public static byte[] deriveKey(String password, byte[] salt, int operations, int memoryMiB)
      throws UnsupportedEncodingException {
    byte[] passwordBytes = password.getBytes("UTF-8");
    byte[] derived = DexNative.argon2Hash(passwordBytes, salt, operations, memoryMiB);
    // The UTF-8 copy of the password is zeroed right after hashing.
    Arrays.fill(passwordBytes, (byte) 0);
    // Exactly 32 bytes are required, which makes the wrapping key an AES-256 key.
    if (derived == null || derived.length != 32) throw new IllegalStateException("password hash");
    return derived;
  }
}
