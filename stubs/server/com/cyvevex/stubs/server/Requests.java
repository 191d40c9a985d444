package com.cyvevex.stubs.server;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the server's activation, validation and transaction services (not part of the
 * app): the answers to the online activation (R3a), its confirmation (R4), code validation (R7),
 * the pending transactions (R8 list, R9 accept, R10 reject), and the admin requests a run uses to
 * make registrations, offline tokens and transactions. Request parameters are the names the
 * shipped profiles' templates give; every answer is computed from them and the {@link Registry}.
 */
final class Requests {

    static final String UNKNOWN_REGISTRATION = "2";
    static final String WRONG_AUTHORIZATION = "3";
    static final String REGISTRATION_USED = "4";
    static final String UNKNOWN_SERIAL = "5";
    static final String WRONG_USER = "6";
    static final String WRONG_CODE = "7";
    static final String NOT_ACTIVE = "8";
    static final String UNKNOWN_TRANSACTION = "9";
    static final String BAD_REQUEST = "10";

    private Requests() {
    }

    /** Answers the requests of this class; false for another path. */
    static boolean answer(Registry registry, String path, Map<String, String> in, StandInServer.Element root) {
        try {
            switch (path) {
                case "/activation/nonce":
                    activationData(registry, in, root);
                    return true;
                case "/activation/confirm":
                    confirm(registry, in, root);
                    return true;
                case "/otp/validate":
                case "/signature/validate":
                case "/securetransaction/validate":
                    validate(registry, in, root);
                    return true;
                case "/tds/list":
                    list(registry, in, root);
                    return true;
                case "/tds/validate":
                case "/tds/reject":
                    decide(registry, in, root, path.equals("/tds/validate"));
                    return true;
                case "/admin/registration":
                    StandInServer.result(root.attributes, registry.addRegistration(in.get("registrationIdentifier"),
                            in.get("userIdentifier"), in.get("authorizationCode"), in.get("activationPassword")));
                    return true;
                case "/admin/token":
                    offlineToken(registry, in, root);
                    return true;
                case "/admin/transaction":
                    addTransaction(registry, in, root);
                    return true;
                default:
                    return false;
            }
        } catch (DigipassException e) {
            fail(root, BAD_REQUEST, "Token error " + e.getErrorCode());
            return true;
        } catch (RuntimeException e) {
            fail(root, BAD_REQUEST, "Bad request: " + e);
            return true;
        }
    }

    /** R3a: checks the registration, issues its token and answers the activation data. */
    private static void activationData(Registry registry, Map<String, String> in, StandInServer.Element root) throws DigipassException {
        String id = in.get("registrationIdentifier");
        Registry.Registration reg = id == null ? null : registry.registrations.get(id);
        String user = in.get("userIdentifier");
        if (reg == null) {
            fail(root, UNKNOWN_REGISTRATION, "Unknown registration identifier");
        } else if (!empty(user) && !user.equals(reg.userId)) {
            fail(root, WRONG_USER, "The registration belongs to another user");
        } else if (!empty(reg.authorizationCode) && !reg.authorizationCode.equals(in.get("authorizationCode"))) {
            fail(root, WRONG_AUTHORIZATION, "Wrong authorization code");
        } else if (reg.serial != null) {
            fail(root, REGISTRATION_USED, "The registration was already used");
        } else if (registry.staticVector == null) {
            fail(root, BAD_REQUEST, "No activation settings on the server");
        } else {
            String data = Tokens.issueOnline(registry, id, reg, in.get("nonce"));
            root.attributes.put("retCode", "0");
            StandInServer.Element activation = root.add("Activation");
            activation.attributes.put("xfad", data);
            activation.attributes.put("userId", reg.userId);
        }
    }

    /**
     * R4: the code the new token made proves its activation; the token becomes active. The
     * registration identifier must be the token's (none for a token issued for offline activation).
     */
    private static void confirm(Registry registry, Map<String, String> in, StandInServer.Element root) throws DigipassException {
        Registry.Token token = token(registry, in, root, false);
        if (token == null) {
            return;
        }
        String id = in.get("registrationIdentifier");
        if (!Objects.equals(empty(id) ? null : id, token.registrationId)) {
            fail(root, UNKNOWN_REGISTRATION, "The serial number was not issued for this registration");
            return;
        }
        if (!empty(in.get("nonce"))) {
            fail(root, BAD_REQUEST, "No secure activation session for this serial number");
            return;
        }
        String code = empty(in.get("otp")) ? in.get("derivationCode") : in.get("otp");
        String app = in.get("cryptoAppIndex");
        CredentialPair pair = Tokens.check(token, code, empty(app) ? null : Integer.valueOf(app), new String[]{in.get("challenge")}, null);
        if (pair == null) {
            fail(root, WRONG_CODE, "Wrong one-time password");
            return;
        }
        token.active = true;
        root.attributes.put("retCode", "0");
        root.attributes.put("message", "Activation of " + token.serial + " confirmed");
    }

