/*
 * Holds the settings and keyed strings for a screen that retrieves pending transactions, lists
 * them and shows one's details, built on ActivationBase. The constructor clears its flags, creates
 * separate MessageTemplate instances for the list and the details, and creates an OtpSettings
 * marked required. It then registers texts, default colors, buttons and errors through inherited
 * methods. The list, details and settings objects have no setters, so callers change them in place
 * through their getters. The remaining members are plain accessors that store values as given.
 */
package com.cyvevex.dp4mobile.common.config;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class TransactionDataSigning
extends ActivationBase {

	/**
	 * id is left null. pendingCount and selectedIndex start at 0 from Java defaults, so
	 * selectedIndex is 0 whether or not any transaction is pending.
	 */
	private String id;
	/**
	 * pendingCount and selectedIndex are not tied together: each setter stores any int, so
	 * lowering the count from 3 to 1 leaves an index of 2 unchanged.
	 */
	private int pendingCount;
	private int selectedIndex;
	private boolean autoCheck;
	private boolean reviewed;
	private boolean rejected;
	private MessageTemplate listConfig;
	private MessageTemplate detailsConfig;
	private boolean loading;
	private OtpSettings settings;
	private boolean signing;
	/**
	 * Slot rules and the Accept/Deny buttons; all off until set.
	 */
	private boolean firstFlagRequired;
	private boolean secondFlagRequired;
	private boolean secondOptional;
	private boolean acceptDenyEnabled;

	/**
	 * Constructor of the TransactionDataSigning
	 */
	public TransactionDataSigning() {

		// The explicit false assignments that follow repeat Java's defaults for these booleans.
		super("Transaction Data Signing", "Transaction Data Signing");

		this.autoCheck = false;
		this.reviewed = false;
		this.rejected = false;
		this.listConfig = new MessageTemplate();
		this.detailsConfig = new MessageTemplate();
		this.loading = false;
		this.settings = new OtpSettings();
		// OtpSettings starts with required false, so this is the one default this class overrides;
		// the others (enabled true, timeout 60, visible true) stay as OtpSettings sets them.
		this.settings.setRequired(true);
		this.signing = false;

		addText("TDSChoiceMessage",	"Do you want to check your pending transactions at launch?");
		addText("TDSChoiceAlways",	"Always");
		addText("TDSChoiceNever",	"Never");
		addText("TDSChoiceLater",	"Choose later");
		addText("GetTDSListWaitMessage",	"Retrieving pending transactions, please wait...");
		addText("ResultResponse",		"Generated response:");
		addText("ResultHostCode",		"Server response:");
		addText("SerialNumber",			"Serial number: ");
		addText("ResultRemainingTime",	"Remaining time");
		addText("ClipboardCopyResponse",		"Response copied to clipboard");
		addText("ClipboardCopyHostCode",		"Server response copied to clipboard");
		addText("ClipboardCopySerial",		"Serial copied to clipboard");
		addText("TransactionRejectionWaitMessage",	"Rejecting the transaction, please wait...");
		addText("TransactionValidationtWaitMessage",	"Validating the transaction, please wait...");
		addText("ReceivedHostCode",		"Server response: ");
		addText("BiometricFingerprintRecognitionDescriptionMessage",	"Please authenticate using fingerprint recognition to protect your DIGIPASS");
		addText("BiometricFaceRecognitionDescriptionMessage",	"Please authenticate using face recognition to protect your DIGIPASS");
		addText("WarningMessage",	"Please read carefully the transaction before validating");
		addText("PressOkMessage",	"Press Ok to confirm");

		// All nine colors, including Title, Keys, Values and FreeText, go through addDefaultColor
		// here, whereas SecureTransaction gives those four keys explicit ThemeColors styles.
		addDefaultColor("TDSList");
		addDefaultColor("TDSDetails");
		addDefaultColor("ResultResponse");
		addDefaultColor("ResultHostCode");
		addDefaultColor("SerialNumber");
		addDefaultColor("Title");
		addDefaultColor("Keys");
		addDefaultColor("Values");
		addDefaultColor("FreeText");

		// The Action button is registered here and Accept and Deny further down; all three are
		// added whatever acceptDenyEnabled holds, since this class only stores that flag.
		addButton("Action",	"Go Online!");

		// Only registered here; nothing in this class compares pendingCount with zero.
		addError("TDSListEmpty",	"No transaction pending.");
		addError("TDSInvalidDataFields",	"The data fields contained in the transaction are invalid.");
		addError("TDSInvalidDataFieldsNumber",	"The number of data fields in the transaction is invalid.");
		addError("DataField1TooShort",	"The minimal length for first data field is %_MinLength_%.");
		addError("DataField2TooShort",	"The minimal length for second data field is %_MinLength_%.");
		addError("DataField3TooShort",	"The minimal length for third data field is %_MinLength_%.");
		addError("DataField4TooShort",	"The minimal length for fourth data field is %_MinLength_%.");
		addError("DataField5TooShort",	"The minimal length for fifth data field is %_MinLength_%.");
		addError("DataField6TooShort",	"The minimal length for sixth data field is %_MinLength_%.");
		addError("DataField7TooShort",	"The minimal length for seventh data field is %_MinLength_%.");
		addError("DataField8TooShort",	"The minimal length for eighth data field is %_MinLength_%.");
		addError("DataFieldsNotContiguous",	"One of the data fields is empty between two non empty data fields.");
		addError("DataFieldsCharactersInvalid",	"One of the data fields contains invalid characters.");
		// The %_ErrorCode_% marker is stored verbatim; no substitution happens in this class.
		addError("InternalValidationError",	"Server validation failed : %_ErrorCode_%.");
		addError("BiometricFingerprintRecognitionAuthenticationFailed",	"Authentication Failed.");
		addError("BiometricFaceRecognitionAuthenticationFailed",	"Authentication Failed.");

		addButton("Accept", "Accept");
		addButton("Deny", "Deny");

	}

	/**
	 * @return the pendingCount
	 */
	public int getPendingCount() {
		return pendingCount;
	}

	/**
	 * @param pendingCount the pendingCount to set
	 */
	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	/**
	 * @return the selectedIndex
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * @param selectedIndex the selectedIndex to set
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * @return the rejected
	 */
	public boolean isRejected() {
		return rejected;
	}

	/**
	 * @param rejected the rejected to set
	 */
	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	/**
	 * @return the listConfig
	 */
	public MessageTemplate getListConfig() {
		return listConfig;
	}

	/**
	 * @return the detailsConfig
	 */
	public MessageTemplate getDetailsConfig() {
		return detailsConfig;
	}

	/**
	 * @return the loading
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * @param loading the loading to set
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * @return the settings
	 */
	public OtpSettings getSettings() {
		// Returns the instance created in the constructor, with required already true; with no
		// setter, changes made through it stay in this object.
		return settings;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isReviewed() {
		return reviewed;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}

	public boolean isAutoCheck() {
		return autoCheck;
	}

	public void setAutoCheck(boolean autoCheck) {
		this.autoCheck = autoCheck;
	}

	/**
	 * @return the signing
	 */
	public boolean isSigning() {
		return signing;
	}

	/**
	 * @param signing the signing to set
	 */
	public void setSigning(boolean signing) {
		this.signing = signing;
	}

	public boolean requiresFirstFlag() { return firstFlagRequired; }
	public void setFirstFlagRequired(boolean firstFlagRequired) { this.firstFlagRequired = firstFlagRequired; }
	/**
	 * secondFlagRequired and secondOptional are stored independently, so both can be true at once;
	 * nothing here checks them together.
	 */
	public boolean requiresSecondFlag() { return secondFlagRequired; }
	public void setSecondFlagRequired(boolean secondFlagRequired) { this.secondFlagRequired = secondFlagRequired; }
	public boolean isSecondOptional() { return secondOptional; }
	public void setSecondOptional(boolean secondOptional) { this.secondOptional = secondOptional; }
	public boolean isAcceptDenyEnabled() { return acceptDenyEnabled; }
	public void setAcceptDenyEnabled(boolean acceptDenyEnabled) { this.acceptDenyEnabled = acceptDenyEnabled; }
}
