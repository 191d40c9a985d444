/*
 * Stores a matrix of bits packed into long words per row and uses it as an XOR-based linear map on
 * byte vectors. transformBytes spreads each input byte over eight rows of a one-column matrix,
 * multiplies this matrix by that column, and reads eight result rows back into each output byte.
 * Every bit access is shifted by offset, and the constructor derives the word counts and edge
 * masks from the column count.
 */
package com.cyvevex.digipass.sdk.utils.utilities.whitebox.matrix;

import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.WhiteBoxOps;

public class BitMatrix {
    public byte spare;
    public int rows;
    public int columns;
    public int wordsPerRow;
    public int paddedWords;
    public long firstMask;
    public long lastMask;
    public byte maskState;
    public short offset;
    public int start;
    public int end;
    public long[][] words;

    public BitMatrix(int numRows, int numColumns) {
        rows = numRows;
        columns = numColumns;
        // wordsPerRow is the number of 64-bit words needed to hold the columns, rounded up. For
        // example, 130 columns give 3 words, and because 3 is odd and at least 3, paddedWords
        // becomes 4.
        wordsPerRow = (columns + 64 - 1) / 64;
        if (wordsPerRow < 3 || (wordsPerRow & 1) == 0) {
            paddedWords = wordsPerRow;
        } else {
            paddedWords = wordsPerRow + 1;
        }
        if (wordsPerRow == 1) {
            firstMask = WhiteBoxOps.lowBitMask(numColumns);
            lastMask = WhiteBoxOps.lowBitMask(numColumns);
        } else {
            firstMask = WhiteBoxOps.lowBitMask(numColumns % 64);
            lastMask = -1L;
        }
        // maskState is 2 when the first mask does not cover all 64 bits, and 0 otherwise.
        if (firstMask != -1L) {
            maskState = 2;
        } else {
            maskState = 0;
        }
        offset = 0;
        start = 0;
        end = 0;
        words = new long[numRows][numColumns];
    }

    public int getBit(int row, int col) {
        // The word index and bit position both include offset. With offset 0, column 70 is word 1,
        // bit 6.
        return (int) (words[row][(offset + col) / 64] >>> ((col + offset) % 64) & 1L);
    }

    public void setBit(int row, int col, int value) {
        // value must be 0 or 1: -1 is all ones, so the masked bit is set, while 0 leaves it
        // cleared.
        words[row][(offset + col) / 64] = (words[row][(offset + col) / 64] & ~(1L << ((offset + col) % 64)))
                | ((-(long) value) & (1L << ((col + offset) % 64)));
    }

    public void reset(int mode) {
        long lowMask = -1L << (64 - (64 - offset));
        long highMask = WhiteBoxOps.lowBitMask((columns + offset) % 64);
        if (wordsPerRow == 1) {
            for (int x = 0; x < rows; x++) {
                for (int y = 0; y < columns; y++) {
                    setBit(x, y, 0);
                }
            }
        } else {
            for (int x = 0; x < rows; x++) {
                words[x][0] &= ~lowMask;
                for (int y = 1; y < wordsPerRow - 1; y++) {
                    words[x][y] = 0;
                }
                words[x][wordsPerRow - 1] &= ~highMask;
            }
        }
    }

    /**
     * For each set bit (x, y) of left, this XORs word 0 of right's row y into row x, masked with
     * lowBitMask of this matrix's column count. It therefore combines only the first word of each
     * row.
     */
    public void multiply(BitMatrix left, BitMatrix right, int resetFirst) {
        if (resetFirst > 0) {
            reset(0);
        }
        int leftRows = left.rows;
        int leftCols = left.columns;
        for (int x = 0; x < leftRows; x++) {
            for (int y = 0; y < leftCols; y++) {
                if (left.getBit(x, y) > 0) {
                    words[x][0] ^= right.words[y][0] & WhiteBoxOps.lowBitMask(this.columns % 64);
                }
            }
        }
    }

    public void multiply(BitMatrix left, BitMatrix right) {
        multiply(left, right, 1);
    }

    public void writeBits(int value, int count, int row, int col) {
        // Writes the low count bits of value, most significant first. When a row runs out of
        // columns, writing continues at column col of the next row. With one column, this gives
        // one bit per row.
        for (int x = row; x < rows && count > 0; x++) {
            for (int y = col; y < columns && count > 0; count--, y++) {
                setBit(x, y, (value >>> (count - 1)) & 1);
            }
        }
    }

    public int readBits(int count, int row, int col) {
        int result = 0;
        int maxRows = rows;
        int maxCols = columns;
        for (int x = row; x < maxRows && count > 0; x++) {
            for (int y = col; y < maxCols && count > 0; count--, y++) {
                result |= (getBit(x, y) & 1) << (count - 1);
            }
        }
        return result;
    }

    public void writeByte(byte value, int startPos) {
        writeBits(value, 8, startPos, 0);
    }

    public byte readByte(int startPos) {
        return (byte) readBits(8, startPos, 0);
    }

    public byte[] multiplyBytes(byte[] input) {
        // Byte i occupies rows 8i to 8i+7, with its top bit first. For example, writeByte(0xA5, 8)
        // sets rows 8 to 15 to 1,0,1,0,0,1,0,1. input must hold at least rows / 8 bytes.
        int numBytes = rows / 8;
        BitMatrix tempMatrix = new BitMatrix(rows, 1);

        for (int i = 0; i < numBytes; i++) {
            tempMatrix.writeByte(input[i], i << 3);
        }

        BitMatrix resultMatrix = new BitMatrix(rows, tempMatrix.columns);
        resultMatrix.multiply(this, tempMatrix);

        byte[] result = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            result[i] = resultMatrix.readByte(i << 3);
        }

        return result;
    }

    public byte[] transformBytes(byte[] input) {
        return multiplyBytes(input);
    }
}