    /** R7: checks a one-time password, response, data-field signature or secure message signature. */
    private static void validate(Registry registry, Map<String, String> in, StandInServer.Element root) throws DigipassException {
        Registry.Token token = token(registry, in, root, true);
        if (token == null) {
            return;
        }
        ActivationMessage message = null;
        if (!empty(in.get("message"))) {
            MessageResponse parsed = DigipassSdk.parseResponse(in.get("message"));
            if (parsed.getReturnCode() != 0) {
                fail(root, BAD_REQUEST, "Invalid secure message");
                return;
            }
            message = parsed.getMessage();
        }
        List<String> fields = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            fields.add(in.getOrDefault("dtf" + i, ""));
        }
        String[] values = fields.stream().allMatch(String::isEmpty) ? new String[]{in.get("challenge")} : fields.toArray(new String[0]);
        CredentialPair pair = Tokens.check(token, in.get("otp"), null, values, message);
        if (pair == null) {
            fail(root, WRONG_CODE, "Wrong code");
            return;
        }
        accepted(root, "Code of " + token.serial + " accepted", pair);
    }

    /** R8: after the one-time password, the transactions waiting for the token's user. */
    private static void list(Registry registry, Map<String, String> in, StandInServer.Element root) throws DigipassException {
        Registry.Token token = token(registry, in, root, true);
        if (token == null) {
            return;
        }
        if (Tokens.check(token, in.get("otp"), null, new String[0], null) == null) {
            fail(root, WRONG_CODE, "Wrong one-time password");
            return;
        }
        root.attributes.put("retCode", "0");
        StandInServer.Element list = root.add("PendingTransactions");
        for (Registry.Transaction t : registry.pendingFor(token)) {
            StandInServer.Element item = list.add("Transaction");
            item.attributes.put("identifier", t.identifier);
            item.attributes.put("name", encode(t.name));
            for (int i = 0; i < t.fields.size(); i++) {
                StandInServer.Element field = item.add("Field");
                field.attributes.put("value", encode(t.fields.get(i)));
                field.attributes.put("dtfIndex", Integer.toString(i + 1));
            }
        }
    }

    /** R9 (accept: the signature over the transaction's fields must match) and R10 (reject). */
    private static void decide(Registry registry, Map<String, String> in, StandInServer.Element root, boolean accept) throws DigipassException {
        Registry.Token token = token(registry, in, root, true);
        if (token == null) {
            return;
        }
        List<Registry.Transaction> pending = registry.pendingFor(token);
        Registry.Transaction transaction = null;
        for (Registry.Transaction t : pending) {
            transaction = t.identifier.equals(in.get("transactionIdentifier")) ? t : transaction;
        }
        if (transaction == null) {
            fail(root, UNKNOWN_TRANSACTION, "Unknown transaction");
            return;
        }
        if (!accept) {
            pending.remove(transaction);
            root.attributes.put("retCode", "0");
            root.attributes.put("message", "Transaction " + transaction.name + " rejected");
            return;
        }
        CredentialPair pair = Tokens.check(token, in.get("otp"), null, transaction.fields.toArray(new String[0]), null);
        if (pair == null) {
            fail(root, WRONG_CODE, "Wrong signature");
            return;
        }
        pending.remove(transaction);
        accepted(root, "Transaction " + transaction.name + " accepted", pair);
    }

    /**
     * Admin: a token for offline activation, its serial number and activation code; with a serial
     * number, a new activation code for that token of the user (a reactivation).
     */
    private static void offlineToken(Registry registry, Map<String, String> in, StandInServer.Element root) throws DigipassException {
        String user = in.get("userIdentifier");
        if (empty(user) || registry.staticVector == null) {
            fail(root, BAD_REQUEST, "Missing user identifier or activation settings");
            return;
        }
        Registry.Token token = empty(in.get("serialNumber")) ? null : token(registry, in, root, false);
        if (token == null && !empty(in.get("serialNumber"))) {
            return;
        }
        String[] issued = Tokens.issueOffline(registry, user, token);
        root.attributes.put("retCode", "0");
        root.attributes.put("serialNumber", issued[0]);
        root.attributes.put("activationCode", issued[1]);
    }

    /** Admin: queues a transaction (name, dtf1..dtf8) for a user. */
    private static void addTransaction(Registry registry, Map<String, String> in, StandInServer.Element root) {
        List<String> parts = new ArrayList<>();
        parts.add(in.getOrDefault("name", ""));
        for (int i = 1; i <= 8 && !empty(in.get("dtf" + i)); i++) {
            parts.add(in.get("dtf" + i));
        }
        Registry.Transaction t = registry.addTransaction(in.get("userIdentifier"), parts);
        if (t == null) {
            fail(root, BAD_REQUEST, "Missing user identifier or data field");
            return;
        }
        root.attributes.put("retCode", "0");
        root.attributes.put("transactionIdentifier", t.identifier);
    }

    /** The token the request names, checked against its user (and active when asked); null after an error answer. */
    private static Registry.Token token(Registry registry, Map<String, String> in, StandInServer.Element root, boolean active) {
        String serial = in.get("serialNumber");
        Registry.Token token = serial == null ? null : registry.tokens.get(serial + "#" + in.get("sequenceNumber"));
        token = token != null || serial == null ? token : registry.tokens.get(serial);
        String user = in.get("userIdentifier");
        if (token == null) {
            fail(root, UNKNOWN_SERIAL, "Unknown serial number");
        } else if (!empty(user) && !user.equals(token.userId)) {
            fail(root, WRONG_USER, "The serial number belongs to another user");
        } else if (active && !token.active) {
            fail(root, NOT_ACTIVE, "The activation of this serial number was not confirmed");
        } else {
            return token;
        }
        return null;
    }

    /** Success with a message and, for an application with a host code, that code to confirm. */
    private static void accepted(StandInServer.Element root, String message, CredentialPair pair) {
        root.attributes.put("retCode", "0");
        root.attributes.put("message", message);
        if (pair.getSecond() != null) {
            root.attributes.put("confirmationCode", pair.getSecond());
        }
    }

    private static void fail(StandInServer.Element root, String code, String message) {
        root.attributes.put("retCode", code);
        root.attributes.put("message", message);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
