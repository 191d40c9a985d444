/*
 * Runs a table-driven block cipher on 16-byte blocks and uses it in counter mode to encrypt byte
 * arrays, returning a CryptoResult status code instead of throwing. encrypt and encryptWithTables
 * read the matrices and table sets from ByteTableCache and pass them to ctrCrypt. ctrCrypt
 * validates its arguments and tables, then calls cipherBlock once per 16-byte chunk on an
 * incrementing counter and XORs the result into the input. cipherBlock reorders the block, passes
 * it through an input BitMatrix and per-byte encodings, and runs the WhiteBoxOps table lookups for
 * every round before undoing the layout through the output encodings and matrix. Bad arguments
 * come back as negative codes such as -4231 for misshapen tables, and unexpected exceptions come
 * back as -4299.
 */
package com.cyvevex.digipass.sdk.utils.utilities.whitebox;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.ByteTableCache;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.WhiteBoxOps;
import com.cyvevex.digipass.sdk.utils.utilities.whitebox.matrix.BitMatrix;

public class WhiteBoxAes {
    /**
     * CTR and AES are the only mode and engine values ctrCrypt accepts; any other value yields
     * -4201 or -4202 respectively.
     */
    private static final byte CTR = 3;
    private static final byte AES = 4;

    /**
     * Distinguishes a null input (-4205) from a zero-length one (-4206) so callers can tell the
     * two apart.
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
     * Checks each table's flattened element count by multiplying the lengths along the first
     * element of every nesting level, so only that first path is measured. A null or empty level
     * throws while the product is computed, and the catch below turns that into -4231. The
     * ErrorCodeExceptions thrown inside the try are also caught there and rethrown with the same
     * -4231.
     */
    private static void checkTables(byte[][][][] inputEncodings, byte[][][][] firstOuterTables, byte[][][][][] firstOuterXorTables, byte[][][][][] mixRoundTables, byte[][][][][][] mixRoundXorTables, byte[][][][][] keyRoundTables, byte[][][][][][] keyRoundXorTables, byte[][][][] lastOuterTables, byte[][][][][] lastOuterXorTables, byte[][][][] outputEncodings) throws ErrorCodeException {
        try {
            int inputEncodingsTotal = inputEncodings.length * inputEncodings[0].length * inputEncodings[0][0].length * inputEncodings[0][0][0].length;
            if (inputEncodings == null || inputEncodingsTotal != 512) {
                throw new ErrorCodeException(-4231);
            }
            int firstOuterTablesTotal = firstOuterTables.length * firstOuterTables[0].length * firstOuterTables[0][0].length * firstOuterTables[0][0][0].length;
            if (firstOuterTables == null || firstOuterTablesTotal != 65536) {
                throw new ErrorCodeException(-4231);
            }
            int firstOuterXorTablesTotal = firstOuterXorTables.length * firstOuterXorTables[0].length * firstOuterXorTables[0][0].length * firstOuterXorTables[0][0][0].length * firstOuterXorTables[0][0][0][0].length;
            if (firstOuterXorTables == null || firstOuterXorTablesTotal != 61440) {
                throw new ErrorCodeException(-4231);
            }
            int mixRoundTablesTotal = mixRoundTables.length * mixRoundTables[0].length * mixRoundTables[0][0].length * mixRoundTables[0][0][0].length * mixRoundTables[0][0][0][0].length;
            if (mixRoundTables == null || mixRoundTablesTotal != 147456) {
                throw new ErrorCodeException(-4231);
            }
            int mixRoundXorTablesTotal = mixRoundXorTables.length * mixRoundXorTables[0].length * mixRoundXorTables[0][0].length * mixRoundXorTables[0][0][0].length * mixRoundXorTables[0][0][0][0].length * mixRoundXorTables[0][0][0][0][0].length;
            if (mixRoundXorTables == null || mixRoundXorTablesTotal != 110592) {
                throw new ErrorCodeException(-4231);
            }
            int keyRoundTablesTotal = keyRoundTables.length * keyRoundTables[0].length * keyRoundTables[0][0].length * keyRoundTables[0][0][0].length * keyRoundTables[0][0][0][0].length;
            if (keyRoundTables == null || keyRoundTablesTotal != 147456) {
                throw new ErrorCodeException(-4231);
            }
            int keyRoundXorTablesTotal = keyRoundXorTables.length * keyRoundXorTables[0].length * keyRoundXorTables[0][0].length * keyRoundXorTables[0][0][0].length * keyRoundXorTables[0][0][0][0].length * keyRoundXorTables[0][0][0][0][0].length;
            if (keyRoundXorTables == null || keyRoundXorTablesTotal != 110592) {
                throw new ErrorCodeException(-4231);
            }
            int lastOuterTablesTotal = lastOuterTables.length * lastOuterTables[0].length * lastOuterTables[0][0].length * lastOuterTables[0][0][0].length;
            if (lastOuterTables == null || lastOuterTablesTotal != 65536) {
                throw new ErrorCodeException(-4231);
            }
            int lastOuterXorTablesTotal = lastOuterXorTables.length * lastOuterXorTables[0].length * lastOuterXorTables[0][0].length * lastOuterXorTables[0][0][0].length * lastOuterXorTables[0][0][0][0].length;
            if (lastOuterXorTables == null || lastOuterXorTablesTotal != 61440) {
                throw new ErrorCodeException(-4231);
            }
            int outputEncodingsTotal = outputEncodings.length * outputEncodings[0].length * outputEncodings[0][0].length * outputEncodings[0][0][0].length;
            if (outputEncodings == null || outputEncodingsTotal != 512) {
                throw new ErrorCodeException(-4231);
            }
        } catch (Exception e) {
            throw new ErrorCodeException(-4231);
        }
    }

