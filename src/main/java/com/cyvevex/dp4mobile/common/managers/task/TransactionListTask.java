/*
 * Builds an OTP message from the user key through TdsMessages, sends it, and validates the
 * returned TRANSACTIONLIST. It stores the list in persistent context, then either selects a single
 * transaction directly or shows the list screen. ValidationState.listingRequested is cleared at
 * the start, and BackgroundTask sets it again if the task fails.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.dialogs.DialogFactory;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.TdsMessages;
import com.cyvevex.dp4mobile.common.managers.activation2.ValidationState;
import com.cyvevex.dp4mobile.common.richtext.StyledText;

import java.util.Hashtable;
import java.util.List;

/**
 * Class used to perform an OTP call to retrieve one or several transactions.
 */
public class TransactionListTask  extends ErrorHandlingTask {

	private Hashtable<String, Object> result;
	
	private TransactionDataSigning transactionFlow;
	
	private String userKey;

	public TransactionListTask(TransactionDataSigning transactionFlow, OperationListener listener, String userKey) {
		this.listener = listener;
		this.userKey = userKey;
		this.transactionFlow = transactionFlow;
	}

	@Override
	protected void doInBackground() throws CodedException {
		
		// Cleared before sending, so a new listing is requested only if this run fails.
		ValidationState.listingRequested = false;
				
		// Run OTP calculation
		MessageTemplate request = TdsMessages.buildOtpMessage(transactionFlow, userKey);
		result = AbstractNetworkManager.getInstance().sendRequest(request, transactionFlow);
		
	}
	
	@Override
	protected void processResult() throws CodedException {
		
		// For signing flows an empty or missing RETCODE is treated as an unparseable reply; other
		// flows skip this check.
		if(transactionFlow.isSigning() && StringUtils.isEmpty((String) result.get("RETCODE"))) {
			throw new CodedException("CouldNotParseHTTPResponse", 
					ConfigurationManager.getActiveConfig().getAppSettings().getText("CouldNotParseHTTPResponse").getText());
		}
		
		List<StyledText> transactionList = (List<StyledText>) result.get("TRANSACTIONLIST");
		
		// Validate the TDS messages
		TdsMessages.validateTdsMessages(transactionFlow, true, transactionList);
		
		// Store TDS message(s) as returned by the server into persistent context
		ContextDataManager.addPersistentContextWithOrigin(transactionList, Type.TRANSACTION_LIST, Origin.SERVER);

		// Display first item of the list if only active transaction
		if (transactionList.size() == 1) {
			// With exactly one transaction, it replaces any previous SELECTED_TRANSACTION and goes
			// to the ValidationState step. Any other size, including zero, opens the list screen.
			StyledText transaction = transactionList.get(0);
			// Select automatically the current transaction
			ContextDataManager.removePersistentContext(Type.SELECTED_TRANSACTION);		
			ContextDataManager.addPersistentContext(transaction, Type.SELECTED_TRANSACTION);
			
			((ValidationState) FlowManager.getInstance().getCurrentStep()).selectTransaction(transaction);

		} else {
			// Display the list of transactions
			listener.onCompletion(DialogFactory.tdsListScreen(transactionFlow, transactionList));
		}
		
	}


}
