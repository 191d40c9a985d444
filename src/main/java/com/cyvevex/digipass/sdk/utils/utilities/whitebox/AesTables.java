package com.cyvevex.digipass.sdk.utils.utilities.whitebox;

/** Working buffers of WhiteBoxAes; their shapes are those WhiteBoxOps works on. */
final class AesTables {

    private AesTables() {
    }

    static byte[][] newState() {
        return new byte[4][4];
    }

    static byte[][][] newRoundBuffer() {
        return new byte[4][4][4];
    }

    static byte[][][] newOuterBuffer() {
        return new byte[4][4][16];
    }
}
