package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.OtpSettings;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class PostdHelper
{
    private static boolean postdFound;
    private static boolean checked;
    
    /**
     * The result is cached in static fields after the first call, so later config changes are not
     * seen. Only confirmed ActionConfig layouts and non-disabled TransactionDataSigning layouts
     * are searched.
     */
    public static boolean isPostdEnabled() {
        if (!PostdHelper.checked) {
            final List<MessageTemplate> list = new ArrayList<MessageTemplate>();
            final List<Object> actions = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
            for (int i = 0; i < actions.size(); ++i) {
                final Object item = actions.get(i);
                if (item instanceof ActionConfig) {
                    final OtpSettings settings = ((ActionConfig)item).getSettings();
                    if (!settings.isConfirmed()) {
                        continue;
                    }
                    list.add(settings.getLayout());
                }
                else {
                    if (!(item instanceof TransactionDataSigning)) {
                        continue;
                    }
                    final TransactionDataSigning transactionDataSigning = (TransactionDataSigning)item;
                    if (!transactionDataSigning.getSettings().isEnabled()) {
                        continue;
                    }
                    list.add(transactionDataSigning.getSettings().getLayout());
                }
            }
            for (int j = 0; j < list.size(); ++j) {
                if (TextUtils2.containsText(list.get(j), ";postd=")) {
                    PostdHelper.postdFound = true;
                    break;
                }
            }
            PostdHelper.checked = true;
        }
        return PostdHelper.postdFound;
    }
    
    /**
     * The three values are cast to String, and they are only stored when a postd layout exists.
     */
    public static void applyIvrSettings(final Hashtable<String, Object> response) throws CodedException {
        if (isPostdEnabled()) {
            storeIvrSettings((String)response.get("IVRPOSTD"), (String)response.get("IVRPAUSE"), (String)response.get("IVRENABLED"));
        }
    }
    
    /**
     * Does nothing unless the template contains ";postd=".
     */
    public static void appendPostd(final MessageTemplate messageTemplate) {
        if (!TextUtils2.containsText(messageTemplate, ";postd=")) {
            return;
        }
        String postd;
        String pause;
        boolean enabled;
        // stored as postd, pause and enabled flag, separated by "\0"
        final String ivrSettings = AbstractStorageManager.getInstance().getState().getIvr();
        // The postd value runs up to the first "\0", the pause value up to the next "\0", and the
        // rest is the flag. For example, "10\0p0\0true" gives "10", "p0" and enabled.
        if (!StringUtils.isEmpty(ivrSettings) && ivrSettings.indexOf("\0") != -1) {
            final int postdEnd = ivrSettings.indexOf("\0");
            final int pauseStart = postdEnd + 1;
            final int pauseEnd = ivrSettings.indexOf("\0", pauseStart);
            postd = ivrSettings.substring(0, postdEnd);
            pause = ivrSettings.substring(pauseStart, pauseEnd);
            enabled = "true".equals(ivrSettings.substring(pauseEnd + 1));
        }
        else {
            // With nothing stored, the default postd and pause are used, and the setting counts as
            // enabled.
            postd = FlowManager.getInstance().getDefaultPostd();
            pause = FlowManager.getInstance().getDefaultPause();
            enabled = true;
        }
        if (enabled) {
            // No replacement is made when the value equals the placeholder itself.
            if (!";postd=".equals(postd)) {
                TextUtils2.replaceInValues(messageTemplate, ";postd=", postd);
            }
            if (!"p".equals(pause)) {
                TextUtils2.replaceInValues(messageTemplate, "p", pause);
            }
        }
        else {
            // When disabled, both the URL and the body are cut at the first ";postd=", which
            // drops it and everything after.
            final String url = messageTemplate.getUrl();
            messageTemplate.setUrl(url.substring(0, url.indexOf(";postd=")));
            final String body = messageTemplate.getBody();
            messageTemplate.setBody(body.substring(0, body.indexOf(";postd=")));
        }
    }
    
    private static void storeIvrSettings(final String postd, final String pause, final String enabled) throws CodedException {
        // Nothing is saved when the enabled flag is absent and either postd or pause is absent.
        // Otherwise the parts are joined with "\0", which no DTMF value holds, so "A", "B", "true"
        // become "A\0B\0true", and storage is saved at once.
        if (StringUtils.isEmpty(enabled) && (StringUtils.isEmpty(postd) || StringUtils.isEmpty(pause))) {
            return;
        }
        final String ivrSettings = postd + "\0" + pause + "\0" + enabled;
        AbstractStorageManager.getInstance().getState().setIvr(ivrSettings);
        AbstractStorageManager.getInstance().saveStorage();
    }
}
