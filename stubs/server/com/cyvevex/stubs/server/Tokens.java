package com.cyvevex.stubs.server;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.digipass.sdk.obfuscated.DevicePassword;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the server's token back end (not part of the app). It issues tokens from the
 * profile's static vector with the project's own SDK writer (ActivationCodeWriter: activation code
 * and activation data) and activates its own copy of each token with the project's DigipassSdk,
 * under a password and platform key of its own. A code the app sends is checked by computing it on
 * that copy with the same DigipassSdk: every enabled application of the token (or the one the
 * request names), with and without the data the request carries, with no security level and then
 * each level 0-255 (the app adds a device posture the server cannot know), at the server's time
 * and one time step either side, and for a counting application the next few counter values; a
 * match moves the copy's counter past the code.
 */
final class Tokens {

    /** How many counter values past the copy's own a counting application may be ahead. */
    static final int EVENT_WINDOW = 5;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Tokens() {
    }

    /**
     * R3a: a new token for a registration. Its activation code is written for the
     * registration's activation password and the app's nonce, as the app's activation from
     * activation data opens it. Returns the activation data (XFAD).
     */
    static String issueOnline(Registry registry, String registrationId, Registry.Registration reg, String nonce) throws DigipassException {
        Registry.Token token = newToken(registry, reg.userId);
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(registry.staticVector, token.serial, reg.activationPassword, nonce, null);
        String data = ActivationCodeWriter.activationData(registry.staticVector, token.serial, codes.activationCode);
        ActivationResponse copy = DigipassSdk.activate(data, null, reg.activationPassword, nonce, token.password, token.key, (byte[]) null);
        keep(registry, token, copy);
        token.secret = codes.secret;
        token.registrationId = registrationId;
        reg.serial = token.serial;
        return data;
    }

    /**
     * A new token for an offline activation (admin request), active at once: its serial number and
     * activation code. Given an existing token (a reactivation), a new activation code for it: its
     * copy is activated again with its own dynamic vector, keeping its counters as the app's
     * reactivation of the same serial does.
     */
    static String[] issueOffline(Registry registry, String userId, Registry.Token existing) throws DigipassException {
        Registry.Token token = existing != null ? existing : newToken(registry, userId);
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(registry.staticVector, token.serial, null, null, null);
        ActivationResponse copy = DigipassSdk.activate(registry.staticVector, token.serial, codes.activationCode, null, null, token.password, token.key, token.dynamicVector);
        keep(registry, token, copy);
        token.secret = codes.secret;
        token.active = true;
        return new String[]{token.serial, codes.activationCode};
    }

    private static Registry.Token newToken(Registry registry, String userId) throws DigipassException {
        DigipassDevice dev = DeviceStore.loadStatic(registry.staticVector);
        Registry.Token token = new Registry.Token();
        token.userId = userId;
        do {
            token.serial = dev.settings.serialNumber.substring(0, 3) + String.format("%07d", RANDOM.nextInt(10000000));
        } while (registry.tokens.containsKey(token.serial) || token.serial.equals(dev.settings.serialNumber));
        token.key = StringUtils.bytesToHex(random(16));
        token.password = password(dev);
        return token;
    }

    /** A random password the device's rules accept, for the server's copy; null when it takes none. */
    static String password(DigipassDevice dev) {
        if (!dev.settings.pinSupported) {
            return null;
        }
        int length = Math.max(dev.settings.pinMinLength, dev.settings.pinMaxLength > 0 ? Math.min(8, dev.settings.pinMaxLength) : 8);
        String password;
        do {
            StringBuilder pw = new StringBuilder();
            for (int i = 0; i < length; i++) {
                pw.append((char) ('0' + RANDOM.nextInt(10)));
            }
            password = pw.toString();
        } while (DevicePassword.checkRules(dev, password) != 0);
        return password;
    }

