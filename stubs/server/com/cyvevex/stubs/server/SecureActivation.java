package com.cyvevex.stubs.server;

import com.cyvevex.crypto.envelope.cipher.CipherUtil;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.messages.RawMessage;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the server's multi-device activation service (not part of the app): licence
 * registration (R5) and instance activation (R6), the server side of the app's crypto envelope
 * built on the project's own CipherUtil.
 * <p>
 * R5: the registration is checked as for an online activation; the licence of the multi-device
 * static vector (seed "licenceVector") gets the next device index and a new token secret, and the
 * licence message is written (RawMessage kind 0, its payload DigipassSdk.licencePayload, signed
 * with the static key). The envelope: K = CipherUtil.deriveKey(activation password) opens the
 * app's public key X|Y and nonce Nc (AES-CTR, the app's initial vector); the server's key pair
 * comes from CipherUtil.generateKeyPair on the envelope's named curve; S = CipherUtil.agree; the
 * answer carries the server point under K (AES-CTR, IV_s), Ns|Nc under S (AES-CBC, IV_s) and the
 * licence message under S (AES-CBC, its own IV). The curve's name is a hidden string that is not
 * decoded, so the key pair cannot be made: the registration then ends
 * with an error answer and no session is kept.
 * <p>
 * R6: the session of R5 for the registration; the device code must be the derivation code the
 * server's own DigipassSdk.activateLicense computes on the same licence message (for the root
 * status the app used); the nonce the app sends must open under S to Ns; then the instance
 * activation message (kind 1, signed with the token secret) activates the server's copy of the
 * instance (kept as serial#index, active once the app confirms it, R4) and is sent.
 */
final class SecureActivation {

    /** The sessions of registered licences, by registration identifier. */
    static final class Session {
        String serial;
        int deviceIndex;
        byte[] secret;
        String licenceMessage;
        byte[] sharedKey;
        byte[] serverNonce;
        String userId;
    }

    /** The answer's result code when the envelope cannot be made. */
    static final String SESSION_FAILED = "11";

    private SecureActivation() {
    }

    /** R5 and R6; false for another path. */
    static boolean answer(Registry registry, String path, Map<String, String> in, StandInServer.Element root) {
        try {
            if (path.equals("/license/register")) {
                register(registry, in, root);
            } else if (path.equals("/instance/activate")) {
                activateInstance(registry, in, root);
            } else if (path.equals("/admin/licence")) {
                licence(registry, in, root);
            } else if (path.equals("/admin/instance")) {
                instance(registry, in, root);
            } else {
                return false;
            }
        } catch (DigipassException e) {
            fail(root, Requests.BAD_REQUEST, "Token error " + e.getErrorCode());
        } catch (Exception e) {
            fail(root, Requests.BAD_REQUEST, "Secure session failed: " + e);
        }
        return true;
    }

    private static void register(Registry registry, Map<String, String> in, StandInServer.Element root) throws Exception {
        String id = in.get("registrationIdentifier");
        Registry.Registration reg = id == null ? null : registry.registrations.get(id);
        if (reg == null) {
            fail(root, Requests.UNKNOWN_REGISTRATION, "Unknown registration identifier");
        } else if (!empty(reg.authorizationCode) && !reg.authorizationCode.equals(in.get("authorizationCode"))) {
            fail(root, Requests.WRONG_AUTHORIZATION, "Wrong authorization code");
        } else if (reg.serial != null || registry.sessions.containsKey(id)) {
            fail(root, Requests.REGISTRATION_USED, "The registration was already used");
        } else if (registry.licenceVector == null) {
            fail(root, Requests.BAD_REQUEST, "No licence on the server");
        } else if (empty(in.get("publicKey")) || empty(in.get("initialVector"))) {
            fail(root, Requests.BAD_REQUEST, "Missing public key or initial vector");
        } else {
            Session session = newSession(registry, reg.userId);
            byte[] k = CipherUtil.deriveKey(reg.activationPassword, true);
            byte[] client = CipherUtil.cryptNoPadding(false, k, StringUtils.hexToBytes(in.get("publicKey")), StringUtils.hexToBytes(in.get("initialVector")));
            AsymmetricCipherKeyPair pair;
            try {
                pair = CipherUtil.generateKeyPair();
            } catch (RuntimeException e) {
                fail(root, SESSION_FAILED, "Secure session failed: no key pair on the envelope's named curve");
                return;
            }
            ECPublicKeyParameters own = (ECPublicKeyParameters) pair.getPublic();
            ECDomainParameters domain = own.getParameters();
            ECPublicKeyParameters peer = new ECPublicKeyParameters(domain.getCurve().createPoint(
                    new BigInteger(1, Arrays.copyOfRange(client, 0, 32)), new BigInteger(1, Arrays.copyOfRange(client, 32, 64))), domain);
            session.sharedKey = CipherUtil.agree((ECPrivateKeyParameters) pair.getPrivate(), peer);
            session.serverNonce = CipherUtil.randomBytes(8);
            byte[] iv = CipherUtil.randomBytes(16);
            byte[] messageIv = CipherUtil.randomBytes(16);
            byte[] point = concat(BigIntegers.asUnsignedByteArray(32, own.getQ().getAffineXCoord().toBigInteger()),
                    BigIntegers.asUnsignedByteArray(32, own.getQ().getAffineYCoord().toBigInteger()));
            StandInServer.Element answer = root.add("LicenseActivation");
            answer.attributes.put("encryptedServerPublicKey", StringUtils.bytesToHex(CipherUtil.cryptNoPadding(true, k, point, iv)));
            answer.attributes.put("encryptedNonces", StringUtils.bytesToHex(CipherUtil.cryptPadded(true, session.sharedKey,
                    concat(session.serverNonce, Arrays.copyOfRange(client, 64, 68)), iv)));
            answer.attributes.put("generateSessionKeyIV", StringUtils.bytesToHex(iv));
            answer.attributes.put("encryptedLicenseActivationMessage", StringUtils.bytesToHex(CipherUtil.cryptPadded(true, session.sharedKey,
                    session.licenceMessage.getBytes(StandardCharsets.UTF_8), messageIv)));
            answer.attributes.put("licenseActivationMessageIV", StringUtils.bytesToHex(messageIv));
            answer.attributes.put("userId", reg.userId);
            root.attributes.put("retCode", "0");
            registry.sessions.put(id, session);
        }
    }

    /** A licence session for a user: the licence's next device index, a new token secret and the signed licence message. */
    private static Session newSession(Registry registry, String userId) throws Exception {
        DigipassDevice licence = DeviceStore.loadStatic(registry.licenceVector);
        Session session = new Session();
        session.serial = licence.settings.serialNumber;
        session.deviceIndex = registry.instanceCount(session.serial);
        session.secret = Tokens.random(16);
        session.userId = userId;
        RawMessage message = message(0, RawMessage.ENCRYPTED, session, DigipassSdk.licencePayload(licence.settings.staticKey, session.secret));
        session.licenceMessage = DigipassSdk.signMessage(message, licence.settings.staticKey);
        return session;
    }

    /**
     * Admin request for the scan-only activation (no server request from the app): a licence
     * session for a user; the answer's licence message is what the app scans, its registration
     * identifier names the session for /admin/instance.
     */
    private static void licence(Registry registry, Map<String, String> in, StandInServer.Element root) throws Exception {
        if (empty(in.get("userIdentifier")) || registry.licenceVector == null) {
            fail(root, Requests.BAD_REQUEST, "Missing user identifier or no licence on the server");
            return;
        }
        Session session = newSession(registry, in.get("userIdentifier"));
        String id = "L" + session.serial + "-" + session.deviceIndex;
        registry.sessions.put(id, session);
        root.attributes.put("retCode", "0");
        root.attributes.put("registrationIdentifier", id);
        root.attributes.put("licenceMessage", session.licenceMessage);
    }

    /** Admin request for the scan-only activation: the instance activation message for the device code the app shows. */
    private static void instance(Registry registry, Map<String, String> in, StandInServer.Element root) throws Exception {
        Session session = registry.sessions.get(in.get("registrationIdentifier"));
        String instance = session == null ? null : instanceMessage(registry, session, in.get("deviceCode"), null);
        if (session == null) {
            fail(root, Requests.UNKNOWN_REGISTRATION, "No licence session for this identifier");
        } else if (instance == null) {
            fail(root, Requests.WRONG_CODE, "Wrong device code");
        } else {
            registry.sessions.remove(in.get("registrationIdentifier"));
            root.attributes.put("retCode", "0");
            root.attributes.put("instanceActivationMessage", instance);
        }
    }

    private static void activateInstance(Registry registry, Map<String, String> in, StandInServer.Element root) throws Exception {
        Session session = registry.sessions.get(in.get("registrationIdentifier"));
        if (session == null || !session.serial.equals(in.get("serialNumber"))) {
            fail(root, Requests.UNKNOWN_REGISTRATION, "No licence registration for this identifier and serial number");
            return;
        }
        byte[] nonce = CipherUtil.cryptPadded(false, session.sharedKey, StringUtils.hexToBytes(in.getOrDefault("nonce", "")),
                StringUtils.hexToBytes(in.getOrDefault("initialVector", "")));
        if (!Arrays.equals(nonce, session.serverNonce)) {
            fail(root, Requests.BAD_REQUEST, "Wrong session nonce");
            return;
        }
        String instance = instanceMessage(registry, session, in.get("deviceCode"), in.get("registrationIdentifier"));
        if (instance == null) {
            fail(root, Requests.WRONG_CODE, "Wrong device code");
            return;
        }
        registry.sessions.remove(in.get("registrationIdentifier"));
        registry.registrations.get(in.get("registrationIdentifier")).serial = session.serial;
        root.attributes.put("retCode", "0");
        StandInServer.Element answer = root.add("InstanceActivation");
        answer.attributes.put("instanceActivationMessage", instance);
        answer.attributes.put("userId", session.userId);
    }

    /**
     * The instance activation message of a session for the device code the app computed (null when
     * the code is wrong); the server's copy of the instance is kept as serial#index, with the
     * registration it came from (null for the scan-only path).
     */
    private static String instanceMessage(Registry registry, Session session, String deviceCode, String registrationId) throws Exception {
        ActivationMessage licence = DigipassSdk.parseResponse(session.licenceMessage).getMessage();
        Registry.Token token = new Registry.Token();
        token.key = StringUtils.bytesToHex(Tokens.random(16));
        ActivationResponse copy = null;
        for (int rootStatus = 0; rootStatus < 256 && copy == null; rootStatus++) {
            ActivationResponse r = DigipassSdk.activateLicense(licence, registry.licenceVector, token.key, (byte) rootStatus, null);
            copy = r.getReturnCode() == 0 && r.getDerivationCode().equals(deviceCode) ? r : null;
        }
        if (copy == null) {
            return null;
        }
        String instance = DigipassSdk.signMessage(message(1, 0, session, ""), session.secret);
        token.serial = session.serial;
        token.userId = session.userId;
        token.staticVector = registry.licenceVector;
        token.secret = session.secret;
        token.password = Tokens.password(DeviceStore.loadStatic(registry.licenceVector));
        ActivationResponse activated = DigipassSdk.activateInstance(token.staticVector, copy.getDynamicVector(),
                DigipassSdk.parseResponse(instance).getMessage(), token.password, token.key);
        if (activated.getReturnCode() != 0) {
            throw new DigipassException(activated.getReturnCode());
        }
        token.dynamicVector = activated.getDynamicVector();
        token.registrationId = registrationId;
        registry.tokens.put(session.serial + "#" + session.deviceIndex, token);
        return instance;
    }

    private static RawMessage message(int kind, int flags, Session session, String payload) {
        RawMessage message = new RawMessage();
        message.kind = kind;
        message.flags = flags;
        message.sequence = session.deviceIndex;
        message.identifier = session.serial;
        message.nonce = StringUtils.bytesToHex(Tokens.random(8));
        message.payload = payload;
        return message;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void fail(StandInServer.Element root, String code, String message) {
        root.attributes.put("retCode", code);
        root.attributes.put("message", message);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
