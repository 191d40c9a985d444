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
 * Retrieve the transaction list from the server
 */
public class TransactionListTask2 extends ErrorHandlingTask {

    private Hashtable<String, Object> response;
    private String transactionId;
    private String token;
    private TransactionDataSigning request;
    private boolean fetchAll;

    /**
     * @param l
     *            The operation listener
     */
    public TransactionListTask2(TransactionDataSigning request, OperationListener l, String tds2TxId) {
        this.listener = l;
        this.transactionId = tds2TxId;
        this.request = request;
        // fetchAll makes doInBackground build a fetch-all request for tds2TxId. The other
        // constructor sets it false and fetches by targetHandle instead.
        this.fetchAll = true;
    }

    /**
     * @param l
     *            The operation listener
     */
    public TransactionListTask2(TransactionDataSigning request, OperationListener l, String targetHandle, String tds2TxId) {
        this.listener = l;
        this.token = targetHandle;
        this.transactionId = tds2TxId;
        this.request = request;
        this.fetchAll = false;
    }

    @Override
    protected void doInBackground() throws CodedException {
        // The flag is set before sending and cleared in processResult.
        ValidationState.suppressListing = true;
        MessageTemplate template = fetchAll ? TdsMessages.buildTransactionMessage(this.request, this.transactionId) : TdsMessages.buildOtpTransactionMessage(request, token, transactionId);
        response = AbstractNetworkManager.getInstance().sendRequest(template, request);
    }

    @Override
    protected void processResult() throws CodedException {
        ValidationState.suppressListing = false;
        // For signing requests, an empty or missing RETCODE is treated as an unparseable response.
        // Other requests skip this check.
        if (request.isSigning() && StringUtils.isEmpty((String) response.get("RETCODE"))) {
            throw new CodedException("CouldNotParseHTTPResponse",
                    ConfigurationManager.getActiveConfig().getAppSettings().getText("CouldNotParseHTTPResponse").getText());
        }
        List tdsList = (List) response.get("TRANSACTIONLIST");
        // The list is passed on before MESSAGE or CONFIRMATIONCODE is examined, even when it is
        // null.
        TdsMessages.validateTdsMessages(request, false, tdsList);

        String message = (String) response.get("MESSAGE");
        String confirm = (String) response.get("CONFIRMATIONCODE");

        // With neither a message nor a confirmation code, the list alone decides the outcome. A
        // non-empty list shows the list screen, and a null or empty one returns to start.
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
                // The listener is detached first, and onCompletion is never called on this path.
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
                if (!StringUtils.isEmpty(message)) {
                    // The newline is added only when both parts exist. "Done" and "1234" give
                    // "Done", a newline, the ResultHostCode label, then "1234".
                    msg.append('\n');
                }
                msg.append(request.getLabel("ResultHostCode").getValue());
                msg.append(confirm);
            }
            // Save transaction list if received
            if (tdsList != null && !tdsList.isEmpty()) {
                // On this path the list is saved but not displayed.
                ContextDataManager.addPersistentContextWithOrigin(tdsList, ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER);
            }
            listener.onResponse(PopupFactory.textMessage(msg.toString()));

            // Any message or confirmation code marks validation as failed, even when a list was
            // saved.
            ValidationState.listingRequested = true;
        }
    }
}
