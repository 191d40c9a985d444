package com.cyvevex.digipass.sdk.utils.notification.client.a;

/**
 * Stand-in for the push client's exception (the push service and its client library cannot be
 * had here): a notification intent or a registration the client cannot handle.
 */
public class PushClientException extends Exception {

    public PushClientException(String message) {
        super(message);
    }
}