    /**
     * Runs a single 16-byte block through the table network and returns a new array of the same
     * length. The temp1 and temp2 buffers are reused across every expand/reduce pair, and state is
     * overwritten in place at each step, so the call order below is the data flow.
     */
    private static byte[] cipherBlock(BitMatrix inputMatrix, BitMatrix outputMatrix,
                                      byte[][][][] inputEncodings, byte[][][][] firstOuterTables,
                                      byte[][][][][] firstOuterXorTables, byte[][][][][] mixRoundTables,
                                      byte[][][][][][] mixRoundXorTables, byte[][][][][] keyRoundTables,
                                      byte[][][][][][] keyRoundXorTables, byte[][][][] lastOuterTables,
                                      byte[][][][][] lastOuterXorTables, byte[][][][] outputEncodings,
                                      byte[] block) {
        byte[] output = new byte[block.length];
        byte[][] state = AesTables.newState();
        byte[][][] temp1 = AesTables.newRoundBuffer();
        byte[][][] temp2 = AesTables.newOuterBuffer();

        // Transpose the block into row-major order
        byte[] bitVector = new byte[16];
        // block is read column by column and bitVector is filled row by row. For example, block[1]
        // (xx 1, yy 0) lands in bitVector[4], and block[4] lands in bitVector[1].
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                bitVector[(xx << 2) + yy] = block[4 * yy + xx];
            }
        }
        // The input BitMatrix must have 128 rows for this to return 16 bytes, because
        // multiplyBytes produces rows / 8 bytes.
        bitVector = inputMatrix.transformBytes(bitVector);

        // Apply the input encodings while loading the state
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                // Each of the 16 state cells has its own encoding table, selected by its row and
                // column.
                state[xx][yy] = WhiteBoxOps.applyNibbleEncoding(bitVector[(xx << 2) + yy], inputEncodings[xx][yy]);
            }
        }

        // Apply the first outer tables to the state
        WhiteBoxOps.expandOuterRound(temp2, state, firstOuterTables);
        WhiteBoxOps.reduceOuterRound(state, temp2, firstOuterXorTables);

        // AES-128 has 10 rounds, 9 main + first and last
        for (int r = 0; r < 9; r++) {
            // Each round permutes first, then runs two expand/reduce passes with the tables at
            // index r. The round tables therefore need at least 9 entries in their outer dimension.
            WhiteBoxOps.permuteState(state);
            WhiteBoxOps.expandRound(temp1, state, mixRoundTables[r]);
            WhiteBoxOps.reduceRound(state, temp1, mixRoundXorTables[r]);
            WhiteBoxOps.expandRound(temp1, state, keyRoundTables[r]);
            WhiteBoxOps.reduceRound(state, temp1, keyRoundXorTables[r]);
        }

        // The final round has a permute but no mix or key table pass, and goes directly to the
        // last outer tables.
        WhiteBoxOps.permuteState(state);
        WhiteBoxOps.expandOuterRound(temp2, state, lastOuterTables);
        WhiteBoxOps.reduceOuterRound(state, temp2, lastOuterXorTables);

        bitVector = new byte[16];

        // Load the final state into the output bit vector
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                // This mirrors the input step: each cell passes through its own output encoding
                // before the output matrix is applied.
                bitVector[(xx << 2) + yy] = WhiteBoxOps.applyNibbleEncoding(state[xx][yy], outputEncodings[xx][yy]);
            }
        }

        bitVector = outputMatrix.transformBytes(bitVector);

        // Convert the bit vector to a block
        for (int xx = 0; xx < 4; xx++) {
            for (int yy = 0; yy < 4; yy++) {
                // This is the inverse of the transpose at the start, so bitVector[1] returns to
                // output[4] and the block comes back in its original column order.
                output[4 * yy + xx] = bitVector[(xx << 2) + yy];
            }
        }

        return output;
    }

    /**
     * Only exactly 16 bytes are accepted. Any other non-empty length returns -4206, the same code
     * as an empty block. Note that outputMatrix comes before outputEncodings here, unlike in cipherBlock.
     */
    public static CryptoResult encryptBlock(BitMatrix inputMatrix, byte[][][][] inputEncodings, byte[][][][] firstOuterTables, byte[][][][][] firstOuterXorTables, byte[][][][][] mixRoundTables, byte[][][][][][] mixRoundXorTables, byte[][][][][] keyRoundTables, byte[][][][][][] keyRoundXorTables, byte[][][][] lastOuterTables, byte[][][][][] lastOuterXorTables, BitMatrix outputMatrix, byte[][][][] outputEncodings, byte[] block) {
        try {
            checkNotEmpty(block);

            if (block.length != 16) {
                return new CryptoResult(-4206);
            }

            checkTables(inputEncodings, firstOuterTables, firstOuterXorTables, mixRoundTables, mixRoundXorTables, keyRoundTables, keyRoundXorTables, lastOuterTables, lastOuterXorTables, outputEncodings);

            byte[] result = cipherBlock(inputMatrix, outputMatrix, inputEncodings, firstOuterTables, firstOuterXorTables, mixRoundTables, mixRoundXorTables, keyRoundTables, keyRoundXorTables, lastOuterTables, lastOuterXorTables, outputEncodings, block);
            return new CryptoResult(0, result);
        } catch (ErrorCodeException e) {
            // Validation failures carry their own code, while any other exception, such as an
            // index error inside the table lookups or a null matrix, becomes -4299 below.
            return new CryptoResult(e.getErrorCode());
        } catch (Exception e) {
            return new CryptoResult(-4299);
        }
    }

    /**
     * Validation runs in a fixed order: mode, engine, input, counter null (-4232), counter length
     * (-4207), then the tables. The first failure decides the returned code. The keystream depends
     * only on the counter and the tables, so calling this again on the output with the same
     * counter restores the input.
     */
    public static CryptoResult ctrCrypt(byte mode, byte engine, BitMatrix inputMatrix, byte[][][][] inputEncodings, byte[][][][] firstOuterTables, byte[][][][][] firstOuterXorTables, byte[][][][][] mixRoundTables, byte[][][][][][] mixRoundXorTables, byte[][][][][] keyRoundTables, byte[][][][][][] keyRoundXorTables, byte[][][][] lastOuterTables, byte[][][][][] lastOuterXorTables, BitMatrix outputMatrix, byte[][][][] outputEncodings, byte[] counter, byte[] input) {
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

            checkTables(inputEncodings, firstOuterTables, firstOuterXorTables, mixRoundTables, mixRoundXorTables, keyRoundTables, keyRoundXorTables, lastOuterTables, lastOuterXorTables, outputEncodings);

            byte[] ctr = new byte[counter.length];
            // The counter is incremented on a local copy, so the caller's counter array is left
            // unchanged.
            System.arraycopy(counter, 0, ctr, 0, ctr.length);

            byte[] block = new byte[counter.length];

            // This is the ceiling of length / 16. For example, 33 input bytes give 2 + 1 = 3
            // blocks, and the third block uses only one keystream byte.
            int numBlocks = input.length / 16 + (input.length % 16 == 0 ? 0 : 1);
            byte[] finalOutput = new byte[input.length];

            int currentPos = 0;
            for (int i = 0; i < numBlocks; i++) {
                byte[] keystream = cipherBlock(inputMatrix, outputMatrix, inputEncodings, firstOuterTables, firstOuterXorTables, mixRoundTables, mixRoundXorTables, keyRoundTables, keyRoundXorTables, lastOuterTables, lastOuterXorTables, outputEncodings, ctr);
                System.arraycopy(keystream, 0, block, 0, keystream.length);

                // The currentPos bound stops the final partial block at the end of the input, so
                // the output always has exactly input.length bytes.
                for (int j = 0; j < 16 && currentPos < input.length; j++, currentPos++) {
                    finalOutput[currentPos] = (byte) (block[j] ^ input[currentPos]);
                }

                // Increment the big-endian counter
                int carry = 1;
                // The counter is treated as one 128-bit big-endian number. For example, ...00 FF
                // becomes ...01 00, and all FF bytes wrap to all zeros because the last carry is
                // discarded.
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
            // A ByteTableCache is constructed before the static getters below are read.
            new ByteTableCache();

            BitMatrix inputMatrix;
            byte[][][][] inputEncodings;
            byte[][][][] firstOuterTables;
            byte[][][][][] firstOuterXorTables;

            byte[][][][][] mixRoundTables;
            byte[][][][][][] mixRoundXorTables;
            byte[][][][][] keyRoundTables;
            byte[][][][][][] keyRoundXorTables;

            byte[][][][] lastOuterTables;
            byte[][][][][] lastOuterXorTables;
            BitMatrix outputMatrix;
            byte[][][][] outputEncodings;

            // All twelve reads happen inside one lock on WhiteBoxAes.class, so threads running
            // this block take them as a single group.
            synchronized (WhiteBoxAes.class) {
                inputMatrix = ByteTableCache.getInputMatrix();
                inputEncodings = ByteTableCache.getInputEncodings();
                firstOuterTables = ByteTableCache.getFirstOuterTables();
                firstOuterXorTables = ByteTableCache.getFirstOuterXorTables();

                mixRoundTables = ByteTableCache.getMixRoundTables();
                mixRoundXorTables = ByteTableCache.getMixRoundXorTables();
                keyRoundTables = ByteTableCache.getKeyRoundTables();
                keyRoundXorTables = ByteTableCache.getKeyRoundXorTables();

                lastOuterTables = ByteTableCache.getLastOuterTables();
                lastOuterXorTables = ByteTableCache.getLastOuterXorTables();
                outputMatrix = ByteTableCache.getOutputMatrix();
                outputEncodings = ByteTableCache.getOutputEncodings();
            }

            // The arguments are positional. Each table fills the parameter of its name, with
            // outputMatrix before outputEncodings.
            return ctrCrypt(CTR, AES, inputMatrix, inputEncodings, firstOuterTables, firstOuterXorTables, mixRoundTables, mixRoundXorTables, keyRoundTables, keyRoundXorTables, lastOuterTables, lastOuterXorTables, outputMatrix, outputEncodings, counter, input);
        } catch (Exception e) {
            return new CryptoResult(-4299);
        }
    }

    /**
     * Uses the cached tables; both the counter and the input must be non-null and non-empty, and
     * the counter must be 16 bytes.
     */
    public static CryptoResult encrypt(byte[] counter, byte[] input) {
        return encryptWithTables(counter, input);
    }
}
