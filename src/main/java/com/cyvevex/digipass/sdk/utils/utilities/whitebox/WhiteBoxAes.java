package com.cyvevex.digipass.sdk.utils.utilities.whitebox;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.ByteTableCache;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.WhiteBoxOps;
import com.cyvevex.digipass.sdk.utils.utilities.whitebox.matrix.BitMatrix;

/**
 * Table-driven AES-128 on one block or in CTR mode. The public methods report every failure as a
 * negative code in CryptoResult, with 0 meaning success. A failure never escapes as an exception.
 */
public class WhiteBoxAes {
    private static final byte CTR = 3;
    private static final byte AES = 4;

    /**
     * A null array gives -4205 and an empty one gives -4206, so callers can tell the two cases
     * apart.
     */
    private static void checkNotEmpty(byte[] input) throws ErrorCodeException {
        if (input == null) {
            throw new ErrorCodeException(-4205);
        }
        if (input.length == 0) {
            throw new ErrorCodeException(-4206);
        }
    }

    /**
     * Each table's size is the product of its dimensions, measured only along the first element at
     * every level. Any exception raised while measuring becomes the same -4231.
     */
    private static void checkTables(byte[][][][] cache, byte[][][][] table, byte[][][][][] p1, byte[][][][][] p2, byte[][][][][][] p3, byte[][][][][] p4, byte[][][][][][] p5, byte[][][][] p6, byte[][][][][] p7, byte[][][][] p8) throws ErrorCodeException {
        try {
            int cacheTotal = cache.length * cache[0].length * cache[0][0].length * cache[0][0][0].length;
            if (cache == null || cacheTotal != 512) {
                throw new ErrorCodeException(-4231);
            }
            int tableTotal = table.length * table[0].length * table[0][0].length * table[0][0][0].length;
            if (table == null || tableTotal != 65536) {
                throw new ErrorCodeException(-4231);
            }
            int p1Total = p1.length * p1[0].length * p1[0][0].length * p1[0][0][0].length * p1[0][0][0][0].length;
            if (p1 == null || p1Total != 61440) {
                throw new ErrorCodeException(-4231);
            }
            int p2Total = p2.length * p2[0].length * p2[0][0].length * p2[0][0][0].length * p2[0][0][0][0].length;
            if (p2 == null || p2Total != 147456) {
                throw new ErrorCodeException(-4231);
            }
            int p3Total = p3.length * p3[0].length * p3[0][0].length * p3[0][0][0].length * p3[0][0][0][0].length * p3[0][0][0][0][0].length;
            if (p3 == null || p3Total != 110592) {
                throw new ErrorCodeException(-4231);
            }
            int p4Total = p4.length * p4[0].length * p4[0][0].length * p4[0][0][0].length * p4[0][0][0][0].length;
            if (p4 == null || p4Total != 147456) {
                throw new ErrorCodeException(-4231);
            }
            int p5Total = p5.length * p5[0].length * p5[0][0].length * p5[0][0][0].length * p5[0][0][0][0].length * p5[0][0][0][0][0].length;
            if (p5 == null || p5Total != 110592) {
                throw new ErrorCodeException(-4231);
            }
            int p6Total = p6.length * p6[0].length * p6[0][0].length * p6[0][0][0].length;
            if (p6 == null || p6Total != 65536) {
                throw new ErrorCodeException(-4231);
            }
            int p7Total = p7.length * p7[0].length * p7[0][0].length * p7[0][0][0].length * p7[0][0][0][0].length;
            if (p7 == null || p7Total != 61440) {
                throw new ErrorCodeException(-4231);
            }
            int p8Total = p8.length * p8[0].length * p8[0][0].length * p8[0][0][0].length;
            if (p8 == null || p8Total != 512) {
                throw new ErrorCodeException(-4231);
            }
        } catch (Exception e) {
            // A null array or an empty level throws while its total is being computed. It ends up
            // here with the same -4231 as a wrong size.
            throw new ErrorCodeException(-4231);
        }
    }

