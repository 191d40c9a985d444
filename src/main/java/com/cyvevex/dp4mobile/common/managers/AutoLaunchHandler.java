package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.dialogs.AuthPolicy;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.activation2.OtpMessageHandler;

import lombok.SneakyThrows;

import java.util.Hashtable;
import java.util.List;

/**
 * Centralizes the auto launch redirection management.
 */
public class AutoLaunchHandler {

    // Singleton instance
    private static AutoLaunchHandler instance = null;

    /**
     * These fields are null until parseParameters() succeeds. sendErrorCode(), sendOtp() and
     * sendCancel() rely on them being set.
     */
    private String successUrl = null;
    private String errorUrl = null;
    private String cancelUrl = null;
    private String secureMessage = null;

    private AutoLaunchHandler() {
    }

    public static AutoLaunchHandler getInstance() {
        if (instance == null)
            instance = new AutoLaunchHandler();
        return instance;
    }

    /**
     * Retrieve the parameters from the parameters hashtable.
     * @param params the parameters from the activity
     */
    @SneakyThrows
    public void parseParameters(Hashtable<String, String> params) {
        // Every failure, including the CodedExceptions thrown inside, is replaced by a new
        // AutoLaunchError without the cause. @SneakyThrows lets it escape without a throws clause.
        // On failure, fields assigned earlier keep their values.
        try {
            if (params == null || params.isEmpty()) {
                throw new CodedException("AutoLaunchError",
                        ConfigurationManager.getActiveConfig().getAppSettings().getText("AutoLaunchError").getText());
            }

            successUrl = params.get("x-success");
            errorUrl = params.get("x-error");
            cancelUrl = params.get("x-cancel");
            secureMessage = params.get("secure_message");

            // If one of the parameters is missing, throw an error.
            if (StringUtils.isEmpty(successUrl) || StringUtils.isEmpty(errorUrl)
                    || StringUtils.isEmpty(cancelUrl) || StringUtils.isEmpty(secureMessage)) {
                throw new CodedException("AutoLaunchError",
                        ConfigurationManager.getActiveConfig().getAppSettings().getText("AutoLaunchError").getText());
            }

            // Decoding comes before the allow-list check, so the check sees the decoded URLs.
            // secureMessage is not decoded.
            successUrl = decodeUrl(successUrl);
            errorUrl = decodeUrl(errorUrl);
            cancelUrl = decodeUrl(cancelUrl);

            //Check if the URL match an allowed URL
            if (!isAllowedUrl(successUrl) || !isAllowedUrl(errorUrl)
                    || !isAllowedUrl(cancelUrl)) {
                throw new CodedException("AutoLaunchError",
                        ConfigurationManager.getActiveConfig().getAppSettings().getText("AutoLaunchError").getText());
            }
        } catch (Exception e) {
            throw new CodedException("AutoLaunchError",
                    ConfigurationManager.getActiveConfig().getAppSettings().getText("AutoLaunchError").getText());
        }
    }

