package com.cyvevex.crypto.envelope.exception;

/**
 * A failure of the crypto envelope, carried as a negative -45xx code.
 */
public class EnvelopeException extends Exception {
    private final int errorCode;

    public EnvelopeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public EnvelopeException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
