package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * The steps of the table-driven AES in WhiteBoxAes and the masks of BitMatrix.
 * State: state[row][column], 4 x 4 bytes. Table shapes (see ByteTableCache):
 * <ul>
 * <li>nibble encoding: enc[0] maps the high nibble, enc[1] the low nibble (16 entries each);</li>
 * <li>outer table: t[row][column][byte] is the 16-byte contribution of that state byte to the
 * whole state (index row * 4 + column), outer buffer [4][4][16];</li>
 * <li>round table: t[row][column][byte] is the 4-byte contribution of that state byte to its
 * column (index = row of the output), round buffer [4][4][4];</li>
 * <li>XOR table: x[row][column][step][a][b] is the nibble a XOR b of one of the XOR steps that
 * fold the contributions into the output byte at [row][column]; both nibbles of a byte go
 * through the same step table.</li>
 * </ul>
 */
public final class WhiteBoxOps {

    private WhiteBoxOps() {
    }

    /** The low n bits set; 0 and 64 give all 64 bits. */
    public static long lowBitMask(int n) {
        if (n <= 0 || n >= 64) {
            return -1L;
        }
        return (1L << n) - 1;
    }

    public static byte applyNibbleEncoding(byte value, byte[][] encoding) {
        return (byte) ((encoding[0][(value >> 4) & 0x0F] << 4) | (encoding[1][value & 0x0F] & 0x0F));
    }

    /** AES ShiftRows: row r turns left by r places. */
    public static void permuteState(byte[][] state) {
        byte[] row = new byte[4];
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                row[c] = state[r][(c + r) & 3];
            }
            System.arraycopy(row, 0, state[r], 0, 4);
        }
    }

    public static void expandOuterRound(byte[][][] tmp, byte[][] state, byte[][][][] table) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                System.arraycopy(table[r][c][state[r][c] & 0xFF], 0, tmp[r][c], 0, 16);
            }
        }
    }

    public static void reduceOuterRound(byte[][] state, byte[][][] tmp, byte[][][][][] xor) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                int pos = (r << 2) + c;
                byte acc = tmp[0][0][pos];
                for (int k = 1; k < 16; k++) {
                    acc = xorBytes(xor[r][c][k - 1], acc, tmp[k >> 2][k & 3][pos]);
                }
                state[r][c] = acc;
            }
        }
    }

    public static void expandRound(byte[][][] tmp, byte[][] state, byte[][][][] table) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                System.arraycopy(table[r][c][state[r][c] & 0xFF], 0, tmp[r][c], 0, 4);
            }
        }
    }

    public static void reduceRound(byte[][] state, byte[][][] tmp, byte[][][][][] xor) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                byte acc = tmp[0][c][r];
                for (int k = 1; k < 4; k++) {
                    acc = xorBytes(xor[r][c][k - 1], acc, tmp[k][c][r]);
                }
                state[r][c] = acc;
            }
        }
    }

    private static byte xorBytes(byte[][] table, byte a, byte b) {
        int high = table[(a >> 4) & 0x0F][(b >> 4) & 0x0F];
        int low = table[a & 0x0F][b & 0x0F];
        return (byte) ((high << 4) | (low & 0x0F));
    }
}
