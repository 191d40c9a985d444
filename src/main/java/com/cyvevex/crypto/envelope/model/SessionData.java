package com.cyvevex.crypto.envelope.model;

/**
 * One session of the encrypted activation exchange, as createSession makes it: the key derived
 * from the input (32 hex), the public point and nonce encrypted under that key (sent to the
 * server), the session's private key (64 hex), the IV of that encryption and the nonce (8 hex).
 */
public class SessionData {
    private final String key;
    private final String publicKey;
    private final String secret;
    private final String initialVector;
    private final String nonce;

    public SessionData(String key, String publicKey, String secret, String initialVector, String nonce) {
        this.key = key;
        this.publicKey = publicKey;
        this.secret = secret;
        this.initialVector = initialVector;
        this.nonce = nonce;
    }

    public String getKey() {
        return key;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getInitialVector() {
        return initialVector;
    }

    public String getNonce() {
        return nonce;
    }
}
