/*
 * Checks transaction data signing messages against the active device and fills the text templates
 * shown after an OTP or transaction. validateTdsMessages passes each message to
 * validateSecureChannelMessage when configuration is signing, or else gathers its runs' indexed
 * texts and passes them to validateDataFields. The three build methods take a copy of a configured
 * MessageTemplate and replace tokens with values from the active device, the record selected in
 * FlowManager and their arguments. All of them read AbstractStorageManager.getActiveDevice, and
 * the builders also FlowManager's selected record, so these must be set before the calls.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.activation2.MessageHelper;
import com.cyvevex.dp4mobile.common.managers.activation2.ValidationState;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.richtext.StyledText;
import com.cyvevex.dp4mobile.common.richtext.TextRun;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.RandomSource;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public final class TdsMessages {

    /**
     * Stops at the first message that fails, after earlier messages have passed.
     * ValidationState.cancelOnReturn is set only when a required list is null or empty. With
     * requireSignature false, a null or empty list returns without any check.
     */
    public static void validateTdsMessages(TransactionDataSigning config, boolean requireSignature, List<StyledText> messages) throws CodedException {
        if (requireSignature && (messages == null || messages.isEmpty())) {
            ValidationState.cancelOnReturn = true;
            throw new CodedException("TDSListEmpty", config.getMessage("TDSListEmpty").getLabel());
        } else if (messages != null) {
            for (int itr = 0 ; itr < messages.size() ; itr++) {
                StyledText message = messages.get(itr);
                if (config.isSigning()) {
                    // Signing expects a secure channel message and no data fields
                    if (message.getFooter() != null && message.getRuns().size() <= 0) {
                        validateSecureChannelMessage(config, message.getFooter());
                    } else {
                        throw new CodedException("Integration issue: secure channel message empty or TDS datafields not empty");
                    }
                } else {
                    // When the list comes from ServerResponseParser, the footer is the decoded
                    // secureChannelMessage and the runs are the transaction's nested elements;
                    // this branch wants runs and no footer.
                    if (message.getFooter() == null && message.getRuns().size() > 0) {
                        Hashtable<Integer, String> dataFields = new Hashtable<Integer, String>();
                        for (int fieldIndex = 0 ; fieldIndex < message.getRuns().size() ; fieldIndex++) {
                            TextRun textRun = message.getRuns().get(fieldIndex);
                            int slotIndex = textRun.getIndex();
                            // Runs with a negative index are left out; two runs with the same
                            // index keep the later run's text.
                            if (slotIndex >= 0) {
                                dataFields.put(new Integer(slotIndex), textRun.getText());
                            }
                        }
                        validateDataFields(config, dataFields);
                    } else {
                        throw new CodedException("Integration issue: secure channel message not empty or TDS datafields  empty");
                    }
                }
            }
        }

    }

    /**
     * Checks run in this order: the serial number, then data.isSigned() and data.isDataShown(), then
     * the slot at data.getApplicationIndex(). The first one that fails decides the message.
     */
    private static void validateSecureChannelMessage(TransactionDataSigning config, String secureChannelMessage) throws CodedException {
        ActivationMessage msg = DigipassSdk.parseResponse(secureChannelMessage).getMessage();
        com.cyvevex.messages.parsing.TransactionData data = MessageHelper.buildTransaction(msg, config);
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        if (!msg.identifier.equals(device.getSerialNumber())) {
            throw new CodedException("Integration issue: Serial number inside the message is not coherent with current instance");
        }
        if (!data.isSigned() || !data.isDataShown()) {
            throw new CodedException("Integration issue: show mac and show data must be true");
        }
        // The slot is looked up by the application index carried in the message, not by
        // config.getSelectedIndex() as validateDataFields does.
        if (!RandomSource.isValidLayout(device.findSlot(data.getApplicationIndex()))) {
            throw new CodedException("Integration issue: crypto application is not a secure channel application");
        }
    }

    /**
     * Fills the list template with serial number, decimal sequence number, OTP and, when present,
     * user identifier; unlike the other builders it then passes the result to
     * PostdHelper.appendPostd.
     */
    public static MessageTemplate buildOtpMessage(TransactionDataSigning config, String otp) {
        MessageTemplate message = config.getListConfig().copy();

        TextUtils2.replaceInValues(message, "%_SerialNumber_%", AbstractStorageManager.getActiveDevice().getSerialNumber());
        // The sequence number placeholder takes the active device's sequence number as decimal
        // text.
        TextUtils2.replaceInValues(message, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveDevice().getSequenceNumber()));
        TextUtils2.replaceInValues(message, "%_OTP_%", otp);
        String selectedIdentifier = FlowManager.getInstance().getSelectedRecord().getUserIdentifier();
        // When StringUtils.isEmpty returns true for the identifier, the %_UserIdentifier_% token stays in the
        // message as it is.
        if (!com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(selectedIdentifier)) {
            TextUtils2.replaceInValues(message, "%_UserIdentifier_%", selectedIdentifier);
        }

        PostdHelper.appendPostd(message);

        return message;
    }

    /**
     * Same substitutions as buildOtpMessage applied to the layout template, plus
     * %_TransactionIdentifier_%, and without the PostdHelper step.
     */
    public static MessageTemplate buildOtpTransactionMessage(TransactionDataSigning config, String otp, String transactionId) {
        MessageTemplate message = config.getSettings().getLayout().copy();

        TextUtils2.replaceInValues(message, "%_SerialNumber_%", AbstractStorageManager.getActiveDevice().getSerialNumber());
        TextUtils2.replaceInValues(message, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveDevice().getSequenceNumber()));
        TextUtils2.replaceInValues(message, "%_OTP_%", otp);
        String selectedIdentifier = FlowManager.getInstance().getSelectedRecord().getUserIdentifier();
        if (!com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(selectedIdentifier)) {
            TextUtils2.replaceInValues(message, "%_UserIdentifier_%", selectedIdentifier);
        }
        TextUtils2.replaceInValues(message, "%_TransactionIdentifier_%", transactionId);

        return message;
    }

    /**
     * Fills the details template with serial number, sequence number, user identifier and
     * transaction identifier; no OTP is substituted here.
     */
    public static MessageTemplate buildTransactionMessage(TransactionDataSigning config, String transactionId) {
        MessageTemplate message = config.getDetailsConfig().copy();

        TextUtils2.replaceInValues(message, "%_SerialNumber_%", AbstractStorageManager.getActiveDevice().getSerialNumber());
        TextUtils2.replaceInValues(message, "%_SequenceNumber_%", Integer.toString(
                AbstractStorageManager.getActiveDevice().getSequenceNumber()));
        String selectedIdentifier = FlowManager.getInstance().getSelectedRecord().getUserIdentifier();
        if (!com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(selectedIdentifier)) {
            TextUtils2.replaceInValues(message, "%_UserIdentifier_%", selectedIdentifier);
        }
        TextUtils2.replaceInValues(message, "%_TransactionIdentifier_%", transactionId);

        return message;
    }

    /**
     * Five checks in order: no fields, an index of 0, a gap in 1..n, more fields than the slot
     * allows, then each field's length. For indexes {1,2,4} the size is 3 and index 3 is missing,
     * so TDSInvalidDataFields is thrown.
     */
    private static void validateDataFields(TransactionDataSigning config, Hashtable<Integer, String> readDTFs) throws CodedException {
        if (readDTFs.isEmpty()) {
            throw new CodedException("TDSInvalidDataFieldsNumber", config.getMessage("TDSInvalidDataFieldsNumber").getLabel());
        }
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // Limits come from the slot at config.getSelectedIndex().
        DeviceInfoResponse.SdkApplication application = device.findSlot(config.getSelectedIndex());
        Enumeration<Integer> indexes = readDTFs.keys();
        while (indexes.hasMoreElements()) {
            int currentKey = indexes.nextElement().intValue();
            if (currentKey == 0) {
                throw new CodedException("TDSInvalidDataFields", config.getMessage("TDSInvalidDataFields").getLabel());
            }
        }
        // Data field indexes must run from 1 to the number of fields without gaps
        for (int index = 1; index <= readDTFs.size(); index++) {
            if (!readDTFs.containsKey(new Integer(index))) {
                throw new CodedException("TDSInvalidDataFields", config.getMessage("TDSInvalidDataFields").getLabel());
            }
        }
        // The field count may not exceed application.getDataFieldCount().
        if (readDTFs.size() > application.getDataFieldCount()) {
            // Counts run after the gap check, so fields {1,2,3} against a slot allowing 2 pass the
            // gap check and fail here with TDSInvalidDataFieldsNumber.
            throw new CodedException("TDSInvalidDataFieldsNumber", config.getMessage("TDSInvalidDataFieldsNumber").getLabel());
        }
        // Field k is checked against element k-1 of the minimum and maximum lengths, so field
        // 1 uses element 0. A length equal to either bound passes.
        for (int index = 1; index <= readDTFs.size(); index++) {
            // With maximum lengths {10, 5}, a 6-character field 2 fails; a 5-character one passes.
            String field = readDTFs.get(new Integer(index));
            if (	  field.length() > application.getDataFieldMaxLengths()[index - 1] ||
                    field.length() < application.getDataFieldMinLengths()[index - 1]) {
                throw new CodedException("TDSInvalidDataFields", config.getMessage("TDSInvalidDataFields").getLabel());
            }
        }
    }
}
