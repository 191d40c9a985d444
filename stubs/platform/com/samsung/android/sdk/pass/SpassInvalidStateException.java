package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung Pass SDK's SpassInvalidStateException (not served by any package
 * registry reached here): the sensor refuses a request in its current state.
 */
public class SpassInvalidStateException extends IllegalStateException {

    /** An identification is refused because another one is still running. */
    public static final int STATUS_OPERATION_DENIED = 1;

    private final int type;

    public SpassInvalidStateException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
