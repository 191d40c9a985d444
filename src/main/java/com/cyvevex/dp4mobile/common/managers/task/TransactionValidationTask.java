/*
 * Sends either a rejection or an OTP validation for one transaction to the server, then acts on
 * the reply. doInBackground builds the message and stores the response, and processResult reads
 * RETCODE, TRANSACTIONLIST, MESSAGE and CONFIRMATIONCODE from that stored response, so it relies
 * on doInBackground having run first. ValidationState.suppressListing is raised while the request
 * is prepared and sent, and processResult lowers it. A reply with neither a message nor a
 * confirmation code shows the transaction list or returns to the start; otherwise a text popup is
 * shown.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.dialogs.PopupFactory;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.TdsMessages;
import com.cyvevex.dp4mobile.common.managers.activation2.ValidationState;

import java.util.Hashtable;
import java.util.List;

/**
 * Sends the validation or rejection of a transaction to the server and retrieves the transaction list
 */
public class TransactionValidationTask extends ErrorHandlingTask {

    /**
     * Set by doInBackground and read only by processResult.
     */
    private Hashtable<String, Object> response;
    private String transactionId;
    private String otp;
    private TransactionDataSigning request;
    private boolean reject;

    /**
     * @param listener
     *            The operation listener
     */
    public TransactionValidationTask(TransactionDataSigning request, OperationListener listener, String transactionId) {
        this.listener = listener;
        this.transactionId = transactionId;
        this.request = request;
        // reject makes doInBackground build a rejection request for transactionId. The other
        // constructor sets it false and sends the otp instead.
        this.reject = true;
    }

    /**
     * @param listener
     *            The operation listener
     */
    public TransactionValidationTask(TransactionDataSigning request, OperationListener listener, String otp, String transactionId) {
        this.listener = listener;
        this.otp = otp;
        this.transactionId = transactionId;
        this.request = request;
        this.reject = false;
    }

    @Override
    protected void doInBackground() throws CodedException {
        // Raised before the request is built and sent; processResult sets it back to false.
        ValidationState.suppressListing = true;
        // A rejection is built from transactionId alone, while a validation also carries the otp
        // entered by the user.
        MessageTemplate template = reject ? TdsMessages.buildTransactionMessage(this.request, this.transactionId) : TdsMessages.buildOtpTransactionMessage(request, otp, transactionId);
        response = AbstractNetworkManager.getInstance().sendRequest(template, request);
    }

    @Override
    protected void processResult() throws CodedException {
        // Cleared first, so the flag is already reset even when the RETCODE check below throws.
        ValidationState.suppressListing = false;
        // Only signing requests need RETCODE; a missing or empty value aborts with the configured
        // CouldNotParseHTTPResponse text before the list is examined.
        if (request.isSigning() && StringUtils.isEmpty((String) response.get("RETCODE"))) {
            throw new CodedException("CouldNotParseHTTPResponse",
                    ConfigurationManager.getActiveConfig().getAppSettings().getText("CouldNotParseHTTPResponse").getText());
        }
        // TRANSACTIONLIST may be absent, and the checks below treat a null list like an empty one.
        List tdsList = (List) response.get("TRANSACTIONLIST");
        TdsMessages.validateTdsMessages(request, false, tdsList);

        String message = (String) response.get("MESSAGE");
        String confirm = (String) response.get("CONFIRMATIONCODE");

        // The list screen or the return to start is reached only when the server sent neither
        // text; either value switches to the popup branch.
        if (StringUtils.isEmpty(message) && StringUtils.isEmpty(confirm)) {
            if (tdsList != null && !tdsList.isEmpty()) {
                // Received the list of transactions
                // Save the list in the context data
                ContextDataManager.addPersistentContextWithOrigin(tdsList, ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER);
                // Display transaction list to user
                listener.onCompletion(DialogFactory.tdsListScreen(request, tdsList));
            } else {
                // Empty transaction list, go back to the start
                FlowManager.getInstance().attachScreen(listener);
                FlowManager.getInstance().goToStart();
            }
        } else {
            // Message and/or confirmation code have been received
            // Display it to the user
            StringBuffer msg = new StringBuffer();
            if (!StringUtils.isEmpty(message)) {
                msg.append(message);
            }
            if (!StringUtils.isEmpty(confirm)) {
                // The newline goes in only when both parts exist, so MESSAGE "Done" with
                // CONFIRMATIONCODE "123" gives "Done", a newline, the ResultHostCode label value,
                // then "123".
                if (!StringUtils.isEmpty(message)) {
                    msg.append('\n');
                }
                msg.append(request.getLabel("ResultHostCode").getValue());
                msg.append(confirm);
            }
            // Save transaction list if received
            if (tdsList != null && !tdsList.isEmpty()) {
                ContextDataManager.addPersistentContextWithOrigin(tdsList, ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER);
            }
            listener.onResponse(PopupFactory.textMessage(msg.toString()));

            // Set only on this popup path, not when the list screen is shown or the flow returns
            // to start.
            ValidationState.listingRequested = true;
        }
    }
}