    /**
     * Encrypts one 16-byte block. The block comes in column-major order and is transposed before
     * the input matrix is applied. The output is transposed back the same way.
     */
    private static byte[] cipherBlock(BitMatrix inputMatrix, BitMatrix outputMatrix,
                                      byte[][][][] tableCache, byte[][][][] table,
                                      byte[][][][][] p1, byte[][][][][] p2,
                                      byte[][][][][][] p3, byte[][][][][] p4,
                                      byte[][][][][][] p5, byte[][][][] p6,
                                      byte[][][][][] p7, byte[][][][] p8,
                                      byte[] block) {
        byte[] output = new byte[block.length];
        byte[][] state = AesTables.newState();
        byte[][][] temp1 = AesTables.newRoundBuffer();
        byte[][][] temp2 = AesTables.newOuterBuffer();

        // Transpose the block into row-major order
        byte[] bitVector = new byte[16];
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                // For example, block[1] (row 1, column 0) lands in bitVector[4].
                bitVector[(xx << 2) + yy] = block[4 * yy + xx];
            }
        }
        // The matrix acts on the transposed bytes. The per-byte encodings below must come after
        // it, not before.
        bitVector = inputMatrix.transformBytes(bitVector);

        // Apply the input encodings while loading the state
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                state[xx][yy] = WhiteBoxOps.applyNibbleEncoding(bitVector[(xx << 2) + yy], tableCache[xx][yy]);
            }
        }

        // Apply the first outer tables to the state
        WhiteBoxOps.expandOuterRound(temp2, state, table);
        WhiteBoxOps.reduceOuterRound(state, temp2, p1);

        // AES-128 has 10 rounds, 9 main + first and last
        for (int r = 0; r < 9; r++) {
            // Each round permutes first, then runs two expand/reduce passes with the tables at
            // index r. p2 to p5 therefore need at least 9 entries in their outer dimension.
            WhiteBoxOps.permuteState(state);
            WhiteBoxOps.expandRound(temp1, state, p2[r]);
            WhiteBoxOps.reduceRound(state, temp1, p3[r]);
            WhiteBoxOps.expandRound(temp1, state, p4[r]);
            WhiteBoxOps.reduceRound(state, temp1, p5[r]);
        }

        // The last round uses the outer tables, which have no round index.
        WhiteBoxOps.permuteState(state);
        WhiteBoxOps.expandOuterRound(temp2, state, p6);
        WhiteBoxOps.reduceOuterRound(state, temp2, p7);

        bitVector = new byte[16];

        // Load the final state into the output bit vector
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                bitVector[(xx << 2) + yy] = WhiteBoxOps.applyNibbleEncoding(state[xx][yy], p8[xx][yy]);
            }
        }

        // This mirrors the input side: the encodings are removed first, then the matrix is
        // applied, then the bytes are transposed back.
        bitVector = outputMatrix.transformBytes(bitVector);

        // Convert the bit vector to a block
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                output[4 * yy + xx] = bitVector[(xx << 2) + yy];
            }
        }

        return output;
    }

    /**
     * Only exactly 16 bytes are accepted. Any other non-empty length returns -4206, the same code
     * as an empty block. Note that outputMatrix comes before p8 here, unlike in cipherBlock.
     */
    public static CryptoResult encryptBlock(BitMatrix inputMatrix, byte[][][][] tableCache, byte[][][][] table, byte[][][][][] p1, byte[][][][][] p2, byte[][][][][][] p3, byte[][][][][] p4, byte[][][][][][] p5, byte[][][][] p6, byte[][][][][] p7, BitMatrix outputMatrix, byte[][][][] p8, byte[] block) {
        try {
            checkNotEmpty(block);

            if (block.length != 16) {
                return new CryptoResult(-4206);
            }

            checkTables(tableCache, table, p1, p2, p3, p4, p5, p6, p7, p8);

            byte[] result = cipherBlock(inputMatrix, outputMatrix, tableCache, table, p1, p2, p3, p4, p5, p6, p7, p8, block);
            return new CryptoResult(0, result);
        } catch (ErrorCodeException e) {
            return new CryptoResult(e.getErrorCode());
        } catch (Exception e) {
            return new CryptoResult(-4299);
        }
    }

    /**
     * The same call encrypts and decrypts, because the keystream is XORed onto the input. The mode
     * must be CTR (3) and the engine AES (4). The counter must be exactly 16 bytes.
     */
    public static CryptoResult ctrCrypt(byte mode, byte engine, BitMatrix inputMatrix, byte[][][][] tableCache, byte[][][][] table, byte[][][][][] p1, byte[][][][][] p2, byte[][][][][][] p3, byte[][][][][] p4, byte[][][][][][] p5, byte[][][][] p6, byte[][][][][] p7, BitMatrix outputMatrix, byte[][][][] p8, byte[] counter, byte[] input) {
        try {
            if (mode != CTR) {
                throw new ErrorCodeException(-4201);
            }

            if (engine != AES) {
                throw new ErrorCodeException(-4202);
            }

            checkNotEmpty(input);

            if (counter == null) {
                throw new ErrorCodeException(-4232);
            }

            if (counter.length != 16) {
                throw new ErrorCodeException(-4207);
            }

            checkTables(tableCache, table, p1, p2, p3, p4, p5, p6, p7, p8);

            // Working on a copy leaves the caller's counter unchanged after the call.
            byte[] ctr = new byte[counter.length];
            System.arraycopy(counter, 0, ctr, 0, ctr.length);

            byte[] block = new byte[counter.length];

            // This rounds up. For example, 33 bytes need 3 blocks.
            int numBlocks = input.length / 16 + (input.length % 16 == 0 ? 0 : 1);
            byte[] finalOutput = new byte[input.length];

            int currentPos = 0;
            for (int i = 0; i < numBlocks; i++) {
                byte[] keystream = cipherBlock(inputMatrix, outputMatrix, tableCache, table, p1, p2, p3, p4, p5, p6, p7, p8, ctr);
                System.arraycopy(keystream, 0, block, 0, keystream.length);

                // On the last partial block only the remaining input bytes are XORed, and the rest
                // of the keystream is dropped. For example, 33 bytes use 1 byte of the third
                // block.
                for (int j = 0; j < 16 && currentPos < input.length; j++, currentPos++) {
                    finalOutput[currentPos] = (byte) (block[j] ^ input[currentPos]);
                }

                // Increment the big-endian counter
                int carry = 1;
                // This adds 1 to all 16 bytes as one big-endian number. For example, ...00 FF
                // becomes ...01 00, and all FF wraps to all zero. Once the carry is 0, the
                // remaining bytes are rewritten unchanged.
                for (int j = ctr.length - 1; j >= 0; j--) {
                    int sum = (ctr[j] & 0xFF) + carry;
                    carry = sum > 0xFF ? 1 : 0;
                    ctr[j] = (byte) sum;
                }
            }

            return new CryptoResult(0, finalOutput);
        } catch (ErrorCodeException e) {
            return new CryptoResult(e.getErrorCode());
        } catch (Exception e) {
            return new CryptoResult(-4299);
        }
    }

    public static CryptoResult encryptWithTables(byte[] counter, byte[] input) {
        try {
            // The instance is not kept. Only its construction runs before the static getters are
            // read.
            new ByteTableCache();

            BitMatrix m1;
            byte[][][][] m1Inv;
            byte[][][][] m2;
            byte[][][][][] m2Inv;

            byte[][][][][] m3;
            byte[][][][][][] m3Inv;
            byte[][][][][] m4;
            byte[][][][][][] m4Inv;

            byte[][][][] m5;
            byte[][][][][] m5Inv;
            BitMatrix m6;
            byte[][][][] m6Inv;

            // All twelve values are read under the class lock, so this method never interleaves
            // two threads' reads.
            synchronized (WhiteBoxAes.class) {
                m1 = ByteTableCache.getInputMatrix();
                m1Inv = ByteTableCache.getBlockCache();
                m2 = ByteTableCache.getLookupTable();
                m2Inv = ByteTableCache.getTables();

                m3 = ByteTableCache.getRoundTablesA();
                m3Inv = ByteTableCache.getRoundXorTablesA();
                m4 = ByteTableCache.getRoundTablesB();
                m4Inv = ByteTableCache.getRoundXorTablesB();

                m5 = ByteTableCache.getTable();
                m5Inv = ByteTableCache.getKeyTable();
                m6 = ByteTableCache.getCachedEngine();
                m6Inv = ByteTableCache.getAuxTable();
            }

            // The arguments are positional. m1 fills inputMatrix, m1Inv fills tableCache, m6 fills
            // outputMatrix and m6Inv fills p8.
            return ctrCrypt(CTR, AES, m1, m1Inv, m2, m2Inv, m3, m3Inv, m4, m4Inv, m5, m5Inv, m6, m6Inv, counter, input);
        } catch (Exception e) {
            return new CryptoResult(-4299);
        }
    }

    public static CryptoResult encrypt(byte[] counter, byte[] input) {
        return encryptWithTables(counter, input);
    }
}
