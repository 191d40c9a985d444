package com.cyvevex.stubs.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The stand-in server's state (not part of the app): its settings, the users and their
 * registrations, the tokens it issued and the notification identifiers they registered. Seeded
 * from a small properties file, stubs/server/seed.properties, or the file the system property
 * "standin.seed" names.
 */
public class Registry {

    /** The app version that is current, and the oldest one that may still run. */
    String currentVersion;
    String minimumVersion;
    /** Serial number to notification identifier. */
    final Map<String, String> notifications = new HashMap<>();
    /** Serial numbers of the tokens this server issued. */
    final Map<String, Token> tokens = new HashMap<>();

    static class Token {
        String userId;
    }

    public static Registry load() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("standin.seed", "stubs/server/seed.properties"))) {
            p.load(in);
        }
        Registry r = new Registry();
        r.currentVersion = p.getProperty("version.current");
        r.minimumVersion = p.getProperty("version.minimum");
        return r;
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

    /** Keeps the notification identifier of a token this server issued; an error text otherwise. */
    String registerNotification(String serial, String identifier) {
        if (serial == null || !tokens.containsKey(serial)) {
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