    private static void keep(Registry registry, Registry.Token token, ActivationResponse copy) throws DigipassException {
        if (copy.getReturnCode() != 0) {
            throw new DigipassException(copy.getReturnCode());
        }
        token.staticVector = copy.getStaticVector() != null ? copy.getStaticVector() : registry.staticVector;
        token.dynamicVector = copy.getDynamicVector();
        registry.tokens.put(token.serial, token);
    }

    /**
     * Checks a code the app computed with the token: over the given data field values (data
     * field 1 first; empty ones as the app sends them) or over a secure message, on the
     * application given or any enabled one. Returns the matching code pair (its second value is
     * the host code of a keyed application), or null.
     */
    static CredentialPair check(Registry.Token token, String code, Integer application, String[] values, ActivationMessage message) throws DigipassException {
        if (code == null || code.isEmpty()) {
            return null;
        }
        DigipassDevice dev = DeviceStore.load(token.staticVector, token.dynamicVector);
        try {
            for (Channel channel : Arrays.copyOf(dev.getChannels(), dev.channelCount)) {
                if (!channel.enabled || application != null && channel.index != application) {
                    continue;
                }
                CredentialPair match = check(token, code, channel, values, message);
                if (match != null) {
                    return match;
                }
            }
            return null;
        } finally {
            dev.clearSecrets();
        }
    }

    private static CredentialPair check(Registry.Token token, String code, Channel channel, String[] values, ActivationMessage message) {
        List<String[]> fieldSets = new ArrayList<>();
        fieldSets.add(new String[0]);
        if (message == null) {
            int given = values.length;
            while (given > 0 && (values[given - 1] == null || values[given - 1].isEmpty())) {
                given--;
            }
            add(fieldSets, Arrays.copyOf(values, given));
            String[] sized = Arrays.copyOf(values, channel.fieldCount);
            for (int i = 0; i < sized.length; i++) {
                sized[i] = sized[i] == null ? "" : sized[i];
            }
            add(fieldSets, sized);
        }
        boolean counting = channel.config.counterEnabled;
        long step = timeStep(channel);
        long[] shifts = counting ? new long[]{0} : new long[]{0, -step, step};
        byte[] dynamicVector = token.dynamicVector;
        for (int offset = 0; offset < (counting ? EVENT_WINDOW : 1) && dynamicVector != null; offset++) {
            byte[] next = null;
            for (long shift : shifts) {
                for (String[] fields : fieldSets) {
                    for (int level = -1; level < 256; level++) {
                        CredentialPair pair = compute(token, dynamicVector, channel.index, shift, level, fields, message);
                        if (pair.getReturnCode() != 0) {
                            break;
                        }
                        next = next == null ? pair.getDynamicVector() : next;
                        if (code.equals(pair.getFirst())) {
                            token.dynamicVector = pair.getDynamicVector();
                            return pair;
                        }
                    }
                }
            }
            dynamicVector = next;
        }
        return null;
    }

    private static CredentialPair compute(Registry.Token t, byte[] dv, int app, long shift, int level, String[] fields, ActivationMessage message) {
        if (message != null) {
            return level < 0 ? DigipassSdk.generateMessageResponse(t.staticVector, dv, message, t.password, shift, app, t.key)
                    : DigipassSdk.generateMessageResponse(t.staticVector, dv, message, t.password, shift, app, t.key, (byte) level);
        }
        return level < 0 ? DigipassSdk.generateSignature(t.staticVector, dv, fields, t.password, shift, app, t.key)
                : DigipassSdk.generateSignature(t.staticVector, dv, fields, t.password, shift, app, t.key, (byte) level);
    }

    /** The time step of a clock application, in seconds (as the SDK counts it). */
    private static long timeStep(Channel channel) {
        int exponent = channel.config.timeStepExponent;
        return channel.config.extendedTime && exponent > 7 ? 15L << (exponent % 8) : 8L << exponent;
    }

    private static void add(List<String[]> sets, String[] fields) {
        for (String[] set : sets) {
            if (Arrays.equals(set, fields)) {
                return;
            }
        }
        sets.add(fields);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
