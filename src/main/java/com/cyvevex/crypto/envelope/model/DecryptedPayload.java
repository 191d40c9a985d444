package com.cyvevex.crypto.envelope.model;

/**
 * What unsealPayload yields: the activation data and the ERC the server sent (the ERC may be
 * null), and the encrypted nonce and IV to keep for the next requests.
 */
public class DecryptedPayload {
    private final String activationData;
    private final String erc;
    private final String nonce;
    private final String iv;

    public DecryptedPayload(String activationData, String erc, String nonce, String iv) {
        this.activationData = activationData;
        this.erc = erc;
        this.nonce = nonce;
        this.iv = iv;
    }

    public String getActivationData() {
        return activationData;
    }

    public String getErc() {
        return erc;
    }

    public String getNonce() {
        return nonce;
    }

    public String getIv() {
        return iv;
    }
}
