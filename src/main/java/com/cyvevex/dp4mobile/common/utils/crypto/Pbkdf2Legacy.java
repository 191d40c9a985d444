package com.cyvevex.dp4mobile.common.utils.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Legacy key derivation built on an HMAC with 32-byte blocks.
 **/
public class Pbkdf2Legacy {

    /**
     * Calculates a key with the legacy derivation.
     *
     * @param passPhrase Passphrase bytes
     * @param salt Byte array containing the salt
     * @param iterationCount The number of desired iterations to perform
     * @param keySizeInBytes The desired key size (in bytes)
     * @return The derived key
     */
    public static byte[] deriveKey(byte[] passPhrase, byte[] salt, int iterationCount, int keySizeInBytes) {

        // The block size is 32 bytes
        int blockSize = 32;
        // blockCount is the number of times that we need to repeat
        // our calculations to generate the key.
        int blockCount = Math.max(keySizeInBytes, blockSize);
        int lastBlockByteNeeded = keySizeInBytes - (blockCount - 1) * blockSize;
        // For keySizeInBytes 20, blockCount is 32, so 32 blocks of 32 bytes (1024) are computed
        // and the copy below keeps the first 20.
        byte[] result = new byte[blockCount * blockSize];
        int offset = 0;
        for (int i = 1; i <= blockCount; i++)
        {
            fillBlock(passPhrase, result, offset, salt, iterationCount, i);
            offset += blockSize;
        }
        byte[] lastResult;
        if (lastBlockByteNeeded < blockSize)
        {
            lastResult = new byte[keySizeInBytes];
            System.arraycopy(result, 0, lastResult, 0, keySizeInBytes);
        }
        else
        {
            lastResult = result;
        }
        return lastResult;

    }

    private static void fillBlock(byte[] passPhrase, byte[] result, int offset, byte[] salt, int iterationCount, int blockIndex) {
        int blockSize = 32;

        byte[] tempResult = new byte[blockSize];
        // block contains the salt and blockIndex for use with the pass phrase in the encryptBlock function
        byte[] block = new byte[salt.length + 4];
        System.arraycopy(salt, 0, block, 0, salt.length);
        // The 1-based block index follows the salt, big-endian, e.g. index 2 gives bytes 00 00 00
        // 02.
        writeInt(block, salt.length, blockIndex);

        // We then iterate and xor the result with the updated result of encryptBlock
        for (int i = 0; i < iterationCount; i++)
        {
            // Each round keys the HMAC with the previous output, starting from salt plus index,
            // and every output is XORed into the block.
            block = encryptBlock(passPhrase, block);
            // xorInto reads 32 bytes of block, so the HMAC output must be at least 32 bytes long.
            xorInto(tempResult, block);
        }
        System.arraycopy(tempResult, 0, result, offset, blockSize);
    }

    private static void xorInto(byte[] orig, byte[] mod) {
        for (int i = 0; i < orig.length; i++)
        {
            orig[i] = (byte) (orig[i] ^ mod[i]);
        }
    }

    private static void writeInt(byte[] data, int offset, int val) {
        data[offset + 0] = (byte) (val / 0x1000000);
        data[offset + 1] = (byte) (val / 0x10000);
        data[offset + 2] = (byte) (val / 0x100);
        data[offset + 3] = (byte) (val);
    }

    /**
     * A new digest and HMAC are built per call, so no state carries over between rounds.
     */
    private static byte[] encryptBlock(byte[] passPhrase, byte[] block) {
        SHA256Digest digest = new SHA256Digest();
        byte[] result = new byte[digest.getDigestSize()];
        org.bouncycastle.crypto.macs.HMac hMac = new org.bouncycastle.crypto.macs.HMac(digest);
        // The block is the MAC key and the pass phrase is the MAC input
        hMac.init(new KeyParameter(block));
        hMac.update(passPhrase, 0, passPhrase.length);
        hMac.doFinal(result, 0);
        return result;
    }

}
