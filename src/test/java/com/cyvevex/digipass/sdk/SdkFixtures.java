package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.obfuscated.EngineFixtures;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.messages.RawMessage;

import java.nio.charset.StandardCharsets;

/**
 * Tokens for the DigipassSdk tests, made by the project's own writers (EngineFixtures.saveStatic,
 * ActivationCodeWriter, RawMessage with DigipassSdk.signMessage).
 */
final class SdkFixtures {
    static final String SERIAL = EngineFixtures.SERIAL;
    static final String KEY = "platform-key";
    static final String PASSWORD = "2580";
    static final String NONCE = "0011223344556677";

    private SdkFixtures() {
    }

    /**
     * Version 8, decimal, check digit, 6 digits: application 1 counts events, 2 follows the clock
     * (32 s steps), 3 also follows the clock, takes three data fields (minimum lengths 4, 0, 0) and
     * gives a host code.
     */
    static byte[] staticVector(boolean multiDevice) {
        DigipassDevice dev = EngineFixtures.device(8, false, true, false);
        dev.settings.multiDevice = multiDevice;
        Channel time = new Channel();
        time.index = 2;
        time.enabled = true;
        time.config.timeStepExponent = 2;
        Channel fields = new Channel();
        fields.index = 3;
        fields.enabled = true;
        fields.fieldCount = 3;
        fields.fieldLengths = new byte[]{4, 0, 0};
        fields.fieldLimits = new byte[]{8, 8, 8};
        fields.config.timeStepExponent = 2;
        fields.config.keyed = true;
        dev.getChannels()[1] = time;
        dev.getChannels()[2] = fields;
        dev.channelCount = 3;
        return EngineFixtures.saveStatic(dev);
    }

    /** A signed secure message of the given kind. */
    static String message(int kind, int sequence, boolean encrypted, String payload, byte[] macKey) throws Exception {
        RawMessage message = new RawMessage();
        message.kind = kind;
        message.flags = encrypted ? RawMessage.ENCRYPTED : 0;
        message.sequence = sequence;
        message.identifier = SERIAL;
        message.nonce = NONCE;
        message.payload = payload;
        return DigipassSdk.signMessage(message, macKey);
    }

    /** A message body encrypted as DigipassSdk.processMessage opens it: AES-CTR under the token secret, counter block = nonce then zeros. */
    static String encryptBody(byte[] secret, String nonce, String text) {
        byte[] counter = new byte[16];
        System.arraycopy(StringUtils.hexToBytes(nonce), 0, counter, 0, 8);
        return StringUtils.bytesToHex(StringUtils.encrypt((byte) 3, (byte) 3, secret, counter, text.getBytes(StandardCharsets.UTF_8)).getOutput());
    }

    /** A licence message giving the instance the token secret and device index. */
    static String licence(byte[] secret, int deviceIndex) throws Exception {
        return message(0, deviceIndex, true, DigipassSdk.licencePayload(EngineFixtures.STATIC_KEY, secret), EngineFixtures.STATIC_KEY);
    }
}
