package com.cyvevex.crypto.envelope.model;

/**
 * What encryptPayload yields: the shared key (32 hex), the server nonce encrypted again under it,
 * and the IV of that encryption.
 */
public class EncryptedPayload {
    private final String keyHex;
    private final String encryptedHex;
    private final String ivHex;

    public EncryptedPayload(String keyHex, String encryptedHex, String ivHex) {
        this.keyHex = keyHex;
        this.encryptedHex = encryptedHex;
        this.ivHex = ivHex;
    }

    public String getKeyHex() {
        return keyHex;
    }

    public String getEncryptedHex() {
        return encryptedHex;
    }

    public String getIvHex() {
        return ivHex;
    }
}
