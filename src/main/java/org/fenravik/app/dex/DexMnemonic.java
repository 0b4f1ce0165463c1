/*
 * Converts between 128-bit entropy, a 12-word phrase from a 2048-word list, and a 64-byte seed.
 * Phrase and entropy map as 11-bit word indices over the 16 entropy bytes plus a 4-bit checksum
 * taken from the top of the SHA-256 of the entropy. mnemonicToSeed derives the seed from the
 * phrase text itself, so it neither needs nor checks the word list. Temporary buffers are zeroed
 * after use.
 */
package org.fenravik.app.dex;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class DexMnemonic {
    // Decodes a 12-word phrase into its 16 entropy bytes; null when a word is unknown or the checksum fails.
    public static byte[] seedFromMnemonic(String mnemonic, List words) throws NoSuchAlgorithmException {
        // Words may be separated by any run of whitespace and any case; each must then be an exact
        // list entry.
        String[] parts = mnemonic.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length != 12 || words.size() != 2048) {
            return null;
        }
        // 12 words × 11 bits = 132 bits: 128 of entropy, then 4 checksum bits in the upper nibble
        // of byte 16.
        byte[] raw = new byte[17];
        for (int i = 0; i < parts.length; i++) {
            int index = words.indexOf(parts[i]);
            if (index < 0) {
                return null;
            }
            for (int j = 0; j < 11; j++) {
                int position = i * 11 + j;
                // Bits go in most-significant first; word index 2047 sets eleven consecutive bits
                // starting at position i*11.
                if (((index >> (10 - j)) & 1) != 0) {
                    raw[position / 8] |= (byte) (1 << (7 - position % 8));
                }
            }
        }
        byte[] phrase = Arrays.copyOf(raw, 16);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase);
        // Only the top 4 bits are compared, since 132 bits fill just half of the last byte.
        boolean valid = (raw[16] & 0xf0) == (digest[0] & 0xf0);
        Arrays.fill(raw, (byte) 0);
        if (!valid) {
            Arrays.fill(phrase, (byte) 0);
            return null;
        }
        return phrase;
    }

    // PBKDF2-HMAC-SHA512 over the phrase with salt "mnemonic" and 2048 rounds.
    public static byte[] mnemonicToSeed(String mnemonic) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // NFKD normalisation makes differently composed forms of the same text give the same seed;
        // the salt is "mnemonic" alone, with no extra passphrase.
        byte[] pass = Normalizer.normalize(mnemonic, Normalizer.Form.NFKD).getBytes("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(pass, "HmacSHA512"));
        mac.update("mnemonic".getBytes("UTF-8"));
        // A single block suffices because one HMAC-SHA512 output is the full 64-byte seed; this is
        // its block index 1 as a big-endian 32-bit number.
        mac.update(new byte[] { 0, 0, 0, 1 });
        byte[] part = mac.doFinal();
        byte[] seed = part.clone();
        for (int i = 1; i < 2048; i++) {
            // Each round hashes the previous round's output, and all outputs are XORed into the
            // seed, giving 2048 rounds in total.
            part = mac.doFinal(part);
            for (int j = 0; j < seed.length; j++) {
                seed[j] ^= part[j];
            }
        }
        Arrays.fill(pass, (byte) 0);
        Arrays.fill(part, (byte) 0);
        return seed;
    }

    public static String entropyToMnemonic(byte[] entropy, List words) throws NoSuchAlgorithmException {
        if (entropy.length != 16 || words.size() != 2048) {
            throw new IllegalArgumentException("entropy");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(entropy);
        byte[] bytes = Arrays.copyOf(entropy, 17);
        // The whole first digest byte is stored, but only its upper 4 bits are read, because the
        // loop below stops at bit 131.
        bytes[16] = digest[0];
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            int index = 0;
            for (int j = 0; j < 11; j++) {
                int bit = i * 11 + j;
                // Reads 11 bits most-significant first: word 0 uses bits 0..10, word 11 uses bits
                // 121..131.
                index = (index << 1) | ((bytes[bit / 8] >> (7 - bit % 8)) & 1);
            }
            if (i > 0) {
                result.append(' ');
            }
            result.append((String) words.get(index));
        }
        Arrays.fill(bytes, (byte) 0);
        return result.toString();
    }
}
