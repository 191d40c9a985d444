/*
 * Checked exception carrying an optional string code next to its message, built from separate
 * strings or from a NamedPair whose first value is the code and second the message. Every
 * constructor reaches the three-argument one, so an omitted code or cause stays null.
 */
package com.cyvevex.dp4mobile.common.exception;

import com.cyvevex.dp4mobile.common.pair.NamedPair;

public class CodedException extends Exception {
    private Throwable cause;
    private String code;

    public CodedException(String code, String message, Throwable cause) {
        super(message);
        // The cause goes into this class's own field because super(message) does not pass it on,
        // and getCause returns this field.
        this.cause = cause;
        this.code = code;
    }

    public CodedException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public CodedException(String code, String message) {
        this(code, message, null);
    }

    public CodedException(String message) {
        this(null, message, null);
    }

    public CodedException(NamedPair namedPair, Throwable cause) {
        this(namedPair.getFirst(), namedPair.getSecond(), cause);
    }

    public CodedException(NamedPair namedPair) {
        this(namedPair.getFirst(), namedPair.getSecond(), null);
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }

    public String getCode() {
        return this.code;
    }
}
