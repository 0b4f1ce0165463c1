/*
 * Derives wallet key material. deriveScalar turns a 64-byte seed into a 32-byte little-endian
 * scalar using a domain-keyed HMAC-SHA512 reduced modulo curveOrder. The two trading-key methods
 * call it with different domain strings, so one seed yields separate keys. deriveMnemonicWords
 * encodes a 32-byte key as 25 words from a 1626-word list.
 */
package org.fenravik.app.dex;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class DexDerive {
    /**
     * 2^252 plus the constant; every derived scalar is reduced below this value, so it fits in 32
     * bytes.
     */
    public static final BigInteger curveOrder = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));

    public static byte[] hmacSha512(String domain, byte[] value)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA512");
        // The domain string is the HMAC key and the seed is the message, so each domain gives an
        // unrelated output for the same seed.
        mac.init(new SecretKeySpec(domain.getBytes("UTF-8"), "HmacSHA512"));
        return mac.doFinal(value);
    }

    // 25-word Monero mnemonic: three words per little-endian 32-bit chunk plus a CRC32 checksum word
    public static String deriveMnemonicWords(byte[] spendKey, List words) {
        // The word list must have exactly 1626 entries, and the key must be 32 bytes, which gives
        // 8 chunks of 4 bytes and 24 words.
        if (spendKey == null || spendKey.length != 32 || words.size() != 1626) throw new IllegalArgumentException("key");
        long count = words.size();
        String[] mnemonic = new String[25];
        for (int i = 0; i < 8; ++i) {
            // Each chunk is a value below 2^32. For a value of 1626, the indexes are 0, then (1 +
            // 0) mod 1626 = 1, then (0 + 1) mod 1626 = 1.
            long value = leWord4(spendKey, i * 4);
            long first = value % count;
            long second = (value / count + first) % count;
            long third = (value / count / count + second) % count;
            mnemonic[i * 3] = (String) words.get((int) first);
            mnemonic[i * 3 + 1] = (String) words.get((int) second);
            mnemonic[i * 3 + 2] = (String) words.get((int) third);
        }
        StringBuilder prefixes = new StringBuilder();
        // The checksum covers the first three characters of each of the 24 words, or the whole
        // word if it is shorter.
        for (int i = 0; i < 24; ++i) {
            String word = mnemonic[i];
            prefixes.append(word.length() > 3 ? word.substring(0, 3) : word);
        }
        CRC32 checksum = new CRC32();
        checksum.update(prefixes.toString().getBytes(StandardCharsets.UTF_8));
        // The 25th word repeats one of the first 24, chosen by the CRC32 value modulo 24.
        mnemonic[24] = mnemonic[(int) (checksum.getValue() % 24L)];
        StringBuilder phrase = new StringBuilder();
        for (String word : mnemonic) phrase.append(phrase.length() == 0 ? "" : " ").append(word);
        return phrase.toString();
    }

    private static long leWord4(byte[] value, int offset) {
        return (value[offset] & 0xffL) | ((value[offset + 1] & 0xffL) << 8)
                | ((value[offset + 2] & 0xffL) << 16) | ((value[offset + 3] & 0xffL) << 24);
    }

    // HMAC-SHA512 of the seed, read little-endian and reduced modulo the curve order
    public static byte[] deriveScalar(String domain, byte[] spendKey)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        if (spendKey == null || spendKey.length != 64) throw new IllegalArgumentException("trading seed");
        byte[] hmac = hmacSha512(domain, spendKey);
        byte[] le = new byte[65];
        // Reversing into positions 64 down to 1 reads the HMAC little-endian, and the zero at
        // index 0 keeps the BigInteger positive.
        for (int i = 0; i < 64; ++i) le[64 - i] = hmac[i];
        byte[] magnitude = new BigInteger(le).mod(curveOrder).toByteArray();
        byte[] scalar = new byte[32];
        // toByteArray is big-endian and may carry a leading sign byte. Copying from its end writes
        // the scalar little-endian and stops after 32 bytes, which drops the sign byte and leaves
        // unused high bytes zero.
        for (int i = 0; i < magnitude.length && i < scalar.length; ++i)
            scalar[i] = magnitude[magnitude.length - 1 - i];
        // The intermediate copies of secret material are zeroed before returning; the caller owns
        // the returned scalar.
        Arrays.fill(hmac, (byte) 0);
        Arrays.fill(le, (byte) 0);
        Arrays.fill(magnitude, (byte) 0);
        return scalar;
    }

    public static byte[] deriveXmrTradingKey(byte[] spendKey)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        return deriveScalar("swapnode-wallet-app/dex/xmr-trading-wallet/v1", spendKey);
    }

    public static byte[] deriveXmzTradingKey(byte[] spendKey)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        return deriveScalar("swapnode-wallet-app/dex/xmz-trading-wallet/v1", spendKey);
    }
}
