/*
 * Implements the phone side of pairing with a web page over a relay. A scanned code string goes
 * through parseQr and then checkCode, which checks origin, relay and time. Session then combines a
 * fresh X25519 key with the page's key, the session bytes, origin, relay and expiry to derive one
 * AES key per direction and a six-digit comparison code. Each message is a frame holding a
 * version, type and sequence header, then AES-GCM ciphertext under a nonce built from type and
 * sequence. Incoming frames pass parseLetter, decryptLetter and a replay Window, in that order.
 */
package org.fenravik.app.dex;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet side of the DEX link: QR parsing, origin and relay checks, transcript and key
 * derivation, and AES-GCM framed messages.
 */
final class DexLink {
    static final String TAG = "fenravik-dex-link/1";

    // ---- base64 (URL-safe, unpadded) -------------------------------------

    public static final Pattern BASE64_TOKEN = Pattern.compile("\\A[A-Za-z0-9_-]+\\z");

    /**
     * The pattern allows only URL-safe letters with no '=' padding, so a 16-byte value takes 22
     * characters and a 32-byte value 43. A length the decoder cannot accept makes it throw rather
     * than return null, and parseQr catches that.
     */
    public static byte[] decodeFixedBase64(String text, int expectedBytes) {
        if (!BASE64_TOKEN.matcher(text).matches()) {
            return null;
        }
        byte[] raw = Base64.getUrlDecoder().decode(text);
        return raw.length == expectedBytes ? raw : null;
    }

    // ---- QR parsing -------------------------------------------------------

    public static final class Qr {
        public String origin = "";
        public String relay = "";
        public byte[] session;
        public byte[] pagePubkey;
        public byte[] transcriptHash;
        public long expires;
    }

