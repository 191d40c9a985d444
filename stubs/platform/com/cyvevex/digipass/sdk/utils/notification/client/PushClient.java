package com.cyvevex.digipass.sdk.utils.notification.client;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the push client (the push service and its client library cannot be had here).
 * Registration gives a token made from the app's own identity (package name, Android ID) and the
 * sender id; a notification is an intent carrying its payload in the extra
 * {@link #EXTRA_CONTENT}, the way the start command's {@code push TEXT} delivers one.
 */
public final class PushClient {

    public static final String EXTRA_CONTENT = "notification_content";

    private PushClient() {
    }

    /** Registers the app with the sender and returns its registration token. */
    public static String register(Context context, String senderId) throws com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException {
        if (context == null || senderId == null || senderId.length() == 0) {
            throw new com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException("No sender to register with");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String identity = context.getPackageName() + "|" + androidId + "|" + senderId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02X", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException(e.getMessage());
        }
    }

    /** Whether the intent is a notification. */
    public static boolean isNotification(Intent intent) throws com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException {
        return intent != null && intent.hasExtra(EXTRA_CONTENT);
    }

    /** The notification's payload. */
    public static String getNotification(Intent intent) throws com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException {
        if (!isNotification(intent)) {
            throw new com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException("Not a notification");
        }
        return intent.getStringExtra(EXTRA_CONTENT);
    }
}
