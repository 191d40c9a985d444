package com.cyvevex.stubs.server;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The stand-in server's state (not part of the app): its settings, the users and their
 * registrations, the tokens it issued, the transactions waiting for their users' signature and the
 * notification identifiers they registered. Seeded from a small properties file,
 * stubs/server/seed.properties, or the file the system property "standin.seed" names; the admin
 * requests of StandInServer add registrations, offline tokens and transactions while it runs.
 */
public class Registry {

    /** The app version that is current, and the oldest one that may still run. */
    String currentVersion;
    String minimumVersion;
    /** Serial number to notification identifier. */
    final Map<String, String> notifications = new HashMap<>();
    /** Serial numbers of the tokens this server issued. */
    final Map<String, Token> tokens = new HashMap<>();
    /** Registration identifier to the registration a user was given (by letter) for an online activation. */
    final Map<String, Registration> registrations = new HashMap<>();
    /** User identifier to the transactions waiting for the user's signature, oldest first. */
    final Map<String, List<Transaction>> transactions = new HashMap<>();
    /** The static vector (activation settings) of the tokens this server issues: the profile's. */
    byte[] staticVector;
    /** The multi-device static vector whose licence this server registers instances of (the second profile's). */
    byte[] licenceVector;
    /** Licence registrations waiting for their instance activation, by registration identifier. */
    final Map<String, SecureActivation.Session> sessions = new HashMap<>();
    /** Numbers the transactions this server makes. */
    int transactionCount;

    static class Token {
        String userId;
        String serial;
        /** The registration the token was issued for; null for a token issued for offline activation. */
        String registrationId;
        /** The server's own activated copy of the token: its vectors, password and platform key. */
        byte[] staticVector;
        byte[] dynamicVector;
        String password;
        String key;
        /** The token secret its activation gave (the key of its secure messages' MAC). */
        byte[] secret;
        /** Issued online: false until the app confirms the activation with a code of the token. */
        boolean active;
    }

    static class Registration {
        String userId;
        String authorizationCode;
        String activationPassword;
        /** The serial number issued for it; a registration serves one activation. */
        String serial;
    }

    static class Transaction {
        String identifier;
        String name;
        /** The data fields the user signs, in order (data field 1 first). */
        List<String> fields = new ArrayList<>();
    }

    public static Registry load() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("standin.seed", "stubs/server/seed.properties"))) {
            p.load(in);
        }
        Registry r = new Registry();
        r.currentVersion = p.getProperty("version.current");
        r.minimumVersion = p.getProperty("version.minimum");
        String sv = p.getProperty("staticVector");
        r.staticVector = sv == null ? null : StringUtils.hexToBytes(sv);
        String lv = p.getProperty("licenceVector");
        r.licenceVector = lv == null ? null : StringUtils.hexToBytes(lv);
        for (String name : new TreeSet<>(p.stringPropertyNames())) {
            String[] part = name.split("\\.");
            if (part.length == 3 && part[0].equals("registration")) {
                Registration reg = r.registrations.computeIfAbsent(part[1], k -> new Registration());
                String value = p.getProperty(name);
                switch (part[2]) {
                    case "userId": reg.userId = value; break;
                    case "authorizationCode": reg.authorizationCode = value; break;
                    case "activationPassword": reg.activationPassword = value; break;
                    default: break;
                }
            } else if (part.length == 3 && part[0].equals("transaction")) {
                r.addTransaction(part[1], List.of(p.getProperty(name).split("\\|", -1)));
            }
        }
        return r;
    }

    /** Adds a registration (the admin request); an error text when the identifier is taken or a part is missing. */
    String addRegistration(String id, String userId, String authorizationCode, String activationPassword) {
        if (id == null || id.isEmpty() || userId == null || userId.isEmpty()) {
            return "Missing registration identifier or user identifier";
        }
        if (registrations.containsKey(id)) {
            return "Registration identifier already exists";
        }
        Registration reg = new Registration();
        reg.userId = userId;
        reg.authorizationCode = authorizationCode;
        reg.activationPassword = activationPassword;
        registrations.put(id, reg);
        return null;
    }

    /** Queues a transaction for a user: its name, then its data fields. Returns it, or null without a field. */
    Transaction addTransaction(String userId, List<String> nameAndFields) {
        if (userId == null || userId.isEmpty() || nameAndFields.size() < 2) {
            return null;
        }
        Transaction t = new Transaction();
        t.identifier = "T" + (++transactionCount);
        t.name = nameAndFields.get(0);
        t.fields.addAll(nameAndFields.subList(1, nameAndFields.size()));
        transactions.computeIfAbsent(userId, k -> new ArrayList<>()).add(t);
        return t;
    }

    /** The next free device index of a licence: its instances (kept as serial#index) and registrations under way. */
    int instanceCount(String serial) {
        int count = 0;
        for (String key : tokens.keySet()) {
            count += key.startsWith(serial + "#") ? 1 : 0;
        }
        for (SecureActivation.Session session : sessions.values()) {
            count += session.serial.equals(serial) ? 1 : 0;
        }
        return count;
    }

    /** The pending transactions of a token's user (a live list). */
    List<Transaction> pendingFor(Token token) {
        return transactions.computeIfAbsent(token.userId, k -> new ArrayList<>());
    }

    /** "mandatory" below the minimum version, "optional" below the current one, else "no". */
    String updateFor(String version) {
        if (version == null || version.isEmpty()) {
            return "no";
        }
        if (minimumVersion != null && compare(version, minimumVersion) < 0) {
            return "mandatory";
        }
        return currentVersion != null && compare(version, currentVersion) < 0 ? "optional" : "no";
    }

    /** Keeps the notification identifier of a token (or multi-device instance) this server issued; an error text otherwise. */
    String registerNotification(String serial, String sequence, String identifier) {
        if (serial == null || !tokens.containsKey(serial) && !tokens.containsKey(serial + "#" + sequence)) {
            return "Unknown serial number";
        }
        if (identifier == null || identifier.isEmpty()) {
            return "Missing notification identifier";
        }
        notifications.put(serial, identifier);
        return null;
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