    // Parses a "fenravik-dex-link:1?" code. An unknown, repeated or malformed field, or a
    // missing one, rejects the whole code.
    public static Qr parseQr(String text) {
        // The 600-character cap also keeps the decoded origin and relay far below the 65535 bytes
        // that buildTranscript's two-byte length prefixes can hold.
        if (text == null || text.length() > 600 || !text.startsWith("fenravik-dex-link:1?")) {
            return null;
        }
        Qr qr = new Qr();
        Set<String> seen = new HashSet<>();
        try {
            String query = text.substring("fenravik-dex-link:1?".length());
            // A pair with no '=' or an empty key, as from "a&&b", gives eq of -1 or 0 and rejects
            // the code. Empty strings after a trailing '&' are dropped by split.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    return null;
                }
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                // The key is marked seen before its value is checked, so a field whose value
                // decodes to null cannot be supplied again and is caught by the final completeness
                // check.
                if (!seen.add(key)) {
                    return null; // repeated field
                }
                switch (key) {
                    case "o" -> qr.origin = URLDecoder.decode(value, "UTF-8");
                    case "r" -> qr.relay = URLDecoder.decode(value, "UTF-8");
                    case "s" -> qr.session = decodeFixedBase64(value, 16);
                    case "k" -> qr.pagePubkey = decodeFixedBase64(value, 32);
                    case "p" -> qr.transcriptHash = decodeFixedBase64(value, 32);
                    case "e" -> {
                        // One to twelve digits keeps the value within a long. The value "0" passes
                        // here but fails the expires == 0 check below.
                        if (!value.matches("\\A[0-9]{1,12}\\z")) {
                            return null;
                        }
                        qr.expires = Long.parseLong(value);
                    }
                    default -> {
                        return null; // unknown field
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (qr.session == null || qr.pagePubkey == null || qr.transcriptHash == null
                || qr.expires == 0 || qr.origin.isEmpty() || qr.relay.isEmpty()) {
            return null;
        }
        return qr;
    }

    // ---- code checks ---------------------------------------------------------

    /** Returns an error message to show on the phone, or null when the code looks sane. */
    public static String checkCode(Qr qr, long epochSeconds, String[] trustedOrigins, boolean allowLocal,
            List<String> allowedRelayUrls) {
        boolean originTrusted = false;
        // Origins are compared as exact strings, with no case folding and no slash trimming.
        for (String trusted : trustedOrigins) {
            if (trusted.equals(qr.origin)) {
                originTrusted = true;
            }
        }
        // a local page is accepted only when allowed
        if (!originTrusted && !(allowLocal && LOCAL_URL.matcher(qr.origin).matches())) {
            return "This code is not from the Example DEX page (" + qr.origin
                    + "). Only scan the code shown at exchange.example/dex.";
        }
        boolean relayKnown = false;
        for (String relayUrl : allowedRelayUrls) {
            if (stripTrailingSlashes(relayUrl).equals(qr.relay)) {
                relayKnown = true;
            }
        }
        if (!relayKnown) {
            return "This code names a relay this app does not use (" + qr.relay + ").";
        }
        // Allows 60 seconds past expiry. With expires = 1000, a clock reading of 1060 passes and
        // 1061 fails.
        if (epochSeconds > qr.expires + 60) {
            return "This code has expired. Show a new one on the page and scan that.";
        }
        // An expiry more than 900 seconds ahead points to a wrong clock. With now = 1000, expires
        // = 1900 passes and 1901 fails.
        if (qr.expires > epochSeconds + 15 * 60) {
            return "This code's time is not right. Check the phone's clock, then show a new code on the page.";
        }
        return null;
    }

    public static final Pattern LOCAL_URL = Pattern.compile("\\Ahttp://(localhost|127\\.0\\.0\\.1)(:[0-9]{1,5})?\\z");

    public static String stripTrailingSlashes(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    // ---- transcript + keys ------------------------------------------------

    public static byte[] buildTranscript(byte[] qrSession, byte[] pagePubkey, byte[] phonePubkey,
            String origin, String relay, long expires) {
        // Each variable-length string is preceded by its byte length as two big-endian bytes. A
        // 21-byte origin is therefore written as 0x00 0x15 and its bytes. The session, the two
        // 32-byte keys and the tag have fixed lengths and are not prefixed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] originBytes = origin.getBytes(StandardCharsets.UTF_8);
        byte[] relayBytes = relay.getBytes(StandardCharsets.UTF_8);
        // Using TAG.length() as a byte count holds because the tag is ASCII, so its character
        // count equals its UTF-8 length.
        out.write(TAG.getBytes(StandardCharsets.UTF_8), 0, TAG.length());
        out.write(qrSession, 0, qrSession.length);
        out.write(pagePubkey, 0, 32);
        out.write(phonePubkey, 0, 32);
        out.write(originBytes.length >> 8);
        out.write(originBytes.length & 0xff);
        out.write(originBytes, 0, originBytes.length);
        out.write(relayBytes.length >> 8);
        out.write(relayBytes.length & 0xff);
        out.write(relayBytes, 0, relayBytes.length);
        byte[] stamp = longToBytes(expires);
        out.write(stamp, 0, stamp.length);
        return out.toByteArray();
    }

    /**
     * Big-endian: the last array slot receives the lowest byte. For example, 258 becomes 00 00 00
     * 00 00 00 01 02.
     */
    public static byte[] longToBytes(long value) {
        byte[] out = new byte[Long.BYTES];
        for (int i = Long.BYTES - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>>= 8;
        }
        return out;
    }

    /** Two direction-tagged hashes over the tag, the QR session and the transcript hash. */
    public static byte[][] deriveTranscripts(byte[] transcriptHash, byte[] qrSession) {
        byte[][] out = new byte[2][];
        // The hashes differ only in the direction byte, 0x01 or 0x02. Session stores the first as
        // the page's and the second as the phone's.
        out[0] = sha256(TAG.getBytes(StandardCharsets.UTF_8), new byte[] {0x01}, qrSession, transcriptHash);
        out[1] = sha256(TAG.getBytes(StandardCharsets.UTF_8), new byte[] {0x02}, qrSession, transcriptHash);
        return out;
    }

    public static final class Keys {
        public byte[] pageToPhone; // page -> phone messages
        public byte[] phoneToPage;
        public String sas;
    }

    /**
     * The shared secret is the HKDF input key, the QR's transcript hash is the salt and the full
     * transcript is the info. Any difference in origin, relay, expiry or either public key
     * therefore gives different keys and a different code.
     */
    public static Keys deriveKeys(byte[] sharedSecret, byte[] salt, byte[] transcript) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(sharedSecret, salt, transcript));
        byte[] okm = new byte[32 + 32 + 4]; // two 32-byte keys, then the 6-digit code
        hkdf.generateBytes(okm, 0, okm.length);
        Keys keys = new Keys();
        keys.pageToPhone = Arrays.copyOfRange(okm, 0, 32);
        keys.phoneToPage = Arrays.copyOfRange(okm, 32, 64);
        // The last four output bytes are read as an unsigned big-endian number, then reduced to
        // six zero-padded digits. Bytes 00 01 E2 40 give 123456 and "123456". Bytes FF FF FF FF
        // give 4294967295, which becomes "967295".
        long value = ((long) (okm[64] & 0xff) << 24) | ((long) (okm[65] & 0xff) << 16)
                | ((long) (okm[66] & 0xff) << 8) | (okm[67] & 0xff);
        keys.sas = String.format(Locale.ROOT, "%06d", value % 1_000_000);
        // Only the local output buffer is cleared. The two copied keys stay in the returned Keys.
        Arrays.fill(okm, (byte) 0);
        return keys;
    }

    // ---- binary payloads (v1) -------------------------------------------

    static final int MESSAGE_TYPE_KEY_PAIR = 1;
    static final int MESSAGE_TYPE_PAGE_TO_PHONE = 2;
    static final int MESSAGE_TYPE_PHONE_TO_PAGE = 3;
    private static final int HEADER_FIXED_SIZE = 10;
    private static final int HEADER_EPHEMERAL_SIZE = 10 + 32;
    private static final byte VERSION = 0x01;
    private static final int MIN_ENCRYPTED_SIZE = 48; // smallest valid frame

    public static byte[] publicKeyOf(byte[] privateKey) {
        // An X25519 public key is also 32 bytes, so the scalar size is reused for it.
        byte[] publicKey = new byte[X25519.SCALAR_SIZE];
        X25519.generatePublicKey(privateKey, 0, publicKey, 0);
        return publicKey;
    }

    /** Returns null when the agreement is degenerate (low-order public key). */
    public static byte[] sharedSecret(byte[] privateKey, byte[] publicKey) {
        byte[] out = new byte[X25519.SCALAR_SIZE];
        return X25519.calculateAgreement(privateKey, 0, publicKey, 0, out, 0) ? out : null;
    }

    public static byte[] buildHeader(int type, long sequence, byte[] pubkey) {
        // Layout: byte 0 is the version, byte 1 the type, bytes 2 to 9 the big-endian sequence
        // and, when pubkey is given, bytes 10 to 41 the key.
        byte[] out = new byte[pubkey != null ? HEADER_EPHEMERAL_SIZE : HEADER_FIXED_SIZE];
        out[0] = VERSION;
        out[1] = (byte) type;
        System.arraycopy(longToBytes(sequence), 0, out, 2, 8);
        if (pubkey != null) {
            System.arraycopy(pubkey, 0, out, HEADER_FIXED_SIZE, 32);
        }
        return out;
    }

    public static byte[] buildNonce(int messageType, long sequence) {
        // The 12-byte nonce is three zero bytes, the type byte, then the 8-byte sequence. A (type,
        // sequence) pair therefore gives one nonce per key. The hello (type 1, sequence 0) and
        // phone messages (type 3, sequence 1 and up) never share a nonce under the phone-to-page
        // key.
        byte[] nonce = new byte[12];
        nonce[3] = (byte) messageType;
        System.arraycopy(longToBytes(sequence), 0, nonce, 4, 8);
        return nonce;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e); // SHA-256 is guaranteed
        }
    }

    /** Build a wire message. For KEY_PAIR pass the sender's ephemeral public key. */
    public static byte[] encryptFrame(byte[] key, int messageType, long sequence, byte[] aad, byte[] plaintext,
            byte[] ephemeralPubkey) {
        // The ephemeral key is written into the header only for KEY_PAIR frames. For other types
        // that argument is ignored.
        byte[] header = buildHeader(messageType, sequence, messageType == MESSAGE_TYPE_KEY_PAIR ? ephemeralPubkey : null);
        byte[] body = plaintext;
        // A frame is header + body + 16 tag bytes. With a 10-byte header and a 5-byte body that is
        // 31, so the body is widened to 22 bytes: the 5 original bytes followed by 17 spaces. A
        // 42-byte KEY_PAIR header already reaches 58 with an empty body, so it is never padded.
        if (header.length + body.length + 16 < MIN_ENCRYPTED_SIZE) {
            // pad short bodies with spaces so the frame reaches the minimum size
            byte[] padded = new byte[MIN_ENCRYPTED_SIZE - 16 - header.length];
            Arrays.fill(padded, (byte) 32);
            System.arraycopy(body, 0, padded, 0, body.length);
            body = padded;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, buildNonce(messageType, sequence)));
            // Placing the header in the AAD authenticates the version, type, sequence and any
            // public key. The caller's extra AAD, which is the QR session in Session, binds the
            // frame to one pairing.
            cipher.updateAAD(concat(header, aad));
            return concat(header, cipher.doFinal(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Letter {
        public int type;
        public long sequence;
        public byte[] pubkey; // KEY_PAIR only
        public byte[] header;
        public byte[] ciphertext;
    }

    /** Structural parse only; decrypt with {@link #decryptLetter}. Returns null for malformed frames. */
    public static Letter parseLetter(byte[] frame) {
        // Frames under 48 bytes are refused, which also guarantees the 42-byte KEY_PAIR header
        // fits. The type byte must be 1, 2 or 3.
        if (frame == null || frame.length < MIN_ENCRYPTED_SIZE || frame[0] != VERSION
                || frame[1] < MESSAGE_TYPE_KEY_PAIR || frame[1] > MESSAGE_TYPE_PHONE_TO_PAGE) {
            return null;
        }
        Letter letter = new Letter();
        letter.type = frame[1];
        long sequence = 0;
        for (int i = 2; i < 10; i++) {
            sequence = (sequence << 8) | (frame[i] & 0xffL);
        }
        // A sequence with its top bit set would read as negative, so it is refused.
        if (sequence < 0) {
            return null; // high bit set
        }
        letter.sequence = sequence;
        int headerSize;
        if (letter.type == MESSAGE_TYPE_KEY_PAIR) {
            // Only sequence 0 is valid for KEY_PAIR, and only 1 and up for the other types,
            // matching buildHello and encryptMessage.
            if (sequence != 0) {
                return null;
            }
            headerSize = HEADER_EPHEMERAL_SIZE;
            letter.pubkey = Arrays.copyOfRange(frame, HEADER_FIXED_SIZE, headerSize);
        } else {
            if (sequence < 1) {
                return null;
            }
            headerSize = HEADER_FIXED_SIZE;
        }
        letter.header = Arrays.copyOfRange(frame, 0, headerSize);
        letter.ciphertext = Arrays.copyOfRange(frame, headerSize, frame.length);
        return letter;
    }

    public static byte[] decryptLetter(byte[] key, Letter letter, byte[] aad) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is rebuilt from the parsed type and sequence. A frame whose header was
            // altered then fails the tag check through both the nonce and the AAD.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, buildNonce(letter.type, letter.sequence)));
            cipher.updateAAD(concat(letter.header, aad));
            return cipher.doFinal(letter.ciphertext);
        } catch (Exception e) {
            return null; // bad tag or key
        }
    }

    // ---- sessions ----------------------------------------------------------

    /** Anti-replay window over incoming counters: 64 counters behind the highest seen. */
    public static final class Window {
        public long highest;

        /** Records the counter and returns true when it is fresh; replays and stale counters fail. */
        public boolean accept(long sequence) {
            // highest starts at 0 and the window keeps the 64 counters ending at highest. With
            // highest = 100, counters 36 and below fail, and 37 to 100 pass once each.
            if (sequence <= highest - 64 || seen.contains(sequence)) {
                return false;
            }
            seen.add(sequence);
            if (sequence > highest) {
                highest = sequence;
                // Pruning keeps seen to the counters still inside the window, so it never holds
                // more than 64 entries.
                seen.removeIf(n -> n <= highest - 64);
            }
            return true;
        }

        public final Set<Long> seen = new HashSet<>();
    }

    /** One pairing attempt's crypto state, phone side. */
    public static final class Session {
        public final Qr qr;
        public final byte[] phonePubkey;
        public final Keys keys;
        public final byte[] pageKeyTranscript;
        public final byte[] phoneKeyTranscript;
        public final String shortId;
        public final Window window = new Window();
        public long lastSequence;

        public Session(Qr qr, byte[] phonePrivateKey) {
            this.qr = qr;
            this.phonePubkey = publicKeyOf(phonePrivateKey);
            // A null result means a degenerate page key. Construction then fails, and no keys
            // exist for that code.
            byte[] secret = sharedSecret(phonePrivateKey, qr.pagePubkey);
            if (secret == null) {
                throw new IllegalArgumentException("bad page key");
            }
            byte[] transcript = buildTranscript(qr.session, qr.pagePubkey, phonePubkey, qr.origin, qr.relay,
                    qr.expires);
            keys = deriveKeys(secret, qr.transcriptHash, transcript);
            Arrays.fill(secret, (byte) 0);
            byte[][] confirmTranscripts = deriveTranscripts(qr.transcriptHash, qr.session);
            pageKeyTranscript = confirmTranscripts[0];
            phoneKeyTranscript = confirmTranscripts[1];
            // The first eight characters of DexFiles.toHex applied to the session bytes form the
            // short label.
            shortId = DexFiles.toHex(qr.session).substring(0, 8);
        }

        public static Session create(Qr qr, SecureRandom random) {
            byte[] privateKey = new byte[X25519.SCALAR_SIZE];
            // The constructor copies out only the public key and derived keys, so the private key
            // can be cleared once it returns or throws.
            X25519.generatePrivateKey(random, privateKey);
            try {
                return new Session(qr, privateKey);
            } finally {
                Arrays.fill(privateKey, (byte) 0);
            }
        }

        public byte[] buildHello(long now) throws JSONException {
            JSONObject hello = new JSONObject()
                    .put("t", "hello")
                    .put("app", "fenravik-wallet")
                    .put("bridge", 2)
                    .put("ts", now);
            // The hello is the only KEY_PAIR frame from the phone. Its header carries the phone's
            // public key so the page can compute the same secret, and it is sealed with the
            // phone-to-page key at sequence 0.
            return encryptFrame(keys.phoneToPage, MESSAGE_TYPE_KEY_PAIR, 0, qr.session,
                    hello.toString().getBytes(StandardCharsets.UTF_8), phonePubkey);
        }

        /** @return the decrypted JSON, or null when the letter fails auth or a replayed counter. */
        public synchronized JSONObject decryptMessage(byte[] frame) {
            // Only page-to-phone frames are accepted here. A KEY_PAIR or phone-to-page frame
            // returns null.
            Letter letter = parseLetter(frame);
            if (letter == null || letter.type != MESSAGE_TYPE_PAGE_TO_PHONE) {
                return null;
            }
            byte[] plain = decryptLetter(keys.pageToPhone, letter, qr.session);
            // Authentication comes before the window check, so a forged frame cannot advance
            // highest or fill seen. The method is synchronized because window is shared state.
            if (plain == null || !window.accept(letter.sequence)) {
                return null;
            }
            try {
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }

        public synchronized byte[] encryptMessage(JSONObject message) {
            // lastSequence starts at 0, so the first message uses 1, the lowest counter
            // parseLetter accepts for this type. Being synchronized, two callers never reuse a
            // counter.
            long sequence = ++lastSequence;
            return encryptFrame(keys.phoneToPage, MESSAGE_TYPE_PHONE_TO_PAGE, sequence, qr.session,
                    message.toString().getBytes(StandardCharsets.UTF_8), null);
        }
    }
}
