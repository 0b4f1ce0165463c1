/*
 * Wraps two Bouncy Castle primitives, an Argon2id hash and an Ed25519 signature check, so that bad
 * input or any thrown error gives null or false instead of an exception. Callers must test the
 * result; DexRisk.validate uses verifySignature to check signed control documents.
 */
package org.fenravik.app.dex;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class DexNative {
    public static byte[] argon2Hash(
            byte[] password,
            byte[] salt,
            int timeCost,
            int memoryCostMiB) {
        // Accepted input: the salt is exactly 16 bytes, timeCost is 1 to 16 passes, and memory is
        // 8 to 1024 MiB. For example, 64 MiB becomes 65536 KiB in the builder below.
        if (password == null || salt == null
                || salt.length != 16
                || timeCost < 1
                || timeCost > 16
                || memoryCostMiB < 8
                || memoryCostMiB > 1024) {
            return null;
        }
        try {
            Argon2BytesGenerator generator =
                    new Argon2BytesGenerator();
            generator.init(new Argon2Parameters
                    .Builder(Argon2Parameters.ARGON2_id)
                    .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                    .withIterations(timeCost)
                    .withMemoryAsKB(memoryCostMiB * 1024)
                    .withParallelism(1)
                    .withSalt(salt)
                    .build());
            // The output is always 32 bytes, whatever the input lengths.
            byte[] output = new byte[32];
            generator.generateBytes(password, output);
            return output;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean verifySignature(
            byte[] signature,
            byte[] message,
            byte[] publicKey) {
        // The lengths are checked before the library call, so a short array returns false instead
        // of being read past its end.
        if (signature == null || message == null
                || publicKey == null
                || signature.length != 64
                || publicKey.length != 32) {
            return false;
        }
        try {
            return Ed25519.verify(
                    signature, 0,
                    publicKey, 0,
                    message, 0, message.length);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
