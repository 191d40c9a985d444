package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Outcome of a cipher or hash call: a return code (0 on success, a negative code on failure) and
 * the output bytes, null on failure.
 */
public class CryptoResult {
    private final int returnCode;
    private final byte[] output;

    public CryptoResult(int returnCode) {
        this(returnCode, null);
    }

    public CryptoResult(int returnCode, byte[] output) {
        this.returnCode = returnCode;
        this.output = output;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getOutput() {
        return output;
    }
}
