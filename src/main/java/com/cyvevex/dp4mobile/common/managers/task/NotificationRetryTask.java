package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.c.a.settings.AppSettings;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;

import java.util.Hashtable;

/**
 * Sends a request carrying the notification identifier derived from a push token for one record, and
 * keeps that token on the record only when the server answers RETCODE "0". Any error schedules a new
 * task with double the delay.
 */
public class NotificationRetryTask extends NoOpTask {
    private String resultCode;
    private ActivationState record;
    private String identifier;
    private int retryDelay;

    public NotificationRetryTask(ActivationState record, String identifier, int retryDelay) {
        this.record = record;
        this.identifier = identifier;
        this.retryDelay = retryDelay;
    }

    @Override
    protected void doInBackground() throws CodedException {
        ActivationMessage msg = PasswordManager.deriveKey(record, identifier);
        // When deriveKey returns null nothing is sent, resultCode stays null and processResult
        // leaves the record unchanged.
        if (msg != null) {
            MessageTemplate template = ConfigurationManager.getActiveConfig().getNotificationSettings().getParameters().copy();
            DigipassDevice device = AbstractStorageManager.createDevice(record);
            TextUtils2.replaceInValues(template, "%_NotificationIdentifier_%", msg.notificationIdentifier);
            TextUtils2.replaceInValues(template, "%_SerialNumber_%", device.getName());
            TextUtils2.replaceInValues(template, "%_SequenceNumber_%", String.valueOf(device.getSequenceNumber()));
            TextUtils2.replaceInValues(template, "%_UserIdentifier_%", record.getUserIdentifier());
            AppSettings settings = ConfigurationManager.getActiveConfig().getAppSettings();
            Hashtable<String, Object> resp = AbstractNetworkManager.getInstance().sendRequest(template, settings);
            // A null response leaves resultCode null, so the identifier is kept.
            resultCode = resp != null ? (String) resp.get("RETCODE") : null;
        }
    }

    @Override
    protected void processResult() throws CodedException {
        // Only the exact string "0" counts as success. The token is kept before saving so
        // the next start does not register it again.
        if (resultCode != null && "0".equals(resultCode)) {
            record.setNotificationId(identifier);
            AbstractStorageManager.getInstance().saveStorage();
        }
    }

    @Override
    protected void handleError(Throwable t) {
        retryWithBackoff();
    }

    protected void retryWithBackoff() {
        try {
            // retryDelay is in milliseconds. The interrupt is swallowed so the cancel check below
            // still runs.
            Thread.sleep(retryDelay);
        } catch (InterruptedException e) {}
        if (!isCancelled()) {
            // Each retry doubles the delay: 1000 ms gives 2000, then 4000.
            new NotificationRetryTask(record, this.identifier, retryDelay * 2).execute(NotificationRetryTask.class.getName(), null, null);
        }
    }
}
