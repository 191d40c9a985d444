package com.cyvevex.digipass.sdk.utils.notification.client.a;

/**
 * Stand-in for the push client's exception (the push service and its client library cannot be
 * had here): a notification intent or a registration the client cannot handle.
 */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
