/*
 * Computes the AES-128 tables that WhiteBoxAes looks up, once per process, and keeps them in
 * static fields. build makes the S-box by brute-force inversion in GF(2^8), expands KEY into
 * eleven round keys, and then fills the outer, round and XOR tables. Making an instance runs
 * build, which is synchronized and returns at once when the tables already exist; until then every
 * getter returns null. Every caller gets the same arrays, and some arrays sit behind two getters,
 * so a write into one is seen through all of them.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.whitebox.matrix.BitMatrix;

/**
 * The tables of WhiteBoxAes: AES-128 under the project's own key {@link #KEY}, with plain
 * encodings (identity input and output matrices, identity nibble encodings, plain XOR tables).
 * Built once, when the first instance is made; the static getters then hand them out.
 * <ul>
 * <li>input / output encodings [4][4][2][16]: input and output nibble encodings;</li>
 * <li>first outer tables [4][4][256][16]: AddRoundKey with round key 0, each byte to its place in
 * the state; first outer XOR tables [4][4][15][16][16]: the XOR steps that fold it;</li>
 * <li>mix round tables [9][4][4][256][4]: SubBytes and the byte's MixColumns column contribution;
 * key round tables [9][4][4][256][4]: AddRoundKey with the next round key; each with its XOR
 * tables [9][4][4][3][16][16];</li>
 * <li>last outer tables [4][4][256][16]: the last SubBytes and AddRoundKey with round key 10; last
 * outer XOR tables [4][4][15][16][16]: its XOR steps.</li>
 * </ul>
 */
public class ByteTableCache {

    /** The white-box key. */
    static final byte[] KEY = {
            (byte) 0xF8, (byte) 0x70, (byte) 0xE4, (byte) 0x2B, (byte) 0x3F, (byte) 0x55, (byte) 0x85, (byte) 0x7F,
            (byte) 0xE2, (byte) 0x79, (byte) 0xC5, (byte) 0x62, (byte) 0x7B, (byte) 0x57, (byte) 0x60, (byte) 0x64
    };

    /**
     * Each of these is assigned only in build.
     */
    private static BitMatrix inputMatrix;
    private static byte[][][][] inputEncodings;
    private static byte[][][][] firstOuterTables;
    private static byte[][][][][] firstOuterXorTables;
    private static byte[][][][][] mixRoundTables;
    private static byte[][][][][][] mixRoundXorTables;
    private static byte[][][][][] keyRoundTables;
    private static byte[][][][][][] keyRoundXorTables;
    private static byte[][][][] lastOuterTables;
    private static byte[][][][][] lastOuterXorTables;
    private static BitMatrix outputMatrix;
    private static byte[][][][] outputEncodings;

    /**
     * Every construction calls build, but only the first call does any work; later calls stop at
     * the null check.
     */
    public ByteTableCache() {
        build();
    }

