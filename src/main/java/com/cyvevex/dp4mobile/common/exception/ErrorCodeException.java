/*
 * Checked exception carrying only an int code, which getErrorCode also returns.
 */
package com.cyvevex.dp4mobile.common.exception;

public class ErrorCodeException extends Exception {
    public final int code;

    public ErrorCodeException(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
