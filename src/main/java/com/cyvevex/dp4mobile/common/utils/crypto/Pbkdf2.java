package com.cyvevex.dp4mobile.common.utils.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 key derivation built on an HMAC.
 */
public class Pbkdf2 {

    private static final org.bouncycastle.crypto.macs.HMac engine = new org.bouncycastle.crypto.macs.HMac(new SHA256Digest());
    private static final int blockSize = engine.getMacSize();

    /**
     * Holds the latest HMAC output; every computeBlock overwrites it, and it is shared by all
     * calls through the static fields, which is why deriveKey runs one call at a time.
     */
    private static final byte[] blockBuffer = new byte[blockSize]; // Buffer used to remember intermediary HMAC calculations
    
    
    /**
     * Calculates a key with this KDF
     *
     * @param passPhrase Passphrase bytes
     * @param salt Byte array containing the salt
     * @param iterationCount The number of desired iterations to perform
     * @param keySizeInBytes The desired key size (in bytes)
     * @return The derived key
     */
    public static synchronized byte[] deriveKey(byte[] passPhrase, byte[] salt, int iterationCount, int keySizeInBytes) {
        
        checkArguments(passPhrase, iterationCount);

        // Rounds up, e.g. with a blockSize of 32, 40 bytes need (40 + 31) / 32 = 2 blocks and 0
        // bytes need none.
        int hashBlockCount = (keySizeInBytes + blockSize - 1) / blockSize;
        
        byte[] counter = new byte[4];
        byte[] result = new byte[blockSize * hashBlockCount];
        
        // Block indices start at 1 and are written big-endian after the salt as HMAC input.
        for (int i = 1; i <= hashBlockCount; i++) {
            writeCounter(i, counter);
            computeBlock(passPhrase, salt, iterationCount, counter, result, (i - 1) * blockSize);
        }
        
        // Extra bytes of the last block are dropped, e.g. 24 of 64 for a 40-byte key.
        byte[] lastResult = new byte[keySizeInBytes];
        System.arraycopy(result, 0, lastResult, 0, keySizeInBytes);

        return lastResult;
    }

    /**
     * Check that we have all of the details we need to run.
     *
     * @param passPhrase the string to use as the passPhrase.
     * @param iterationCount number of iterations to perform.
     */
    private static void checkArguments(byte[] passPhrase, int iterationCount) {
        if (passPhrase == null) {
            throw new IllegalArgumentException("The password to derive must not be null");
        }
        // salt and keySizeInBytes are not checked here; a null salt is accepted by computeBlock.
        if (iterationCount <= 0) {
            throw new IllegalArgumentException("The iteration counter must be higher than 0");
        }
    }

    /**
     * Write the block counter into the array passed in, starting at offset 0.
     *
     * @param index the block index.
     * @param bytes a byte array to write into
     */
    private static void writeCounter(int index, byte[] bytes) {
        bytes[0] = (byte) (index >>> 24);
        bytes[1] = (byte) (index >>> 16);
        bytes[2] = (byte) (index >>> 8);
        bytes[3] = (byte) index;
    }

    /**
     * Compute a HMAC "block" of the derived key.
     *
     * @param counter the block counter.
     * @param dest the destination array the computed block will appear in.
     * @param destOff the offset in the output array to start writing from.
     */
    private static void computeBlock(byte[] passPhrase, byte[] salt, int iterationCount, byte[] counter, byte[] dest, int destOff) {
        KeyParameter param = new KeyParameter(passPhrase);
        engine.init(param);

        // A null salt contributes no input here.
        if (salt != null) {
            engine.update(salt, 0, salt.length);
        }

        engine.update(counter, 0, counter.length);
        engine.doFinal(blockBuffer, 0);

        System.arraycopy(blockBuffer, 0, dest, destOff, blockBuffer.length);

        // Round 1 is computed above; each later round feeds the previous output back in and XORs
        // the new output into dest, so iterationCount 1 keeps only the first output.
        for (int i = 1; i < iterationCount; i++) {
            engine.init(param);
            engine.update(blockBuffer, 0, blockBuffer.length);
            engine.doFinal(blockBuffer, 0);

            for (int j = 0; j != blockBuffer.length; j++) {
                dest[destOff + j] ^= blockBuffer[j];
            }
        }
    }
}