    /**
     * Start the secure transaction.
     */
    public void startSecureTransaction() {
        // Error 2 when AuthPolicy.isMultiDeviceActivation() is false. Error 4 when there is no ready first
        // device.
        if (!AuthPolicy.isMultiDeviceActivation()) {
            sendErrorCode(2);
            return;
        } else if (!AuthPolicy.hasReadyFirstDevice()) {
            sendErrorCode(4);
            return;
        }

        // Start a secure transaction
        OperationListener screen = FlowManager.getInstance().getScreen();
        String type = ConfigurationManager.getActiveConfig().getAppSettings().getSecureTransactionName();

        List<Object> values = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        // Find the secure transaction matching the configured name
        int secureMessageID = 0;
        // The last name match wins. With no match, index 0 is used.
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value instanceof SecureTransaction) {
                SecureTransaction st = (SecureTransaction) value;
                if (st.getName().compareToIgnoreCase(type) == 0) {
                    secureMessageID = i;
                }
            }
        }

        OtpMessageHandler messageHandler = new OtpMessageHandler(screen, secureMessageID);
        FlowManager.getInstance().setCurrentStep(messageHandler);

        messageHandler.setInputMessage(secureMessage);
        messageHandler.start();
    }

    /**
     * Sends redirection to success
     */
    public void sendOtp(String otp) {
        MessageTemplate mt = new MessageTemplate();
        mt.setUrl(successUrl);
        // The OTP reaches the URL only if successUrl contains "%_OTP_%".
        TextUtils2.replaceInValues(mt, "%_OTP_%", otp);
        dispatch(mt);
    }

    /**
     * Sends redirection to the cancel url.
     */
    public void sendCancel() {
        redirect(cancelUrl);
    }

    /**
     * Creates a redirection with the error code.
     */
    public void handleError(CodedException exc) {
        sendErrorCode(errorCodeOf(exc.getCode()));
    }

    /**
     * Creates a redirection with the error code.
     */
    public void sendErrorCode(int errorCode) {
        // "ErrorCode=N" is joined with "?" when errorUrl has no query yet, and with "&" when it
        // does.
        StringBuffer error = new StringBuffer(errorUrl);
        if (errorUrl.indexOf("?") == -1) {
            error.append('?');
        } else {
            error.append('&');
        }

        error.append("ErrorCode=").append(errorCode);
        redirect(error.toString());
    }

    /**
     * Redirects the activity to an URL.
     *
     * @param page the redirection page
     */
    private void redirect(String page) {
        MessageTemplate mt = new MessageTemplate();
        mt.setUrl(page);
        dispatch(mt);
    }

    /**
     * Dispatch the redirection to activity.
     *
     * @param mt
     */
    private void dispatch(MessageTemplate mt) {
        try {
            FlowManager.getInstance().processAction(mt);
        } catch (CodedException e) {
            // Dispatch failures are shown on the current screen and not thrown to the caller.
            FlowManager.getInstance().getScreen().onResponse(new ErrorState(e));
        }
    }

    /**
     * Decode the given url.
     *
     * @param src url to decode
     * @return The clear URL
     */
    private String decodeUrl(String src) {
        src = TextUtils2.urlDecode(src);

        // In case the URL have been encoded twice, decode again.
        if (src.indexOf("%3A%2F%2F") != -1) {
            // Decoded at most twice, and the second time only while an encoded "://" remains.
            src = TextUtils2.urlDecode(src);
        }
        return src;
    }

    /**
     * Determines if the url given starts with one of the configured redirection URLs.
     *
     * @param url the url to check.
     * @return true is this url is an allowed URL
     */
    private boolean isAllowedUrl(String url) {
        List<MessageTemplate> list = ConfigurationManager.getActiveConfig().getAppSettings().getMessages();
        boolean allowed = false;
        for (int i = 0; i < list.size(); i++) {
            if (matchesPrefix(url, list.get(i).getUrl())) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    /**
     * Determines if the url starts with the given prefix, making sure a prefix ending
     * inside the host part is followed by the end of the host.
     *
     * @param url the url to check.
     * @param prefix the configured redirection URL.
     * @return true if the url matches the prefix.
     */
    private static boolean matchesPrefix(String url, String prefix) {
        if (!url.startsWith(prefix)) {
            return false;
        }
        int authority = prefix.indexOf("://");
        if (authority == -1 || prefix.length() == authority + 3
                || prefix.indexOf('/', authority + 3) != -1) {
            return true;
        }
        if (url.length() == prefix.length()) {
            return true;
        }
        char next = url.charAt(prefix.length());
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Maps an error code to the code sent in the error redirection.
     */
    private int errorCodeOf(String errorCode) {
        // Codes with no mapping, including a null code, are sent as 1.
        if ("RootDetection".equals(errorCode)) {
            return 3;
        } else if ("TransactionMessageImageNotValid".equals(errorCode) ||
                "TransactionMessageNotValid".equals(errorCode)) {
            return 5;
        } else if ("TransactionMessageLicenseIncorrect".equals(errorCode)) {
            return 6;
        } else if ("TransactionMessageSignatureNotValid".equals(errorCode)) {
            return 7;
        } else if ("ApplicationLocked".equals(errorCode)) {
            return 8;

        } else if ("SVModified".equals(errorCode) ||
                "TransactionMessageCryptoApplicationIndexIncorrect".equals(errorCode)) {
            return 2;
        } else {
            return 1;
        }
    }
}