    private static synchronized void build() {
        // outputEncodings is the last field assigned below, so a non-null value means every table
        // is already in place.
        if (outputEncodings != null) {
            return;
        }
        int[] sbox = sbox();
        int[][][] roundKeys = roundKeys(KEY, sbox);
        // Plain 4-bit XOR table, xor[a][b] = a ^ b; for example xor[0x9][0x5] = 0xC. A single
        // instance serves every XOR step of every table.
        byte[][] xor = new byte[16][16];
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                xor[a][b] = (byte) (a ^ b);
            }
        }
        // Identity nibble encoding for both halves of a byte, so applying it leaves every byte as
        // it is; one array serves all 16 state positions.
        byte[][] identity = new byte[2][16];
        for (int n = 0; n < 16; n++) {
            identity[0][n] = (byte) n;
            identity[1][n] = (byte) n;
        }

        byte[][][][] firstOuter = new byte[4][4][256][16];
        byte[][][][] lastOuter = new byte[4][4][256][16];
        byte[][][][] encodings = new byte[4][4][][];
        byte[][][][][] outerXor = new byte[4][4][15][][];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                encodings[r][c] = identity;
                // 15 XOR steps fold the 16 contributions in the outer buffer into one byte.
                for (int k = 0; k < 15; k++) {
                    outerXor[r][c][k] = xor;
                }
                for (int x = 0; x < 256; x++) {
                    // Only slot r*4+c of the 16 is filled and the other slots stay 0, so folding
                    // that slot returns just this value. For example, r=1, c=2 fills slot 6 with x
                    // ^ roundKeys[0][1][2].
                    firstOuter[r][c][x][(r << 2) + c] = (byte) (x ^ roundKeys[0][r][c]);
                    lastOuter[r][c][x][(r << 2) + c] = (byte) (sbox[x] ^ roundKeys[10][r][c]);
                }
            }
        }

        byte[][][][][] mixTables = new byte[9][4][4][256][4];
        byte[][][][][] keyTables = new byte[9][4][4][256][4];
        byte[][][][][][] roundXor = new byte[9][4][4][3][][];
        // First row of the MixColumns matrix; each following row is this row rotated right by one.
        int[] mixRow = {2, 3, 1, 1};
        for (int round = 0; round < 9; round++) {
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 4; c++) {
                    // 3 XOR steps fold the 4 contributions of a column into one byte.
                    for (int k = 0; k < 3; k++) {
                        roundXor[round][r][c][k] = xor;
                    }
                    for (int x = 0; x < 256; x++) {
                        for (int row = 0; row < 4; row++) {
                            // Input row r feeds output row row with coefficient mixRow[(r - row) &
                            // 3]. For r=0, row=1 the index is -1 & 3 = 3, which gives 1; for r=1,
                            // row=0 the index is 1, which gives 3. SubBytes comes first through
                            // sbox[x].
                            mixTables[round][r][c][x][row] = (byte) multiply(mixRow[(r - row) & 3], sbox[x]);
                        }
                        // Only output index r is filled, so reduceRound returns x ^ key byte when
                        // it XORs index r down the column. Index round uses key round+1, which
                        // covers keys 1 to 9; key 0 is in the first outer tables and key 10 in the
                        // last.
                        keyTables[round][r][c][x][r] = (byte) (x ^ roundKeys[round + 1][r][c]);
                    }
                }
            }
        }

        inputMatrix = identityMatrix();
        outputMatrix = identityMatrix();
        // Some fields get the same array: input and output encodings, mix and key round XOR
        // tables, and first and last outer XOR tables.
        inputEncodings = encodings;
        firstOuterTables = firstOuter;
        firstOuterXorTables = outerXor;
        mixRoundTables = mixTables;
        mixRoundXorTables = roundXor;
        keyRoundTables = keyTables;
        keyRoundXorTables = roundXor;
        lastOuterTables = lastOuter;
        lastOuterXorTables = outerXor;
        outputEncodings = encodings;
    }

    private static BitMatrix identityMatrix() {
        BitMatrix matrix = new BitMatrix(128, 128);
        for (int i = 0; i < 128; i++) {
            matrix.setBit(i, i, 1);
        }
        return matrix;
    }

    /** Product in GF(2^8) with the AES polynomial. */
    private static int multiply(int a, int b) {
        int product = 0;
        // Shift-and-add: each set bit of a XORs in b, and b doubles each step, reduced by 0x11B
        // when it passes 8 bits. For example, multiply(2, 0x80) turns b into 0x100 ^ 0x11B = 0x1B,
        // which bit 1 then adds, giving 0x1B.
        while (a != 0) {
            if ((a & 1) != 0) {
                product ^= b;
            }
            b = (b << 1) ^ ((b & 0x80) != 0 ? 0x11B : 0);
            a >>= 1;
        }
        return product;
    }

    /** The AES S-box: inverse in GF(2^8), then the affine map. */
    private static int[] sbox() {
        int[] sbox = new int[256];
        for (int x = 0; x < 256; x++) {
            int inverse = 0;
            // Brute-force search for the inverse. For x = 0 the loop is skipped and inverse stays
            // 0, so sbox[0] = 0x63.
            for (int y = 1; y < 256 && x != 0; y++) {
                if (multiply(x, y) == 1) {
                    inverse = y;
                    break;
                }
            }
            int s = inverse;
            // Affine map: XOR the inverse with its left rotations by 1 to 4 bits, then with 0x63.
            for (int shift = 1; shift < 5; shift++) {
                s ^= ((inverse << shift) | (inverse >> (8 - shift))) & 0xFF;
            }
            sbox[x] = s ^ 0x63;
        }
        return sbox;
    }

    /** AES-128 key expansion; roundKeys[round][row][column]. */
    private static int[][][] roundKeys(byte[] key, int[] sbox) {
        int[][] words = new int[44][4];
        // The first four words are the key itself; word i holds key bytes 4i to 4i+3.
        for (int i = 0; i < 4; i++) {
            for (int b = 0; b < 4; b++) {
                words[i][b] = key[4 * i + b] & 0xFF;
            }
        }
        int rcon = 1;
        for (int i = 4; i < 44; i++) {
            int[] temp = words[i - 1].clone();
            // On every fourth word: rotate left one byte, pass each byte through the S-box, then
            // XOR rcon into the first byte. rcon doubles in GF(2^8) each time: 1, 2, 4 up to 0x80,
            // then 0x1B and 0x36.
            if (i % 4 == 0) {
                temp = new int[]{sbox[temp[1]] ^ rcon, sbox[temp[2]], sbox[temp[3]], sbox[temp[0]]};
                rcon = multiply(rcon, 2);
            }
            for (int b = 0; b < 4; b++) {
                words[i][b] = words[i - 4][b] ^ temp[b];
            }
        }
        // Word 4*round+c becomes column c of the round key, so roundKeys[round][r][c] is byte r of
        // that word; the 44 words give 11 keys.
        int[][][] roundKeys = new int[11][4][4];
        for (int round = 0; round < 11; round++) {
            for (int c = 0; c < 4; c++) {
                for (int r = 0; r < 4; r++) {
                    roundKeys[round][r][c] = words[4 * round + c][r];
                }
            }
        }
        return roundKeys;
    }

    public static BitMatrix getInputMatrix() {
        return inputMatrix;
    }

    /**
     * Same array as getOutputEncodings.
     */
    public static byte[][][][] getInputEncodings() {
        return inputEncodings;
    }

    public static byte[][][][] getFirstOuterTables() {
        return firstOuterTables;
    }

    /**
     * Same array as getLastOuterXorTables.
     */
    public static byte[][][][][] getFirstOuterXorTables() {
        return firstOuterXorTables;
    }

    public static byte[][][][][] getMixRoundTables() {
        return mixRoundTables;
    }

    /**
     * Same array as getKeyRoundXorTables.
     */
    public static byte[][][][][][] getMixRoundXorTables() {
        return mixRoundXorTables;
    }

    public static byte[][][][][] getKeyRoundTables() {
        return keyRoundTables;
    }

    public static byte[][][][][][] getKeyRoundXorTables() {
        return keyRoundXorTables;
    }

    public static byte[][][][] getLastOuterTables() {
        return lastOuterTables;
    }

    public static byte[][][][][] getLastOuterXorTables() {
        return lastOuterXorTables;
    }

    public static BitMatrix getOutputMatrix() {
        return outputMatrix;
    }

    public static byte[][][][] getOutputEncodings() {
        return outputEncodings;
    }
}
