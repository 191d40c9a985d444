/*
 * Builds the dialog objects used for confirmations and messages. Most methods read localized
 * message and button text from the currently active configuration through ConfigurationManager,
 * wrap it in a Template with a fixed identifier, and add one field per button, each paired with a
 * numeric code. The remaining methods wrap plain text or a CodedException in an ErrorState. The
 * delete and deactivation popups also read the name of the record currently selected in
 * FlowManager, so a record must be selected before they are called. Every call builds a new
 * object; nothing is kept between calls.
 */
package com.cyvevex.dp4mobile.common.dialogs;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.c.a.settings.EnableDialog;
import com.cyvevex.dp4mobile.common.c.a.settings.UpdatePrompt;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ErrorState;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Template;
import com.cyvevex.dp4mobile.common.config.ApplicationList;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.screens.DeleteInstanceScreen;

public final class PopupFactory {

    /**
     * Takes its texts from the passed activation config rather than the active one; Yes gets code
     * 17 and No gets 0, the same pair the other two-button confirmations here use.
     */
    public static Template replaceInstancePopup(LicenseActivation activationConfig) {
        Template popup = new Template("popup_replaceInstance",
                activationConfig.getText("ReplaceInstanceConfirmationMessage").getValue());
        popup.addField(activationConfig.getLabel("Yes").getValue(), 17);
        popup.addField(activationConfig.getLabel("No").getValue(), 0);
        return popup;
    }

    public static Template tdsChoicePopup() {
        ApplicationList applicationListConfig = ConfigurationManager.getActiveConfig().getApplicationList();

        // The item at the application list's current index must be a TransactionDataSigning; any
        // other type makes this cast throw ClassCastException.
        TransactionDataSigning tdsConfig = (TransactionDataSigning) applicationListConfig.getItems().get(applicationListConfig.getIndex());
        Template popup = new Template("popup_tdsChoice",
                tdsConfig.getText("TDSChoiceMessage").getValue());

        // Three choices in a fixed order, coded 5, 6 and 7, instead of the usual two-button pair.
        popup.addField(tdsConfig.getText("TDSChoiceLater").getValue(), 5);
        popup.addField(tdsConfig.getText("TDSChoiceAlways").getValue(), 6);
        popup.addField(tdsConfig.getText("TDSChoiceNever").getValue(), 7);

        return popup;
    }

    public static Template dpplusEnablePopup() {
        EnableDialog enableDialogConfig = ConfigurationManager.getActiveConfig().getAppSettings().getEnableDialog();
        Template popup = new Template("popup_dpplusEnable",
                enableDialogConfig.getText("EnableMessage").getValue());
        popup.addField(enableDialogConfig.getLabel("OK").getValue(), 17);
        popup.addField(enableDialogConfig.getLabel("Cancel").getValue(), 0);
        return popup;
    }

    public static Template deleteInstancePopup() {
        DeleteInstanceScreen deleteScreenConfig = ConfigurationManager.getActiveConfig().getSettingsScreen().getDeleteInstanceScreen();
        // The confirmation text carries a %_InstanceName_% token that is passed to
        // TextUtils2.replaceAll with the selected record's name; getSelectedRecord must not return
        // null here, or the getName call throws NullPointerException.
        String message = TextUtils2.replaceAll(
                deleteScreenConfig.getText("ConfirmationMessage").getValue(),
                "%_InstanceName_%",
                FlowManager.getInstance().getSelectedRecord().getName());
        Template popup = new Template("popup_deleteInstance", message);
        popup.addField(deleteScreenConfig.getLabel("OK").getValue(), 17);
        popup.addField(deleteScreenConfig.getLabel("Cancel").getValue(), 0);
        return popup;
    }

    public static Template deactivationPopup(SecureTransaction transactionConfig) {
        // Same placeholder handling as deleteInstancePopup, but the text comes from the passed
        // transaction config under a different key, and the popup has its own identifier.
        String message = TextUtils2.replaceAll(
                transactionConfig.getText("DeleteInstanceConfirmationMessage").getValue(),
                "%_InstanceName_%",
                FlowManager.getInstance().getSelectedRecord().getName());
        Template popup = new Template("popup_deactivation", message);
        popup.addField(transactionConfig.getLabel("Yes").getValue(), 17);
        popup.addField(transactionConfig.getLabel("No").getValue(), 0);
        return popup;
    }

    public static Template biometricActivationPopup(boolean primary) {
        ActivationBase biometricScreen;

        String message;
        // A true primary picks the fingerprint screen and false picks the face screen; both
        // branches read the same ActivationMessage key, so only the source screen differs.
        if (primary) {
            biometricScreen = ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFingerprintScreen();
            message = biometricScreen.getText("ActivationMessage").getValue();
        } else {
            biometricScreen = ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFaceScreen();
            message = biometricScreen.getText("ActivationMessage").getValue();
        }
        Template popup = new Template("popup_biometricSensorActivation", message);
        popup.addField(biometricScreen.getLabel("Yes").getValue(), 17);
        popup.addField(biometricScreen.getLabel("No").getValue(), 0);
        return popup;
    }

    public static Template biometricDeactivationPopup(boolean primary) {
        ActivationBase biometricScreen;
        String message;
        // Mirrors biometricActivationPopup with the DeactivationMessage key and a separate popup
        // identifier.
        if (primary) {
            biometricScreen = ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFingerprintScreen();
            message = biometricScreen.getText("DeactivationMessage").getValue();
        } else {
            biometricScreen = ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFaceScreen();
            message = biometricScreen.getText("DeactivationMessage").getValue();
        }
        Template popup = new Template("popup_biometricSensorDeactivation", message);
        popup.addField(biometricScreen.getLabel("Yes").getValue(), 17);
        popup.addField(biometricScreen.getLabel("No").getValue(), 0);
        return popup;
    }

    public static ErrorState textMessage(String message) {
        // The message is the first constructor argument and an empty string the second, unlike
        // titledMessage, which passes a title first.
        return new ErrorState(message, "");
    }

    /**
     * Shorthand for the two-argument overload with fatal set to false.
     */
    public static ErrorState messageFromItem(CodedException codedItem) {
        return messageFromItem(codedItem, false);
    }

    public static ErrorState messageFromItem(CodedException codedItem, boolean fatal) {
        ErrorState popup = new ErrorState(codedItem);
        popup.setFatal(fatal);
        return popup;
    }

    public static ErrorState titledMessage(String title, String message) {
        ErrorState popup = new ErrorState(title, message);
        // Only titledMessage marks its popup as retryable; the other ErrorState builders never
        // call setRetryable.
        popup.setRetryable(true);
        return popup;
    }

    public static Template updateAvailablePopup() {
        UpdatePrompt updateConfig = ConfigurationManager.getActiveConfig().getAppSettings().getUpdatePrompt();
        String message = updateConfig.getText("UpdateAvailable").getValue();
        Template popup = new Template("popup_update", message);
        popup.addField(updateConfig.getLabel("Yes").getValue(), 17);
        popup.addField(updateConfig.getLabel("No").getValue(), 0);
        return popup;
    }
}
