package com.cyvevex.dp4mobile.common.config;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

/**
 * Configuration of one action. It holds eight data field slots and its own OTP settings, plus the
 * texts, errors, colours and button registered in the constructor under fixed keys.
 */
public class ActionConfig
extends ActivationBase {

	private String name;
	private boolean visible;
	private boolean mandatory;
	private int index;
	private boolean confirmationRequired;
	private FieldSlot[] dataFields;
	private int displayMode;
	private OtpSettings settings;
	private int fieldCount;
	/**
	 * Data fields of type 1 are preset ones only when this is set. The info screen is the one shown
	 * before a code with the data fields is scanned.
	 */
	private boolean presetFields;
	private ActivationBase infoScreen = new ActivationBase("Action");

	/**
	 * Constructor of the ActionConfig
	 */
	public ActionConfig() {

		super("Action", "Action");
		
		this.visible = false;
		this.mandatory = false;
		// The slot array is always eight long and every slot is created here, so getDataFields
		// never holds a null entry. fieldCount (default 2) is kept separately, and nothing here
		// ties it to the array length.
		this.dataFields = new FieldSlot[8];
		for(int i=0; i < 8; i++) 
			this.dataFields[i] = new FieldSlot();
		this.fieldCount = 2;
		this.confirmationRequired = false;
		this.settings = new OtpSettings();
		this.displayMode = 2;

		// There is one input field and one TooShort error per slot, DataField1 to DataField8,
		// matching the eight slots. Keep the field keys, the error keys and the array size in
		// step.
		addInputField("DataField1",			"Data Field 1",						"Enter the first data field value.");
		addInputField("DataField2",			"Data Field 2",						"Enter the second data field value.");
		addInputField("DataField3",			"Data Field 3",						"Enter the third data field value.");
		addInputField("DataField4",			"Data Field 4",						"Enter the fourth data field value.");
		addInputField("DataField5",			"Data Field 5",						"Enter the fifth data field value.");
		addInputField("DataField6",			"Data Field 6",						"Enter the sixth data field value.");
		addInputField("DataField7",			"Data Field 7",						"Enter the seventh data field value.");
		addInputField("DataField8",			"Data Field 8",						"Enter the eighth data field value.");
		addText("ResultResponse",		"Generated response:");
		addText("ResultHostCode",		"Server response:");
		addText("SerialNumber",		"Serial number: ");
		addText("ResultRemainingTime","Remaining time");
		addText("ClipboardCopyResponse",		"Response copied to clipboard");
		addText("ClipboardCopyHostCode",		"Server response copied to clipboard");
		addText("ClipboardCopySerial",		"Serial copied to clipboard");
		addText("InternalValidationWaitMessage",		"Validating the OTP, please wait...");
		addText("BiometricFingerprintRecognitionDescriptionMessage",	"Please authenticate using fingerprint recognition to protect your DIGIPASS");
		addText("BiometricFaceRecognitionDescriptionMessage",			"Please authenticate using face recognition to protect your DIGIPASS");

		addButton("Action",				"Go Online!");

		// %_MinLength_% stays in the text as a placeholder token.
		addError("DataField1TooShort",	"The minimal length for first data field is %_MinLength_%.");
		addError("DataField2TooShort",	"The minimal length for second data field is %_MinLength_%.");
		addError("DataField3TooShort",	"The minimal length for third data field is %_MinLength_%.");
		addError("DataField4TooShort",	"The minimal length for fourth data field is %_MinLength_%.");
		addError("DataField5TooShort",	"The minimal length for fifth data field is %_MinLength_%.");
		addError("DataField6TooShort",	"The minimal length for sixth data field is %_MinLength_%.");
		addError("DataField7TooShort",	"The minimal length for seventh data field is %_MinLength_%.");
		addError("DataField8TooShort",	"The minimal length for eighth data field is %_MinLength_%.");
		addError("DataFieldsNotContiguous",		"One of the data fields is empty between two non empty data fields.");
		addError("DataFieldsCharactersInvalid",	"One of the data fields contains invalid characters.");
		addError("ImageInvalid",		"The flashed image is invalid.");
		addError("BiometricFingerprintRecognitionAuthenticationFailed",	"Authentication Failed.");
		addError("BiometricFaceRecognitionAuthenticationFailed",			"Authentication Failed.");

		addDefaultColor("ResultResponse");
		addDefaultColor("ResultHostCode");
		addDefaultColor("SerialNumber");

	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the mandatory
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}




	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * @return the fields
	 */
	public FieldSlot[] getDataFields() {
		// Returns the live array, not a copy, so writing a slot through it changes this config.
		return this.dataFields;
	}

	/**
	 * @return the confirmationRequired
	 */
	public boolean isConfirmationRequired() {
		return confirmationRequired;
	}

	/**
	 * @param confirmationRequired the confirmationRequired to set
	 */
	public void setConfirmationRequired(boolean confirmationRequired) {
		this.confirmationRequired = confirmationRequired;
	}
	
	/**
	 * @return the settings
	 */
	public OtpSettings getSettings() {
		return settings;
	}

	/**
	 * @return the number of data fields
	 */
	public int getFieldCount() {
		return this.fieldCount;
	}

	/**
	 * @param fieldCount the number of data fields to set
	 */
	public void setFieldCount(int fieldCount) {
		// No range check: values below 0 or above 8 are stored as given.
		this.fieldCount = fieldCount;
	}

	/**
	 * Sets the same value on every data field slot.
	 * @param value the value to set
	 */
	public void setAllFieldValues(int value) {
		// Always writes all eight slots, including those beyond fieldCount.
		for(int i=0;  i < 8; i++)
			this.dataFields[i].setValue(value);
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public boolean hasPresetFields() { return presetFields; }
	public void setPresetFields(boolean presetFields) { this.presetFields = presetFields; }
	public ActivationBase getInfoScreen() { return infoScreen; }
}
