package com.cyvevex.crypto.envelope.model;

/**
 * One session of the encrypted activation exchange, as createSession makes it: the key derived
 * from the input (32 hex), the public point and nonce encrypted under that key (sent to the
 * server), the session's private key (64 hex), the IV of that encryption and the nonce (8 hex).
 */
public class SessionData {
    private final String keyId;
    private final String publicKey;
    private final String secret;
    private final String initialVector;
    private final String salt;

    public SessionData(String keyId, String publicKey, String secret, String initialVector, String salt) {
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.secret = secret;
        this.initialVector = initialVector;
        this.salt = salt;
    }

    public String getKeyId() {
        return keyId;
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

    public String getSalt() {
        return salt;
    }
}
