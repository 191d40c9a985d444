/*
 * Builds the LayoutDescriptor for each screen of the app from the active configuration, the active
 * device and AuthPolicy checks. Most builders start from createLayout, which copies title, header,
 * footer and branding into a fresh layout. Each builder then sets a numeric screen id, adds items
 * in display order and adds commands. Input fields are RequestOptions keyed by a numeric field id
 * and sized from the device or from fixed limits. Menu entries are ProfileRequest buttons whose
 * tag is often a base plus a position. Private helpers build the shared password fields,
 * Cancel/Exit/OK commands, result blocks and display-data blocks, so screens that use them stay
 * alike.
 */
package com.cyvevex.dp4mobile.common.dialogs;

import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.model.config.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.PostActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.ApplicationList;
import com.cyvevex.dp4mobile.common.config.FieldSlot;
import com.cyvevex.dp4mobile.common.config.OtpSettings;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.model.config.activation.FieldDescriptor;
import com.cyvevex.dp4mobile.common.config.model.base.ItemStyle;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;
import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;
import com.cyvevex.dp4mobile.common.config.model.base.ValueModel;
import com.cyvevex.dp4mobile.common.c.a.settings.Branding;
import com.cyvevex.dp4mobile.common.c.a.eula.EulaScreen;
import com.cyvevex.dp4mobile.common.selection.InstanceSelection;
import com.cyvevex.dp4mobile.common.c.a.screens.LabelHolder;
import com.cyvevex.dp4mobile.common.c.a.screens.OnlineHelpScreen;
import com.cyvevex.dp4mobile.common.c.a.screens.StartupScreen;
import com.cyvevex.dp4mobile.common.c.a.screens.ThemeHolder;
import com.cyvevex.dp4mobile.common.screens.AddInstanceScreen;
import com.cyvevex.dp4mobile.common.screens.BiometricFaceScreen;
import com.cyvevex.dp4mobile.common.screens.BiometricFingerprintScreen;
import com.cyvevex.dp4mobile.common.screens.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.screens.DeleteInstanceScreen;
import com.cyvevex.dp4mobile.common.screens.InstanceInfoScreen;
import com.cyvevex.dp4mobile.common.screens.LanguageScreen;
import com.cyvevex.dp4mobile.common.screens.OfflineSyncScreen;
import com.cyvevex.dp4mobile.common.screens.OnlineSyncScreen;
import com.cyvevex.dp4mobile.common.screens.ProviderInfoScreen;
import com.cyvevex.dp4mobile.common.screens.ReactivationSource;
import com.cyvevex.dp4mobile.common.screens.RenameInstanceScreen;
import com.cyvevex.dp4mobile.common.screens.SettingsScreen;
import com.cyvevex.dp4mobile.common.screens.TokenDerivationScreen;
import com.cyvevex.dp4mobile.common.core.dialogs.items.DigipassRequest;
import com.cyvevex.dp4mobile.common.core.dialogs.items.Group;
import com.cyvevex.dp4mobile.common.core.dialogs.items.DevicePair;
import com.cyvevex.dp4mobile.common.core.dialogs.items.NamedEntry;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ProfileRequest;
import com.cyvevex.dp4mobile.common.core.dialogs.items.QualifiedItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.RequestOptions;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ResultWrapper;
import com.cyvevex.dp4mobile.common.core.dialogs.items.SegmentPair;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ExpiringItem;
import com.cyvevex.dp4mobile.common.core.dialogs.items.TextBinding;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ValueWithFlag;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.richtext.StyledText;
import com.cyvevex.dp4mobile.common.richtext.TextRun;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.Notifier;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.LengthRange;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds only static builders and no fields. Each call reads current state from
 * ConfigurationManager, AbstractStorageManager, FlowManager and AuthPolicy, so two calls can
 * return different layouts when that state changes in between.
 */
public final class DialogFactory {

    /**
     * Builds screen 1 from the active application list. Items are walked in configuration order,
     * so buttons and separators appear in the order they are configured. Item kinds that match no
     * branch are skipped silently.
     */
    public static LayoutDescriptor mainScreen() {
        ApplicationList appList = ConfigurationManager.getActiveConfig().getApplicationList();
        LayoutDescriptor layout = createLayout(appList);
        layout.setScreenId(1);

        List<Object> tmpApps = appList.getItems();

        // Separator ids count only label entries and start at 1. For example, the second label
        // gets "text_separator_2" wherever it sits in the list.
        int textCounter = 1;

        for (int i = 0; i < tmpApps.size(); ++i) {
            Object obj = tmpApps.get(i);
            if (obj instanceof ActionConfig) {
                ActionConfig subApp = (ActionConfig) obj;
                // An action appears only when AuthPolicy accepts it and its display mode is 0 or
                // 2; any other mode hides it. Its tag is 100 plus its list index, so an action at
                // index 4 gets tag 104. Hidden entries still use up an index, so the tags can have
                // gaps.
                if (AuthPolicy.isActionValid(subApp) &&
                        (subApp.getDisplayMode() == 2 || subApp.getDisplayMode() == 0)) {
                    ValueModel buttonModel = subApp.getButton();
                    layout.addItem(new ProfileRequest(buttonModel, 100 + i));
                }
            } else if (obj instanceof TransactionDataSigning) {
                TransactionDataSigning tmpTDS = (TransactionDataSigning) obj;
                if (AuthPolicy.isFieldValid(tmpTDS)) {
                    ValueModel buttonModel = tmpTDS.getButton();
                    // Every accepted data signing entry gets the same fixed tag 8, unlike actions,
                    // so the tag alone does not tell two such entries apart.
                    layout.addItem(new ProfileRequest(buttonModel, 8));
                }
            } else if (obj instanceof SecureTransaction) {
                // Secure transaction buttons depend only on AuthPolicy.hasBindingEntry and not on
                // the entry itself. The tag is 500 plus the list index, so index 2 gives 502.
                if (AuthPolicy.hasBindingEntry()) {
                    SecureTransaction tmpST = (SecureTransaction) obj;
                    ValueModel buttonModel = tmpST.getButton();
                    layout.addItem(new ProfileRequest(buttonModel, 500 + i));
                }
            } else if (obj instanceof ThemeHolder) {
                ThemeHolder themeHolder = (ThemeHolder) obj;
                // Theme holders are wrapped as a ResultWrapper with no tag, so they add content
                // but give no selectable id.
                layout.addItem(new ResultWrapper(themeHolder));
            } else if (obj instanceof LabelHolder) {
                LabelHolder labelHolder = (LabelHolder) obj;
                layout.addItem(new TextBinding("text_separator_" + textCounter, labelHolder.getLabel()));
                ++textCounter;
            }
            else if (obj instanceof StartupScreen){
                StartupScreen customItem = (StartupScreen)obj;
                ValueModel buttonModel = customItem.getButton();
                // Startup screen buttons are always added, with no policy check. The tag is 600
                // plus the list index, so index 3 gives 603.
                layout.addItem(new ProfileRequest(buttonModel, 600 + i));
            }
        }

        // The settings button is added after all configured items. It has fixed tag 9, the true
        // flag and the settings screen's menu icon.
        if (AuthPolicy.isSettingsMenuEnabled()) {
            SettingsScreen s = ConfigurationManager.getActiveConfig().getSettingsScreen();
            ValueModel buttonModel = s.getButton();
            ProfileRequest tmpBinding = new ProfileRequest(buttonModel, 9, true, s.getMenuIcon());
            layout.addItem(tmpBinding);
        }

        // The screen becomes modal only when all three hold: the instance list is modal, new
        // instances cannot be created, and instance selection cannot be skipped.
        if (AuthPolicy.isInstanceListModal() && !AuthPolicy.canCreateInstance()
                && !ConfigurationManager.getActiveConfig().getInstanceSelection().isSkippable()) {
            layout.setModal(true);
        }

        // The left side reduces to canAddInstance or canCreateInstance, and back navigation must
        // also be allowed; then the first command is labelled Back, otherwise Exit. Both use
        // command id 0, so only the label differs for the caller.
        if ((AuthPolicy.canAddInstance() || (!AuthPolicy.canAddInstance() && AuthPolicy.canCreateInstance()))
                && AuthPolicy.isBackNavigationAllowed()) {
            ValueWithFlag back = new ValueWithFlag(appList.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        } else {
            ValueWithFlag exit = new ValueWithFlag(appList.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }

        // OK uses command id 23 with the true flag. The same pair appears on the other list-style
        // screens: settings, instance list, TDS list and language.
        ValueWithFlag ok = new ValueWithFlag(appList.getButtonLabel("OK"), 23, true);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 2 from the settings entries in configuration order. Most entry kinds map to a
     * fixed tag, so their position does not change the tag; only startup screens use a base plus
     * the index. Entries that AuthPolicy filters out are left out with no placeholder.
     */
    public static LayoutDescriptor settingsScreen() {
        SettingsScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(2);

        List<Object> tmpApps = screen.getEntries();

        // Counts separators on their own, starting at 1, just as mainScreen does.
        int textCounter = 1;
        for (int i = 0; i < tmpApps.size(); ++i) {
            Object obj = tmpApps.get(i);
            if (obj instanceof ProviderInfoScreen) {
                ProviderInfoScreen s = (ProviderInfoScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 11));
            } else if (obj instanceof InstanceInfoScreen) {
                InstanceInfoScreen s = (InstanceInfoScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 12));
            } else if (obj instanceof ChangePasswordScreen
                    && !AuthPolicy.isPasswordChangeDisabled() && AuthPolicy.isPasswordEnabled()) {
                // When password change is disabled or passwords are off, this branch is not taken.
                // The later branches never match a ChangePasswordScreen, so the entry is dropped.
                // When it is shown it uses tag 13 and passes false as its third argument.
                ChangePasswordScreen s = (ChangePasswordScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 13, false));
            } else if (obj instanceof ReactivationSource) {
                ReactivationSource s = (ReactivationSource) obj;
                // Reactivation is the one kind here whose button comes from getMenuButton instead
                // of getButton.
                layout.addItem(new ProfileRequest(s.getMenuButton(), 14));
            } else if (obj instanceof OnlineSyncScreen) {
                OnlineSyncScreen s = (OnlineSyncScreen) obj;
                // Online sync takes tag 16 and offline sync takes tag 15, so the tag order does
                // not follow the branch order.
                layout.addItem(new ProfileRequest(s.getButton(), 16));
            } else if (obj instanceof OfflineSyncScreen) {
                OfflineSyncScreen s = (OfflineSyncScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 15));
            } else if (obj instanceof RenameInstanceScreen) {
                RenameInstanceScreen s = (RenameInstanceScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 26));
            } else if (obj instanceof DeleteInstanceScreen) {
                DeleteInstanceScreen s = (DeleteInstanceScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 27));
            }  else if (obj instanceof LanguageScreen) {
                LanguageScreen s = (LanguageScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 400));
            } else if (obj instanceof LabelHolder) {
                LabelHolder labelHolder = (LabelHolder) obj;
                layout.addItem(new TextBinding("text_separator_" + textCounter, labelHolder.getLabel()));
                ++textCounter;
            }
            else if(obj instanceof StartupScreen){
                StartupScreen customItem = (StartupScreen)obj;
                // Startup screens here use 700 plus the index, so index 5 gives 705. They stay
                // apart from the 600-based tags that mainScreen gives the same kind.
                layout.addItem(new ProfileRequest(customItem.getButton(), 700 + i));
            }else if(obj instanceof TokenDerivationScreen && AuthPolicy.isTokenDerivationEnabled()){
                TokenDerivationScreen s = (TokenDerivationScreen) obj;
                layout.addItem(new ProfileRequest(s.getButton(), 19));
            }else if(obj instanceof BiometricFingerprintScreen){
                // Fingerprint and face entries share tag 800. Only one can appear, because each is
                // gated on a different AuthPolicy.getMode value (0 or 1).
                if(AuthPolicy.getMode() == 0)
                {
                    BiometricFingerprintScreen s = (BiometricFingerprintScreen) obj;
                    layout.addItem(new ProfileRequest(s.getButton(), 800, false));
                }
            }else if(obj instanceof BiometricFaceScreen){
                if(AuthPolicy.getMode() == 1)
                {
                    BiometricFaceScreen s = (BiometricFaceScreen) obj;
                    layout.addItem(new ProfileRequest(s.getButton(), 800, false));
                }
            }
            else if(obj instanceof AddInstanceScreen){
                // Show the add instance section (if needed)
                if (AuthPolicy.canAddInstance()) {
                    AddInstanceScreen s = (AddInstanceScreen) obj;
                    // Adding an instance uses tag 25 and the false flag. instanceListScreen gives
                    // its add button the same tag 25, so either screen reports the same selection.
                    layout.addItem(new ProfileRequest(s.getButton(), 25, false));
                }
            }
        }

        // Settings always ends with Back (id 0) and OK (id 23). Exit is never offered, whatever
        // AuthPolicy says.
        ValueWithFlag back = new ValueWithFlag(screen.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);

        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 23, true);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 44, which asks for the current password on a biometric settings screen. Mode 0
     * takes the fingerprint screen configuration and any other mode takes the face screen, so the
     * labels come from the chosen one.
     */
    public static LayoutDescriptor passwordScreen() {
        ActivationBase screen;
        if (AuthPolicy.getMode() == 0) {
            screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFingerprintScreen();
        } else {
            screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getBiometricFaceScreen();
        }

        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(44);

        // Throws if there is no active device, because d is dereferenced at once for the password
        // length.
        DigipassDevice d = AbstractStorageManager.getActiveDevice();
        // Field id 2 is the password field id used across this class, for example in signing,
        // confirmation, challenge and display-data screens. Here it is sized to the device
        // password length, gets its hidden flag from AuthPolicy.isPasswordHidden, and passes two
        // trailing true flags where those screens pass one.
        RequestOptions enterPassword = new RequestOptions(2,
                screen.getField("Password"), d.getPasswordLength(), AuthPolicy.isPasswordHidden(), true, true);
        layout.addItem(enterPassword);

        ValueWithFlag cancel = new ValueWithFlag(screen.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        // OK here uses id 17 with no third flag. That is the form every data-entry screen uses,
        // while Cancel passes true.
        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 3 for changing the device password: an optional old password, the new
     * password, and an optional confirmation, followed by Cancel and OK.
     */
    public static LayoutDescriptor changePasswordScreen() {
        ChangePasswordScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getChangePasswordScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(3);

        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        // Add old password field only if needed
        if (d.hasCounter()) {
            // The old password field, id 0, is asked for only when the device reports hasCounter;
            // otherwise only the new password fields appear.
            RequestOptions savedPassword = new RequestOptions(0,
                    screen.getField("OldPassword"), d.getPasswordLength(), AuthPolicy.isPasswordHidden(), true);
            layout.addItem(savedPassword);
        }

        // When AuthPolicy.isPrimaryEnabled is true, the new password is entered twice: field 1
        // gets the flags (true, false) and confirmation field 14 follows. When it is false, field
        // 1 gets (false, true) and no confirmation is added. The two flags are always opposite.
        boolean confirmNewPassword = AuthPolicy.isPrimaryEnabled();
        RequestOptions firstPasswordPanel = new RequestOptions(1,
                screen.getField("NewPassword"), d.getPasswordLength(), AuthPolicy.isNewPasswordHidden(),
                confirmNewPassword, !confirmNewPassword);
        layout.addItem(firstPasswordPanel);

        if (confirmNewPassword) {
            // The confirmation field takes its hidden flag from isNewPasswordHidden, as the first
            // new-password field does, and not from isPasswordHidden, which the old password field
            // uses.
            RequestOptions secondPasswordPanel = new RequestOptions(14,
                    screen.getField("ConfirmationPassword"), d.getPasswordLength(), AuthPolicy.isNewPasswordHidden(), true);
            layout.addItem(secondPasswordPanel);
        }

        ValueWithFlag cancel = new ValueWithFlag(screen.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 4 from a list of key/value tables, and each table may hold any subset of the
     * known keys. An absent key adds no row, so an empty list gives only the build row and Back.
     */
    public static LayoutDescriptor instanceInfoScreen(List<Hashtable<String, String>> data) {
        InstanceInfoScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getInstanceInfoScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(4);

        // When time info is merged, these hold the last GMTTIME and CSTIMESHIFT seen across all
        // tables, because later tables overwrite earlier ones. Their rows are then added once,
        // after the loop.
        String phoneGMT = null;
        String clientServerShift = null;
        for (int i = 0; i < data.size(); ++i) {
            Hashtable<String, String> tmpData = data.get(i);

            if (tmpData.containsKey("SERIALNUMBER")) {
                LocalizedText label = screen.getText("SerialNumber");
                ItemStyle serialNumberStyle = screen.getItemStyle("SerialNumber");
                String value = tmpData.get("SERIALNUMBER");
                // The sequence number is appended after " - ", so serial "12345" with sequence
                // "02" gives "12345 - 02". A table with a sequence number but no serial adds
                // nothing for either key.
                if (tmpData.containsKey("SEQUENCENUMBER")) {
                    value += " - " + tmpData.get("SEQUENCENUMBER");
                }

                DigipassRequest serialNumberRequest = new DigipassRequest("SerialNumber", label, "SerialNumber", serialNumberStyle, value);
                layout.addItem(serialNumberRequest);
            }

            // Checks only the counter keys APPCOUNTER_1 to APPCOUNTER_8, so higher indexes are
            // ignored. Gaps are allowed; for example, counters 1 and 3 give two rows.
            for (int appIndex = 1; appIndex <= 8; ++appIndex) {
                if (tmpData.containsKey("APPCOUNTER_" + appIndex)) {
                    // The label is taken through copy() before its placeholder is replaced, so
                    // setText acts on the copied object rather than on the one getText returned.
                    // For appIndex 3 the placeholder becomes "3" and the item id becomes
                    // "ApplicationCounter3".
                    LocalizedText applicationCounterLabel = screen.getText("ApplicationCounter").copy();
                    ItemStyle applicationCounterStyle = screen.getItemStyle("ApplicationCounter");
                    applicationCounterLabel.setText(TextUtils2.replaceAll(applicationCounterLabel.getText(),
                            "%_CryptoAppIndex_%", Long.toString(appIndex)));
                    DigipassRequest applicationCounterRequest = new DigipassRequest("ApplicationCounter" + appIndex,
                            applicationCounterLabel, "ApplicationCounter" + appIndex, applicationCounterStyle, tmpData.get("APPCOUNTER_" + appIndex));

                    layout.addItem(applicationCounterRequest);
                }
            }
            if (AuthPolicy.isTimeInfoMerged()) {
                if (tmpData.containsKey("GMTTIME")) {
                    // GMTTIME must parse as a long, or Long.parseLong throws NumberFormatException
                    // and the screen is not built. The parsed value is turned into display text by
                    // TextUtils2.formatTimestamp.
                    phoneGMT = TextUtils2.formatTimestamp(Long.parseLong(tmpData.get("GMTTIME")));
                }
                if (tmpData.containsKey("CSTIMESHIFT")) {
                    clientServerShift = tmpData.get("CSTIMESHIFT");
                }
            } else {
                // When time info is not merged, each table adds its own time rows in place, so
                // several tables can give several PhoneGMTTime rows under the same item id.
                if (tmpData.containsKey("GMTTIME")) {
                    LocalizedText phoneGMTTimeLabel = screen.getText("PhoneGMTTime");
                    ItemStyle phoneGMTTimeStyle = screen.getItemStyle("PhoneGMTTime");
                    DigipassRequest phoneGMTTimeRequest = new DigipassRequest("PhoneGMTTime", phoneGMTTimeLabel, "PhoneGMTTime",
                            phoneGMTTimeStyle, TextUtils2.formatTimestamp(Long.parseLong(tmpData.get("GMTTIME"))));

                    layout.addItem(phoneGMTTimeRequest);
                }

                if (tmpData.containsKey("CSTIMESHIFT")) {
                    LocalizedText clientServerTimeShiftLabel = screen.getText("ClientServerTimeShift");
                    ItemStyle clientServerTimeShift = screen.getItemStyle("ClientServerTimeShift");
                    DigipassRequest clientServerTimeShiftRequest = new DigipassRequest("ClientServerTimeShift",
                            clientServerTimeShiftLabel, "ClientServerTimeShift", clientServerTimeShift, tmpData.get("CSTIMESHIFT"));

                    layout.addItem(clientServerTimeShiftRequest);
                }
            }
            // The identifier rows come after the time rows of the same table. The registration
            // identifier is read from IDENTIFIER and the user identifier from USERID.
            if (tmpData.containsKey("IDENTIFIER")) {
                LocalizedText registrationIdentifierLabel = screen.getText("RegistrationIdentifier");
                ItemStyle registrationIdentifier = screen.getItemStyle("RegistrationIdentifier");
                DigipassRequest registrationIdentifierRequest = new DigipassRequest("RegistrationIdentifier",
                        registrationIdentifierLabel, "RegistrationIdentifier", registrationIdentifier, tmpData.get("IDENTIFIER"));

                layout.addItem(registrationIdentifierRequest);
            }

            if (tmpData.containsKey("USERID")) {
                LocalizedText userIdentifierLabel = screen.getText("UserIdentifier");
                ItemStyle userIdentifier = screen.getItemStyle("UserIdentifier");
                DigipassRequest userIdentifierRequest = new DigipassRequest("UserIdentifier", userIdentifierLabel,
                        "UserIdentifier", userIdentifier, tmpData.get("USERID"));

                layout.addItem(userIdentifierRequest);
            }
        }

        // The merged time rows come after every table's rows and before the build row, and each
        // appears at most once.
        if (phoneGMT != null) {
            LocalizedText phoneGMTTimeLabel = screen.getText("PhoneGMTTime");
            ItemStyle phoneGMTTimeStyle = screen.getItemStyle("PhoneGMTTime");

            DigipassRequest phoneGMTTimeRequest = new DigipassRequest("PhoneGMTTime", phoneGMTTimeLabel, "PhoneGMTTime",
                    phoneGMTTimeStyle, phoneGMT);

            layout.addItem(phoneGMTTimeRequest);
        }

        if (clientServerShift != null) {
            LocalizedText clientServerTimeShiftLabel = screen.getText("ClientServerTimeShift");
            ItemStyle clientServerTimeShift = screen.getItemStyle("ClientServerTimeShift");

            DigipassRequest clientServerTimeShiftRequest = new DigipassRequest("ClientServerTimeShift",
                    clientServerTimeShiftLabel, "ClientServerTimeShift", clientServerTimeShift, clientServerShift);
            layout.addItem(clientServerTimeShiftRequest);
        }

        // A build row is always added last, with a fixed literal value that does not depend on
        // data.
        LocalizedText buildLabel = screen.getText("Build");
        ItemStyle buildValue = screen.getItemStyle("Build");
        DigipassRequest buildRequest = new DigipassRequest("Build", buildLabel, "Build", buildValue, "4.14.4");
        layout.addItem(buildRequest);

        // The info screen has only Back and no OK, so it is read-only.
        ValueWithFlag back = new ValueWithFlag(screen.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);
        return layout;
    }

    /**
     * Builds screen 5, which shows the license text from the configured file in the configured
     * text style.
     */
    public static LayoutDescriptor licenseAgreementScreen() {
        EulaScreen screen = ConfigurationManager.getActiveConfig().getEulaScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(5);

        NamedEntry textpanel = new NamedEntry(screen.getEulaFile(), screen.getTextStyle());
        layout.addItem(textpanel);

        // Decline uses id 0 like Cancel and Exit elsewhere, but passes no third flag. Accept uses
        // id 17.
        ValueWithFlag decline = new ValueWithFlag(screen.getButtonLabel("Decline"), 0);
        layout.addCommand(decline);

        ValueWithFlag accept = new ValueWithFlag(screen.getButtonLabel("Accept"), 17);
        layout.addCommand(accept);

        return layout;
    }

    /**
     * Builds screen 25 with one button per stored instance. The tag is 300 plus the position, so
     * the third instance gets 302.
     */
    public static LayoutDescriptor instanceListScreen() {
        InstanceSelection screen = ConfigurationManager.getActiveConfig().getInstanceSelection();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(25);

        List<ActivationState> instances = AbstractStorageManager.getInstance().getState().getInstances();
        // Every instance button is a new ValueModel holding the instance name, and each gets the
        // style of the "InstanceList" item.
        ItemStyle instanceListRequest = screen.getItemStyle("InstanceList");
        for (int i = 0; i < instances.size(); ++i) {
            ValueModel instanceButton = new ValueModel(instances.get(i).getName());
            instanceButton.setStyle(instanceListRequest.getStyle());
            layout.addItem(new ProfileRequest(instanceButton, 300 + i));
        }

        // When instances can be created, a button with the default instance's name and tag 21
        // follows the list. Only when creation is not allowed can a modal instance list make the
        // screen modal.
        if (AuthPolicy.canCreateInstance()) {
            ValueModel newButton = new ValueModel(
                    AbstractStorageManager.getInstance().getDefaultInstance().getName());
            newButton.setStyle(instanceListRequest.getStyle());
            layout.addItem(new ProfileRequest(newButton, 21));
        } else if (AuthPolicy.isInstanceListModal()) {
            layout.setModal(true);
        }

        // Cancel is shown when neither adding nor creating is possible, or when back navigation is
        // allowed. Otherwise Exit replaces Cancel, and the add button (tag 25) is added first when
        // adding is allowed. Both of these commands use id 0.
        if ((!AuthPolicy.canAddInstance() && !AuthPolicy.canCreateInstance())
                || AuthPolicy.isBackNavigationAllowed()) {
            ValueWithFlag cancel = new ValueWithFlag(screen.getButtonLabel("Cancel"), 0, true);
            layout.addCommand(cancel);
        } else {

            if (AuthPolicy.canAddInstance()) {
                ValueModel addButtonModel;
                // While FlowManager reports detection active, the add button is a new ValueModel
                // built from the configured button's text alone; otherwise the configured model is
                // used as it is.
                if (FlowManager.isDetectionActive()) {
                    ValueModel buttonModel = screen.getButton();
                    addButtonModel = new ValueModel(buttonModel.getText());
                } else {
                    addButtonModel = screen.getButton();
                }
                ProfileRequest tmpBinding = new ProfileRequest(addButtonModel, 25, true);
                layout.addItem(tmpBinding);
            }
            ValueWithFlag exit = new ValueWithFlag(screen.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }


        // OK id 23 is added in every case after the first command.
        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 23, true);
        layout.addCommand(ok);
        return layout;
    }

    /**
     * Builds screen 19 for token derivation, with a password field when AuthPolicy requires one
     * and a challenge field when a challenge is required.
     */
    public static LayoutDescriptor challengeScreen() {
        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        TokenDerivationScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getTokenDerivationScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(19);

        // The password uses field id 2 with the device password length and one trailing true flag,
        // as the signing and confirmation screens do.
        if (AuthPolicy.isPasswordRequired()) {
            RequestOptions password = new RequestOptions(2, screen.getField("Password"), d.getPasswordLength(),
                    AuthPolicy.isPasswordHidden(), true);
            layout.addItem(password);
        }

        if (AuthPolicy.isChallengeRequired()) {
            // Always uses the post-activation of the first activation in the definition, whatever
            // instance is active. The list must be non-empty, or get(0) throws.
            int appIndex = ConfigurationManager.getActiveConfig().getActivationDefinition()
                    .getSections().get(0).getPostActivation().getApplicationIndex();
            com.cyvevex.digipass.sdk.responses.DeviceInfoResponse.SdkApplication cryptoApp = AbstractStorageManager.getActiveDevice().findSlot(appIndex);
            // The field length is the first element of getDataFieldMaxLengths() of the token's
            // application at that index. An empty array throws ArrayIndexOutOfBoundsException.
            RequestOptions challenge = new RequestOptions(11, screen.getField("Challenge"), cryptoApp.getDataFieldMaxLengths()[0], false, false);
            layout.addItem(challenge);
        }

        // The first command is labelled from the "Cancel" key, with id 0 and the true flag.
        ValueWithFlag back = new ValueWithFlag(screen.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(back);

        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 6 for an action: an optional password, then one input per data field of the
     * device application at the action's index, then an optional settings button and the commands.
     * fieldData gives prefills by field position, and enableDataField is passed on only to fields
     * built from slot value 0.
     */
    public static LayoutDescriptor signingScreen(ActionConfig config, String[] fieldData, boolean enableDataField) {
        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(6);

        if (AuthPolicy.isPasswordRequired()) {
            RequestOptions password = new RequestOptions(2,
                    config.getField("Password"), d.getPasswordLength(), AuthPolicy.isPasswordHidden(), true);
            layout.addItem(password);
        }

        // The byte from getDataFieldCount() sets how many data fields are offered. Zero skips the
        // block, so the layout holds only the password and buttons.
        byte fields = d.findSlot(config.getIndex()).getDataFieldCount();
        if (fields != 0) {
            // slots is indexed with the same i as the device's field count, so it must have at
            // least that many entries.
            FieldSlot[] slots = config.getDataFields();
            for (int i = 0; i < fields; ++i) {
                // A field that AuthPolicy reports as cleared is skipped, but i still advances.
                // Tags therefore keep their position: field 3 is tag 102 even when field 2 was
                // skipped.
                if (!AuthPolicy.isSlotCleared(d, config, i)) {
                    // The label key is 1-based: index 0 reads "DataField1" and index 2 reads
                    // "DataField3".
                    FieldDescriptor label = config.getField("DataField{X}".replace("{X}", "" + (i + 1)));
                    int tag = 100 + i;

                    // The maximum length of each field comes from LengthRange for this action,
                    // device and position, so fields can differ in length.
                    int length = LengthRange.getMaxLengthOf(config, d, i);
                    boolean secure = false;
                    boolean confirm = false;

                    RequestOptions field = null;
                    // Slot value 1 together with hasPresetFields builds the field with a fixed
                    // true flag and fieldData[i]. Value 0 uses enableDataField, with fieldData[i]
                    // when fieldData is non-null and otherwise null. Any other combination leaves
                    // field null, and nothing is added.
                    if (slots[i].getValue() == 1 && config.hasPresetFields()) {
                        field = new RequestOptions(tag, label, length, secure, confirm, true, fieldData[i]);
                    } else if (slots[i].getValue() == 0) {
                        String value = null;
                        if (fieldData != null) {
                            value = fieldData[i];
                        }
                        field = new RequestOptions(tag, label, length, secure, confirm, enableDataField, value);
                    }

                    if (field != null) {
                        layout.addItem(field);
                    }
                }
            }
        }

        // When cancelling is not allowed but the settings menu is enabled, the settings button
        // (tag 9, menu icon) is added as an item, as mainScreen does.
        if (!AuthPolicy.isCancelAllowed()
                && AuthPolicy.isSettingsMenuEnabled()) {
            SettingsScreen s = ConfigurationManager.getActiveConfig().getSettingsScreen();
            ValueModel buttonModel = s.getButton();
            ProfileRequest tmpBinding = new ProfileRequest(buttonModel, 9, true, s.getMenuIcon());
            layout.addItem(tmpBinding);
        }


        // Cancel and Exit share id 0, and the choice follows isCancelAllowed. OK then uses id 17.
        if (AuthPolicy.isCancelAllowed()) {
            ValueWithFlag cancel = new ValueWithFlag(config.getButtonLabel("Cancel"), 0, true);
            layout.addCommand(cancel);
        } else {
            ValueWithFlag back = new ValueWithFlag(config.getButtonLabel("Exit"), 0, true);
            layout.addCommand(back);
        }

        ValueWithFlag ok = new ValueWithFlag(config.getButtonLabel("OK"), 17);
        layout.addCommand(ok);
        return layout;
    }

    /**
     * Builds screen 7, where the password field is always added. Other screens add it only when
     * AuthPolicy.isPasswordRequired holds.
     */
    public static LayoutDescriptor confirmationScreen(TransactionDataSigning config) {
        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(7);

        RequestOptions password = new RequestOptions(2,
                config.getField("Password"), d.getPasswordLength(), AuthPolicy.isPasswordHidden(), true);
        layout.addItem(password);

        ValueWithFlag cancel = new ValueWithFlag(config.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        ValueWithFlag ok = new ValueWithFlag(config.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 8: an optional password, one text item per visible run of the styled text,
     * then Cancel and either OK or an Accept/Deny pair.
     */
    public static LayoutDescriptor tdsDetailScreen(TransactionDataSigning config, StyledText text) {
        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(8);

        if (AuthPolicy.isPasswordRequired()) {
            RequestOptions password = new RequestOptions(2,
                    config.getField("Password"), d.getPasswordLength(), AuthPolicy.isPasswordHidden(), true);
            layout.addItem(password);
        }

        // Each visible run becomes one text item with a null id, and hidden runs are skipped.
        // getRuns() is read again on each pass of the loop.
        for (int i = 0; i < text.getRuns().size(); ++i) {
            TextRun tmpTextRun = text.getRuns().get(i);
            if (!tmpTextRun.isHidden()) {
                ItemStyle itemOptions = config.getItemStyle("TDSDetails");
                LocalizedText localizedChallenge = new LocalizedText(tmpTextRun.getText());

                // The style comes from copy() of the configured TDSDetails style. The run's bold
                // and italic flags are set on that result, and its alignment is set from the run's
                // getSize value.
                TextStyle runStyle = itemOptions.getStyle().copy();
                runStyle.setBold(tmpTextRun.isBold());
                runStyle.setItalic(tmpTextRun.isItalic());
                runStyle.setAlignment(tmpTextRun.getSize());
                localizedChallenge.setStyle(runStyle);

                layout.addItem(new TextBinding(null, localizedChallenge));
            }
        }

        ValueWithFlag cancel = new ValueWithFlag(config.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        // With accept/deny enabled, an Accept (30) / Deny (31) pair is added as an item after the
        // Cancel command, and no OK command is added. Otherwise OK uses id 17.
        if (config.isAcceptDenyEnabled()) {
            SegmentPair okDeny = new SegmentPair(config.getButtonLabel("Accept"), 30, config.getButtonLabel("Deny"), 31);
            layout.addItem(okDeny);
        } else {
            ValueWithFlag ok = new ValueWithFlag(config.getButtonLabel("OK"), 17);
            layout.addCommand(ok);
        }
        return layout;
    }

    /**
     * Adds create-password fields only when optionSet is true and AuthPolicy does not defer
     * password creation. addCreatePasswordFields ignores that deferral, and reactivationScreen,
     * authorizationScreen and counterScreen call it directly.
     */
    private static void addOptionalPassword(LayoutDescriptor layout, ActivationBase activationScreen, boolean optionSet, int passwordLength) {
        if (optionSet && !AuthPolicy.isPasswordCreationDeferred()) {
            addCreatePasswordFields(layout, activationScreen, optionSet, passwordLength);
        }
    }

    /**
     * Adds the create-password field (id 2) and, when isPrimaryEnabled, a confirmation field (id
     * 14). Nothing is added when optionSet is false. The two trailing flags on the first field are
     * always opposite, as in changePasswordScreen.
     */
    private static void addCreatePasswordFields(LayoutDescriptor layout, ActivationBase activationScreen, boolean optionSet, int passwordLength) {
        if (optionSet) {
            boolean confirmSavedPassword = AuthPolicy.isPrimaryEnabled();
            RequestOptions savedPassword = new RequestOptions(2,
                    activationScreen.getField("CreatePassword"), passwordLength, AuthPolicy.isPasswordHidden(),
                    confirmSavedPassword, !confirmSavedPassword);
            layout.addItem(savedPassword);

            if (confirmSavedPassword) {
                RequestOptions confirmPassword = new RequestOptions(14,
                        activationScreen.getField("CreatePasswordConfirmation"), passwordLength,
                        AuthPolicy.isPasswordHidden(), true);
                layout.addItem(confirmPassword);
            }
        }
    }

    /**
     * Adds Cancel when activation can be cancelled and Exit otherwise, both with id 0, then OK
     * with id 17. Callers add it after their fields, so these commands follow all the inputs.
     */
    private static void addExitOrCancelButton(LayoutDescriptor layout, ActivationBase activationScreen) {
        if (AuthPolicy.isActivationCancellable()) {
            ValueWithFlag cancel = new ValueWithFlag(activationScreen.getButtonLabel("Cancel"), 0, true);
            layout.addCommand(cancel);
        } else {
            ValueWithFlag exit = new ValueWithFlag(activationScreen.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }
        ValueWithFlag ok = new ValueWithFlag(activationScreen.getButtonLabel("OK"), 17);
        layout.addCommand(ok);
    }

    /**
     * Builds screen 21 from the activation definition: sections, separators, help screens and
     * startup screens. Each kind has its own tag base and its own counter.
     */
    public static LayoutDescriptor tokenListScreen() {
        ActivationDefinition inst = ConfigurationManager.getActiveConfig().getActivationDefinition();
        LayoutDescriptor layout = createLayout(inst);
        layout.setScreenId(21);

        List<Object> tmpApps = inst.getItems();

        // Tags come from a counter per kind rather than from the list index. The first section
        // gets 1000 and the second 1001; help screens count up from 2000 and startup screens up
        // from 3000.
        int dpTagCounter = 0;
        int postActivationTag = 0;
        int customItemTagCounter = 0;
        int textCounter = 1;

        // Read once before the loop, so every section in this build sees the same value.
        boolean isSkipBrowse = FlowManager.getInstance().isBrowseSkipped();

        for (int i = 0; i < tmpApps.size(); ++i) {

            Object obj = tmpApps.get(i);
            if (obj instanceof ActivationSection) {
                ActivationSection section = (ActivationSection) obj;
                // A section is shown unless AuthPolicy hides it for the stored instances, and
                // skipping browse shows it anyway. The counter also advances for hidden sections,
                // so with A hidden and then B shown, B gets 1001.
                if (!AuthPolicy.isActivationHidden(section, AbstractStorageManager.getInstance().getState().getInstances()) || isSkipBrowse) {
                    ValueModel buttonModel = section.getButton();
                    layout.addItem(new ProfileRequest(buttonModel, 1000 + dpTagCounter));
                    ++dpTagCounter;
                } else {
                    ++dpTagCounter;
                }
            } else if (obj instanceof LabelHolder) {
                LabelHolder labelHolder = (LabelHolder) obj;
                layout.addItem(new TextBinding("text_separator_" + textCounter, labelHolder.getLabel()));
                ++textCounter;
            } else if (obj instanceof OnlineHelpScreen) {
                OnlineHelpScreen help = (OnlineHelpScreen) obj;
                layout.addItem(new ProfileRequest(help.getButton(), 2000 + postActivationTag));
                ++postActivationTag;
            } else if (obj instanceof StartupScreen) {
                StartupScreen customItem = (StartupScreen) obj;
                layout.addItem(new ProfileRequest(customItem.getButton(), 3000 + customItemTagCounter));
                ++customItemTagCounter;
            }
        }

        // Show the back button only if needed.
        if (AuthPolicy.canGoBackFromActivationList()
                || (AuthPolicy.canAddInstance()
                && AuthPolicy.getInstanceCount() > 1)) {

            // Back appears when AuthPolicy allows going back from the activation list, or when
            // adding instances is allowed and more than one instance exists. With canAddInstance
            // true but only one instance, the command is Exit. This screen never gets an OK
            // command.
            ValueWithFlag back = new ValueWithFlag(inst.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        } else {
            ValueWithFlag exit = new ValueWithFlag(inst.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);

        }

        return layout;
    }

    /**
     * Builds screen 9, which summarizes activation input. Fields for the serial number, activation
     * code, optional password, reactivation counter, user identifier and challenge are shown with
     * the passed values as prefills. The one-argument overload passes null for every value.
     */
    public static LayoutDescriptor activationSummaryScreen(StandardActivationItem instanceConfig,
                                                           String serialNumber,
                                                           String activationCode,
                                                           String reactivationAppCounter,
                                                           String identifier,
                                                           String challenge) {
        StandardActivation activationItem = instanceConfig.getStandardActivation();
        ExtraActivationData extraData = instanceConfig.getExtraData();
        LayoutDescriptor layout = createLayout(activationItem);
        layout.setScreenId(9);

        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        // When StringUtils.isEmpty accepts the given serial number, the device's own serial replaces it if the
        // device is initialized; otherwise the field starts with null.
        if (com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(serialNumber)) {
            if (!d.isTypeZero()) {
                serialNumber = d.getSerialNumber();
                if (!activationItem.getOptionSettings().isLongSerialNumber()) {
                    // Short serials drop the first three characters of the device serial, so a
                    // 10-character serial becomes its last 7, which fits the length 7 used below.
                    // The serial needs at least three characters, or substring throws
                    // StringIndexOutOfBoundsException.
                    serialNumber = serialNumber.substring(3);
                }
            } else {
                serialNumber = null;
            }
        }

        RequestOptions serialNumberRequest;
        // Field 9 has length 10 for long serials and 7 otherwise. Its sixth argument is the
        // negation of isTypeZero, and the serial from above is its value.
        if (activationItem.getOptionSettings().isLongSerialNumber()) {
            serialNumberRequest = new RequestOptions(9,
                    activationItem.getField("SerialNumber"), 10, false, false, !d.isTypeZero(), serialNumber);
        } else {
            serialNumberRequest = new RequestOptions(9,
                    activationItem.getField("SerialNumber"), 7, false, false, !d.isTypeZero(), serialNumber);
        }
        layout.addItem(serialNumberRequest);

        // The activation code length comes from AuthPolicy. The fourth argument is the negation of
        // d.isHexadecimal, so a hexadecimal device passes false there.
        int defaultSize = AuthPolicy.getActivationCodeLength();

        RequestOptions activationCodeRequest = new RequestOptions(3,
                activationItem.getField("ActivationCode"), defaultSize, !d.isHexadecimal(), false, false,
                activationCode);

        layout.addItem(activationCodeRequest);

        // The password fields go through addOptionalPassword. They appear only when the device has
        // a counter and password creation is not deferred.
        addOptionalPassword(layout, extraData, d.hasCounter(), d.getPasswordLength());

        // The reactivation counter uses field id 8 with a fixed length of 91, and its fourth
        // argument also follows the negation of isHexadecimal.
        if (activationItem.getOptionSettings().isReactivationCounterRequired()) {
            RequestOptions reactivationRequest = new RequestOptions(8, activationItem.getField("EventReactivationCounter"),
                    91, !d.isHexadecimal(), false, false, reactivationAppCounter);

            layout.addItem(reactivationRequest);
        }

        // The user identifier uses field id 4 with length 40. Its label comes from the extra data
        // rather than from the standard activation.
        if (AuthPolicy.isUserIdentifierRequired()) {
            RequestOptions identifierRequest = new RequestOptions(4,
                    extraData.getField("UserIdentifier"), 40, false, false, false, identifier);

            layout.addItem(identifierRequest);
        }

        // The challenge field needs both the activation challenge option and the challenge
        // requirement. Its length comes from the first element of getDataFieldMaxLengths() for the
        // post-activation's application index.
        if (AuthPolicy.isActivationChallengeEnabled() && AuthPolicy.isChallengeRequired()) {
            PostActivation configPostActivation = instanceConfig.getPostActivation();
            RequestOptions challengeRequest = new RequestOptions(11,
                    configPostActivation.getField("Challenge"),
                    d.findSlot(configPostActivation.getApplicationIndex()).getDataFieldMaxLengths()[0], false, false, false,
                    challenge);
            layout.addItem(challengeRequest);
        }

        // Commands follow every field, as the shared helper arranges.
        addExitOrCancelButton(layout, activationItem);

        return layout;
    }

    /**
     * Calls the full summary builder with every value null. The serial then falls back to the
     * device's own serial unless the device is type zero.
     */
    public static LayoutDescriptor activationSummaryScreen(StandardActivationItem item) {
        return activationSummaryScreen(item,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Builds screen 28 with only the create-password fields, which appear when the device has a
     * counter even if creation is deferred. Back and OK follow.
     */
    public static LayoutDescriptor reactivationScreen(ExtraActivationData extraItem) {
        LayoutDescriptor layout = createLayout(extraItem);
        layout.setScreenId(28);

        DigipassDevice d = AbstractStorageManager.getActiveDevice();
        addCreatePasswordFields(layout, extraItem, d.hasCounter(), d.getPasswordLength());

        ValueWithFlag back = new ValueWithFlag(extraItem.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);

        ValueWithFlag ok = new ValueWithFlag(extraItem.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 15, the activation form. Each passed value either leaves its field empty,
     * prefills it, or makes it disappear, depending on whether browsing is skipped and whether the
     * user can change values.
     */
    public static LayoutDescriptor activationFormScreen(StandardActivationItem item,
                                                    String serialNumber, String activationCode, String activationPassword,
                                                    String identifier, String reactivationCounter, String challenge,
                                                    boolean isSerialNumberVisible) {
        StandardActivation activationItem = item.getStandardActivation();
        ExtraActivationData extraData = item.getExtraData();

        LayoutDescriptor layout = createLayout(activationItem);
        layout.setScreenId(15);

        boolean userCanChange = activationItem.getOptionSettings().isUserModifiable();

        // When browsing is not skipped, every field is built without a preset value. When it is
        // skipped, a field is empty only if StringUtils.isEmpty accepts its passed value; otherwise the value is
        // prefilled or the field is left out.
        boolean preFill = !FlowManager.getInstance().isBrowseSkipped();

        // Each flag is true when browsing is not skipped or the value is empty. When a flag is
        // false, the field is added with the passed value only if userCanChange, and otherwise it
        // is omitted. For example, with browse skipped, activationCode "X" and userCanChange
        // false, there is no activation code field.
        boolean shouldEditSerialNumber = preFill || com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(serialNumber);
        boolean shouldEditActivationPassword = preFill || com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(activationPassword);
        boolean shouldEditActivationCode = preFill || com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(activationCode);
        boolean shouldEditReactivation = preFill || com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(reactivationCounter);
        boolean shouldEditIdentifier = preFill || com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(identifier);
        boolean shouldEditChallenge = preFill || com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(challenge);

        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        // When the device is not type zero, the device serial minus its first three characters
        // replaces the passed value. For a type-zero device the passed serialNumber is kept, even
        // when it is null.
        if (shouldEditSerialNumber) {
            if (!d.isTypeZero()) {
                serialNumber = d.getSerialNumber();
                // Unlike activationSummaryScreen, the three-character trim and the length 10 here
                // apply whatever isLongSerialNumber says.
                serialNumber = serialNumber.substring(3);
            }

            RequestOptions serialNumberRequest = new RequestOptions(9, activationItem.getField("SerialNumber"),
                    10, false, false, !d.isTypeZero(), serialNumber);
            layout.addItem(serialNumberRequest);
        } else if (userCanChange) {
            RequestOptions serialNumberRequest = new RequestOptions(9, activationItem.getField("SerialNumber"),
                    10, false, false, true, serialNumber);
            layout.addItem(serialNumberRequest);
        }

        // The activation password field (id 5, length 40) exists only when the standard activation
        // reports isBiometricEnabled.
        if (activationItem.isBiometricEnabled()) {
            if (shouldEditActivationPassword) {
                RequestOptions activationPasswordRequest = new RequestOptions(5,
                        activationItem.getField("ActivationPassword"), 40, false, false);
                layout.addItem(activationPasswordRequest);
            } else if (userCanChange) {
                RequestOptions activationPasswordRequest = new RequestOptions(5,
                        activationItem.getField("ActivationPassword"), 40, false, false, false, activationPassword);
                layout.addItem(activationPasswordRequest);
            }
        }

        // The activation code uses field id 3 with the AuthPolicy length and the negation of
        // isHexadecimal, whether it is built empty or prefilled.
        if (shouldEditActivationCode) {
            RequestOptions activationCodeRequest = new RequestOptions(3,
                    activationItem.getField("ActivationCode"), AuthPolicy.getActivationCodeLength(),
                    !d.isHexadecimal(), false);
            layout.addItem(activationCodeRequest);
        } else if (userCanChange) {
            RequestOptions activationCodeRequest = new RequestOptions(3,
                    activationItem.getField("ActivationCode"), AuthPolicy.getActivationCodeLength(),
                    !d.isHexadecimal(), false, false, activationCode);
            layout.addItem(activationCodeRequest);
        }

        // The optional password fields sit between the activation code and the reactivation
        // counter, in the same place as on the summary screen.
        addOptionalPassword(layout, extraData, d.hasCounter(), d.getPasswordLength());

        // The reactivation counter field is considered only when the option settings require it,
        // whatever the passed value is.
        if (activationItem.getOptionSettings().isReactivationCounterRequired()) {
            if (shouldEditReactivation) {
                RequestOptions reactivationRequest = new RequestOptions(8,
                        activationItem.getField("EventReactivationCounter"), 91, !d.isHexadecimal(), false);
                layout.addItem(reactivationRequest);
            } else if (userCanChange) {
                RequestOptions reactivationRequest = new RequestOptions(8,
                        activationItem.getField("EventReactivationCounter"), 91, !d.isHexadecimal(), false,
                        false, reactivationCounter);
                layout.addItem(reactivationRequest);
            }
        }

        if (AuthPolicy.isUserIdentifierRequired()) {
            if (shouldEditIdentifier) {
                RequestOptions identifierRequest = new RequestOptions(4,
                        extraData.getField("UserIdentifier"), 40, false, false);
                layout.addItem(identifierRequest);
            } else if (userCanChange || !isSerialNumberVisible) {
                RequestOptions identifierRequest = new RequestOptions(4,
                        extraData.getField("UserIdentifier"), 40, false, false, false, identifier);
                layout.addItem(identifierRequest);
            }
        }

        // The challenge needs both the activation challenge option and the challenge requirement.
        // Its length is the first element of getDataFieldMaxLengths for the post-activation's
        // application index, so an empty array throws ArrayIndexOutOfBoundsException.
        if (AuthPolicy.isActivationChallengeEnabled() && AuthPolicy.isChallengeRequired()) {
            PostActivation configPostActivation = item.getPostActivation();
            if (shouldEditChallenge) {
                RequestOptions challengeRequest = new RequestOptions(11,
                        configPostActivation.getField("Challenge"),
                        d.findSlot(configPostActivation.getApplicationIndex()).getDataFieldMaxLengths()[0], false, false);
                layout.addItem(challengeRequest);
            } else if (userCanChange) {
                RequestOptions challengeRequest = new RequestOptions(11,
                        configPostActivation.getField("Challenge"),
                        d.findSlot(configPostActivation.getApplicationIndex()).getDataFieldMaxLengths()[0], false, false, false,
                        challenge);
                layout.addItem(challengeRequest);
            }
        }

        addExitOrCancelButton(layout, activationItem);
        return layout;
    }

    /**
     * Builds screen 30: create-password fields when the device has a counter, ignoring deferral,
     * then the commands.
     */
    public static LayoutDescriptor authorizationScreen(StandardActivationItem item) {
        StandardActivation activationStructure = item.getStandardActivation();
        ExtraActivationData extraData = item.getExtraData();

        LayoutDescriptor layout = createLayout(activationStructure);
        layout.setScreenId(30);

        DigipassDevice d = AbstractStorageManager.getActiveDevice();
        addCreatePasswordFields(layout, extraData, d.hasCounter(), d.getPasswordLength());

        // Back appears when biometric is enabled, an identifier is required, or values are
        // user-modifiable; these are the settings that add fields in activationFormScreen.
        // Otherwise the command is Cancel or Exit, depending on whether activation can be
        // cancelled.
        if (activationStructure.isBiometricEnabled()
                || AuthPolicy.isUserIdentifierRequired()
                || activationStructure.getOptionSettings().isUserModifiable()) {
            ValueWithFlag back = new ValueWithFlag(activationStructure.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        } else {
            if (AuthPolicy.isActivationCancellable()) {
                ValueWithFlag cancel = new ValueWithFlag(activationStructure.getButtonLabel("Cancel"), 0, true);
                layout.addCommand(cancel);
            } else {
                ValueWithFlag exit = new ValueWithFlag(activationStructure.getButtonLabel("Exit"), 0, true);
                layout.addCommand(exit);
            }
        }

        ValueWithFlag ok = new ValueWithFlag(activationStructure.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 16 as a scanner screen from the reactivation screen configuration.
     */
    public static LayoutDescriptor reactivationCounterScreen(StandardActivationItem config) {
        StandardActivation activationStructure = config.getStandardActivation();

        LayoutDescriptor layout = createLayout(activationStructure.getOptionSettings().getReactivationScreen());
        layout.setScreenId(16);
        layout.setScanner(true);

        // addInfoNavigation overwrites the header and footer that createLayout set with those of
        // the activation structure, and adds Back only when activation can be cancelled. No OK is
        // ever added.
        addInfoNavigation(layout, activationStructure);
        return layout;
    }

    /**
     * Builds screen 11 from the event screen of the output settings, with the same navigation as
     * the reactivation counter screen.
     */
    public static LayoutDescriptor eventScreen(StandardActivationItem config) {
        StandardActivation activationStructure = config.getStandardActivation();

        LayoutDescriptor layout = createLayout(activationStructure.getOutputSettings().getEventScreen());
        layout.setScreenId(11);
        // A scanner screen: the activity opens the camera scanner instead of drawing it.
        layout.setScanner(true);

        addInfoNavigation(layout, activationStructure);
        return layout;
    }

    /**
     * Builds screen 10, which shows output values prefilled. Each field needs both its
     * configuration switch and the matching show flag.
     */
    public static LayoutDescriptor identifierScreen(StandardActivation activationStructure,
                                                    boolean showUserIdentifier,
                                                    boolean showAuthorizationCode,
                                                    boolean showActivationPassword,
                                                    String identifier,
                                                    String authorizationCode,
                                                    String activationPassword) {
        LayoutDescriptor layout = createLayout(activationStructure);
        layout.setScreenId(10);

        // The identifier uses field id 7 with length 40 and the passed value. Field id 4 is used
        // for the user identifier elsewhere.
        if (activationStructure.getOutputSettings().isIdentifierRequired() && showUserIdentifier) {
            RequestOptions identifierRequest = new RequestOptions(7,
                    activationStructure.getField("Identifier"), 40, false, false, false, identifier);
            layout.addItem(identifierRequest);
        }

        if (activationStructure.getOutputSettings().isAuthorizationRequired() && showAuthorizationCode) {
            // The authorization code is field id 6 with length 40, and it appears only when the
            // output settings require authorization.
            RequestOptions authorizationCodeRequest = new RequestOptions(6,
                    activationStructure.getField("AuthorizationCode"), 40, false, false, false, authorizationCode);
            layout.addItem(authorizationCodeRequest);
        }

        // Enter activation password only if needed.
        if (activationStructure.isBiometricEnabled() && showActivationPassword) {
            RequestOptions activationPasswordRequest = new RequestOptions(5,
                    activationStructure.getField("ActivationPassword"), 40, false, false, false, activationPassword);
            layout.addItem(activationPasswordRequest);
        }

        // The commands follow the shared Cancel/Exit and OK rule.
        addExitOrCancelButton(layout, activationStructure);
        return layout;
    }

    /**
     * Shows every field that the configuration allows, with no values.
     */
    public static LayoutDescriptor identifierDefaultScreen(StandardActivation data) {
        return identifierScreen(data, true, true, true, null, null, null);
    }

    /**
     * Builds screen 12 with optional password fields and an optional user identifier.
     */
    public static LayoutDescriptor userIdentifierScreen(StandardActivationItem config,
                                                        String identifier,
                                                        boolean isNextDpActivationRequired,
                                                        int passwordLength,
                                                        boolean shouldShowIdentifier) {
        StandardActivation activationStructure = config.getStandardActivation();
        ExtraActivationData extraData = config.getExtraData();

        LayoutDescriptor layout = createLayout(activationStructure);
        layout.setScreenId(12);

        // The password fields use the caller's isNextDpActivationRequired and passwordLength
        // rather than the active device, and creation can still be deferred.
        addOptionalPassword(layout, extraData, isNextDpActivationRequired, passwordLength);

        ActivationDefinition instanceScreen = ConfigurationManager.getActiveConfig().getActivationDefinition();

        // The identifier field needs both the activation definition's isUserIdentifierEnabled and
        // the caller's shouldShowIdentifier.
        if (instanceScreen.isUserIdentifierEnabled()
                && shouldShowIdentifier) {
            RequestOptions identifierRequest = new RequestOptions(4,
                    extraData.getField("UserIdentifier"), 40, false, false, false, identifier);
            layout.addItem(identifierRequest);
        }

        addExitOrCancelButton(layout, activationStructure);
        return layout;
    }

    /**
     * Builds screen 29 with create-password fields driven by the caller's flag and length.
     * addCreatePasswordFields ignores deferral, so the fields appear whenever
     * isNextDpActivationRequired is true.
     */
    public static LayoutDescriptor counterScreen(ExtraActivationData extraData,
                                                 String identifier,
                                                 boolean isNextDpActivationRequired,
                                                 int passwordLength) {
        LayoutDescriptor layout = createLayout(extraData);
        layout.setScreenId(29);

        addCreatePasswordFields(layout, extraData, isNextDpActivationRequired, passwordLength);

        ActivationDefinition instanceScreen = ConfigurationManager.getActiveConfig().getActivationDefinition();

        // Back is offered only when identifiers are enabled and StringUtils.isEmpty rejects the identifier.
        // Otherwise the first command is Cancel or Exit, as cancellation allows.
        if (instanceScreen.isUserIdentifierEnabled()
                && !com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(identifier)) {
            ValueWithFlag back = new ValueWithFlag(extraData.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        } else if (AuthPolicy.isActivationCancellable()) {
            ValueWithFlag cancel = new ValueWithFlag(extraData.getButtonLabel("Cancel"), 0, true);
            layout.addCommand(cancel);
        } else {
            ValueWithFlag exit = new ValueWithFlag(extraData.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }

        // OK with id 17 is added after whichever first command was chosen.
        ValueWithFlag ok = new ValueWithFlag(extraData.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 34 as a scanner screen from the license activation's success screen.
     */
    public static LayoutDescriptor licenseActivationScreen(LicenseActivation infoData) {
        LayoutDescriptor layout = createLayout(infoData.getSuccessScreen());
        layout.setScreenId(34);
        layout.setScanner(true);

        addInfoNavigation(layout, infoData);
        return layout;
    }

    /**
     * Builds screen 35, which shows a device code between an info text and a scan-instruction
     * text, followed by Cancel or Exit and Next.
     */
    public static LayoutDescriptor instanceCodeScreen(InstanceActivation configActionScreen,
                                                     String deviceCode) {

        LayoutDescriptor layout = createLayout(configActionScreen);
        layout.setScreenId(35);

        // The secure flag from the device code options replaces the false that createLayout set.
        layout.setSecure(configActionScreen.getDeviceCodeOptions().isSecure());

        TextBinding infoText = new TextBinding("MultiDeviceLicenseActivationSuccess",
                configActionScreen.getText("MultiDeviceLicenseActivationSuccess"));
        layout.addItem(infoText);

        ItemStyle deviceCodeRequest = configActionScreen.getItemStyle("DeviceCode");

        // When grouping is on, the code and the configured grouping go through
        // TextUtils2.interleave, and the result replaces deviceCode for display.
        if (configActionScreen.getDeviceCodeOptions().isGrouped()) {
            deviceCode = TextUtils2.interleave(deviceCode, configActionScreen.getDeviceCodeOptions().getGrouping());
        }
        LocalizedText deviceCodeType = new LocalizedText(deviceCode);
        deviceCodeType.setStyle(deviceCodeRequest.getStyle());

        // With the clipboard enabled, the binding gets a third argument, the ClipboardCopyResponse
        // text; otherwise the two-argument form is used. The result screens repeat this pattern.
        if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
            LocalizedText clipboardTextResponse = configActionScreen.getText("ClipboardCopyResponse");
            TextBinding deviceCodeText = new TextBinding("dynamic_DeviceCode",
                    deviceCodeType, clipboardTextResponse.getText());
            layout.addItem(deviceCodeText);
        } else {
            TextBinding deviceCodeText = new TextBinding("dynamic_DeviceCode",
                    deviceCodeType);
            layout.addItem(deviceCodeText);
        }

        TextBinding scanInfoText = new TextBinding("MultiDeviceLicenseActivationScanImageMessage",
                configActionScreen.getText("MultiDeviceLicenseActivationScanImageMessage"));
        layout.addItem(scanInfoText);

        if (AuthPolicy.isActivationCancellable()) {
            ValueWithFlag cancel = new ValueWithFlag(configActionScreen.getButtonLabel("Cancel"), 0, true);
            layout.addCommand(cancel);
        } else {
            ValueWithFlag exit = new ValueWithFlag(configActionScreen.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }

        // The forward command is labelled Next but uses id 17, the same id that OK uses on the
        // other screens.
        ValueWithFlag next = new ValueWithFlag(configActionScreen.getButtonLabel("Next"), 17);
        layout.addCommand(next);

        return layout;
    }

    /**
     * Builds screen 36 as a scanner screen from the device code options' summary screen.
     */
    public static LayoutDescriptor instanceActivationScreen(InstanceActivation data) {
        LayoutDescriptor layout = createLayout(data.getDeviceCodeOptions().getSummaryScreen());
        layout.setScreenId(36);
        layout.setScanner(true);

        addInfoNavigation(layout, data);

        return layout;
    }

    /**
     * Builds screen 32. The identifier (7), authorization code (6) and activation password (5)
     * fields each appear as their flag says, with length 40 and no value.
     */
    public static LayoutDescriptor codeInputScreen(LicenseActivation infoData,
                                                          boolean shouldShowUserIdentifier,
                                                          boolean shouldShowAuthorizationCode,
                                                          boolean shouldShowActivationPassword) {
        LayoutDescriptor layout = createLayout(infoData);
        layout.setScreenId(32);

        if (shouldShowUserIdentifier) {
            RequestOptions userIdentifierRequest = new RequestOptions(7,
                    infoData.getField("Identifier"), 40, false, false, false, null);
            layout.addItem(userIdentifierRequest);
        }
        if (shouldShowAuthorizationCode) {
            RequestOptions authorizationCodeRequest = new RequestOptions(6,
                    infoData.getField("AuthorizationCode"), 40, false, false, false, null);
            layout.addItem(authorizationCodeRequest);
        }
        if (shouldShowActivationPassword) {
            RequestOptions activationPasswordRequest = new RequestOptions(5,
                    infoData.getField("ActivationPassword"), 40, false, false, false, null);
            layout.addItem(activationPasswordRequest);
        }

        addExitOrCancelButton(layout, infoData);
        return layout;
    }

    /**
     * Builds screen 33 as a scanner screen from the license activation's confirmation screen.
     */
    public static LayoutDescriptor confirmationSummaryScreen(LicenseActivation infoData) {
        LayoutDescriptor layout = createLayout(infoData.getConfirmationScreen());
        layout.setScreenId(33);
        layout.setScanner(true);

        addInfoNavigation(layout, infoData);
        return layout;
    }

    /**
     * Builds screen 37, whose password, challenge and identifier blocks each follow a caller flag.
     */
    public static LayoutDescriptor challengeFormScreen(ExtraActivationData extraItem,
                                                       PostActivation configPostActivation,
                                                       boolean shouldShowPasswordNeed,
                                                       boolean shouldShowChallengeNeed,
                                                       boolean shouldShowIdentifierNeed) {
        LayoutDescriptor layout = createLayout(extraItem);
        layout.setScreenId(37);

        DigipassDevice d = AbstractStorageManager.getActiveDevice();

        if (shouldShowPasswordNeed) {
            int dpPasswordLength = d.getPasswordLength();
            // When verification is required, a single VerifyPassword field (id 2, flags true,
            // false) is shown with no confirmation. Otherwise the create-password fields are
            // shown, with a confirmation only when isPrimaryEnabled. confirmNewPassword is false
            // whenever verification is required.
            boolean verifyPassword = AuthPolicy.isPasswordVerificationRequired();
            boolean confirmNewPassword = AuthPolicy.isPrimaryEnabled() && !verifyPassword;

            if (verifyPassword) {
                RequestOptions savedPassword = new RequestOptions(2,
                        extraItem.getField("VerifyPassword"), dpPasswordLength, AuthPolicy.isPasswordHidden(), true, false);
                layout.addItem(savedPassword);
            } else {
                RequestOptions firstCreatePasswordPanel = new RequestOptions(2,
                        extraItem.getField("CreatePassword"), dpPasswordLength, AuthPolicy.isPasswordHidden(),
                        confirmNewPassword, !confirmNewPassword);
                layout.addItem(firstCreatePasswordPanel);

                if (confirmNewPassword) {
                    RequestOptions secondCreatePasswordPanel = new RequestOptions(14,
                            extraItem.getField("CreatePasswordConfirmation"), dpPasswordLength,
                            AuthPolicy.isPasswordHidden(), true);
                    layout.addItem(secondCreatePasswordPanel);
                }
            }
        }

        if (shouldShowChallengeNeed) {
            // Challenge length is the first element of getDataFieldMaxLengths() on the crypto application for the
            // post-activation's application index. The byte is widened to the int length
            // parameter.
            byte challengeLength = d.findSlot(configPostActivation.getApplicationIndex()).getDataFieldMaxLengths()[0];
            RequestOptions challengeRequest = new RequestOptions(11,
                    configPostActivation.getField("Challenge"), challengeLength, false, false);
            layout.addItem(challengeRequest);
        }

        if (shouldShowIdentifierNeed) {
            // The identifier uses the six-argument form with no value, unlike the seven-argument
            // prefilled forms elsewhere.
            RequestOptions identifierRequest = new RequestOptions(4,
                    extraItem.getField("UserIdentifier"), 40, false, false, false);
            layout.addItem(identifierRequest);
        }

        // Cancel or Exit is chosen inline by cancellability, then OK with id 17, as the shared
        // helper does.
        if (AuthPolicy.isActivationCancellable()) {
            ValueWithFlag cancel = new ValueWithFlag(extraItem.getButtonLabel("Cancel"), 0, true);
            layout.addCommand(cancel);
        } else {
            ValueWithFlag exit = new ValueWithFlag(extraItem.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }

        ValueWithFlag ok = new ValueWithFlag(extraItem.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Builds screen 23: the response with its label, an optional host code, an optional serial,
     * and a single OK.
     */
    public static LayoutDescriptor resultScreen(PostActivation config, String response, String hostCode) {
        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(23);

        // The secure flag follows the result options and replaces the false from createLayout.
        layout.setSecure(config.getResultOptions().isSecure());

        TextBinding textBinding = new TextBinding("ResultResponse",
                config.getText("ResultResponse"));
        layout.addItem(textBinding);
        ItemStyle resultResponseRequest = config.getItemStyle("ResultResponse");

        // Grouping is applied to a local copy of the response text before it is wrapped in a
        // LocalizedText.
        if (config.getResultOptions().isResponseGrouped()) {
            response = TextUtils2.interleave(response, config.getResultOptions().getResponseGrouping());
        }
        LocalizedText responseType = new LocalizedText(response);
        responseType.setStyle(resultResponseRequest.getStyle());

        if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
            LocalizedText clipboardTextResponse = config.getText("ClipboardCopyResponse");
            TextBinding responseText = new TextBinding("dynamic_ResultResponse",
                    responseType, clipboardTextResponse.getText());
            layout.addItem(responseText);
        } else {
            TextBinding responseText = new TextBinding("dynamic_ResultResponse",
                    responseType);
            layout.addItem(responseText);
        }

        // The host code block appears only when the policy does not hide it and StringUtils.isEmpty rejects the
        // host code. Label and value are then added as a pair.
        if (!AuthPolicy.isHostCodeHidden()
                && !com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(hostCode)) {
            TextBinding serialTextBinding = new TextBinding("ResultHostCode", config.getText("ResultHostCode"));
            layout.addItem(serialTextBinding);
            ItemStyle responseHostCodeRequest = config.getItemStyle("ResultHostCode");

            if (config.getResultOptions().isHostCodeGrouped()) {
                hostCode = TextUtils2.interleave(hostCode, config.getResultOptions().getHostCodeGrouping());
            }
            LocalizedText hostCodeType = new LocalizedText(hostCode);
            hostCodeType.setStyle(responseHostCodeRequest.getStyle());

            if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
                LocalizedText clipboardTextHost = config.getText("ClipboardCopyHostCode");
                TextBinding hostCodeText = new TextBinding("dynamic_ResultHostCode",
                        hostCodeType, clipboardTextHost.getText());
                layout.addItem(hostCodeText);
            } else {
                TextBinding hostCodeText = new TextBinding("dynamic_ResultHostCode",
                        hostCodeType);
                layout.addItem(hostCodeText);
            }
        }

        // The serial block here uses the two-argument binding even when the clipboard is enabled,
        // unlike addResultFields.
        if (config.getResultOptions().isSerialNumberShown()) {
            TextBinding serialNumberText = new TextBinding("SerialNumber",
                    config.getText("SerialNumber"));
            layout.addItem(serialNumberText);
            ItemStyle resultSerialRequest = config.getItemStyle("SerialNumber");

            LocalizedText serialType = new LocalizedText(AbstractStorageManager.getActiveDevice().getSerialNumber());
            serialType.setStyle(resultSerialRequest.getStyle());
            TextBinding serialNumberLabeledText = new TextBinding("dynamic_SerialNumber",
                    serialType);

            layout.addItem(serialNumberLabeledText);
        }

        // The only command is OK, so there is no Back on this screen.
        ValueWithFlag ok = new ValueWithFlag(config.getButtonLabel("OK"), 17);
        layout.addCommand(ok);
        return layout;
    }

    /**
     * Replaces the header and footer with those of activationScreen. Back is added only when
     * activation can be cancelled, so a screen built through this helper may have no command at
     * all.
     */
    private static void addInfoNavigation(LayoutDescriptor layout, ActivationBase activationScreen) {
        layout.setHeader(activationScreen.getHeader());
        layout.setFooter(activationScreen.getFooter());
        if (AuthPolicy.isActivationCancellable()) {
            ValueWithFlag back = new ValueWithFlag(activationScreen.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        }
    }

    /**
     * Builds screen 13 with one button per styled text, labelled by its hint and tagged 200 plus
     * its position, so the second entry gets 201.
     */
    public static LayoutDescriptor tdsListScreen(TransactionDataSigning config, List<StyledText> list) {
        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(13);

        ItemStyle tdsListRequest = config.getItemStyle("TDSList");
        for (int i = 0; i < list.size(); ++i) {
            ValueModel tdsButton = new ValueModel(list.get(i).getHint());
            tdsButton.setStyle(tdsListRequest.getStyle());
            layout.addItem(new ProfileRequest(tdsButton, 200 + i));
        }

        ValueWithFlag back = new ValueWithFlag(config.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);

        ValueWithFlag ok = new ValueWithFlag(config.getButtonLabel("OK"), 23, true);
        layout.addCommand(ok);
        return layout;
    }

    /**
     * Builds screen 14 with one provider info text and Back only.
     */
    public static LayoutDescriptor providerInfoScreen() {
        ProviderInfoScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getProviderInfoScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(14);

        layout.addItem(new TextBinding("ProviderInfo", screen.getText("ProviderInfo")));

        ValueWithFlag back = new ValueWithFlag(screen.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);
        return layout;
    }

    /**
     * Builds screen 17 as a scanner screen with no items or commands. The action's header and
     * footer replace those of its info screen.
     */
    public static LayoutDescriptor applicationInfoScreen(ActionConfig config) {
        LayoutDescriptor layout = createLayout(config.getInfoScreen());
        layout.setScreenId(17);
        layout.setScanner(true);
        layout.setHeader(config.getHeader());
        layout.setFooter(config.getFooter());
        return layout;
    }

    /**
     * Builds screen 38 in the same way from the secure transaction's info screen.
     */
    public static LayoutDescriptor secureTransactionInfoScreen(SecureTransaction config) {
        LayoutDescriptor layout = createLayout(config.getInfoScreen());
        layout.setScreenId(38);
        layout.setScanner(true);
        layout.setHeader(config.getHeader());
        layout.setFooter(config.getFooter());
        return layout;
    }

    /**
     * Shared by displayDataScreen and resultMessageScreen. It sets no screen id and leaves secure
     * false, so each caller sets the id and, where needed, the secure flag afterwards.
     */
    private static LayoutDescriptor createDisplayDataLayout(ActivationBase screen, com.cyvevex.messages.parsing.TransactionData displayData) {
        LayoutDescriptor layout = createLayout(screen);
        layout.setSecure(false);

        if (displayData.isDataShown()) {
            List<DevicePair> list = new ArrayList<>();
            LocalizedText title;
            // getLayout() selects the title layout: 2 uses getFreeText() with the FreeText style, 0 adds a title and
            // one key/value row per pair in getRows(), and any other value joins getTitle() and getExtraText() text with a
            // newline under the FreeText style.
            if (displayData.getLayout() == 2) {
                title = TextDescriptorBuilder.build(displayData.getFreeText(), screen.getItemStyle("FreeText"));
            } else if (displayData.getLayout() == 0) {
                title = TextDescriptorBuilder.build(displayData.getTitle(), screen.getItemStyle("Title"));
                ItemStyle keyStyle = screen.getItemStyle("Keys");
                ItemStyle valueStyle = screen.getItemStyle("Values");
                // Each pair's first and second values are cast to FormatSpec. Any other type
                // throws ClassCastException before the layout is returned.
                for (int i = 0; i < displayData.getRows().length; ++i) {
                    com.cyvevex.b.format.FormatPair pair = displayData.getRows()[i];
                    LocalizedText key = TextDescriptorBuilder.build((com.cyvevex.b.format.FormatSpec) pair.getFirst(), keyStyle);
                    LocalizedText value = TextDescriptorBuilder.build((com.cyvevex.b.format.FormatSpec) pair.getSecond(), valueStyle);
                    list.add(new DevicePair(key, value));
                }
            } else {
                ItemStyle freeTextStyle = screen.getItemStyle("FreeText");
                title = TextDescriptorBuilder.build(displayData.getTitle(), freeTextStyle);
                com.cyvevex.b.format.FormatSpec freeText = displayData.getExtraText();
                // The extra text goes after a newline, so a title "Pay" with extra text "10 EUR"
                // gives "Pay\n10 EUR".
                title.setText(title.getText() + "\n" + freeText.getValue());
            }
            // The title and rows are added as one group; for values of getLayout() other than 0 the row
            // list stays empty.
            layout.addItem(new Group(new TextBinding(null, title), list));
        }

        // The warning text is added after the data group whenever isWarningShown() is true, even if isDataShown() is
        // false.
        if (displayData.isWarningShown()) {
            layout.addItem(new TextBinding("WarningMessage", screen.getText("WarningMessage")));
        }
        return layout;
    }

    /**
     * Builds screen 39 from the display-data layout, then adds an optional password, Back and the
     * screen-specific confirm controls.
     */
    public static LayoutDescriptor displayDataScreen(ActivationBase screen, com.cyvevex.messages.parsing.TransactionData displayData) {
        LayoutDescriptor layout = createDisplayDataLayout(screen, displayData);
        layout.setScreenId(39);

        if (AuthPolicy.isPasswordRequired()) {
            RequestOptions password = new RequestOptions(2, screen.getField("Password"),
                    AbstractStorageManager.getActiveDevice().getPasswordLength(), AuthPolicy.isPasswordHidden(), true);
            layout.addItem(password);
        }

        ValueWithFlag back = new ValueWithFlag(screen.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);

        // A TransactionDataSigning screen gets either the Accept (30) / Deny (31) pair or a
        // PressOkMessage text with OK 17. Any other screen gets OK 17 with the false flag and no
        // message.
        if (screen instanceof TransactionDataSigning) {
            TransactionDataSigning config = (TransactionDataSigning) screen;
            if (config.isAcceptDenyEnabled()) {
                SegmentPair okDeny = new SegmentPair(config.getButtonLabel("Accept"), 30, config.getButtonLabel("Deny"), 31);
                layout.addItem(okDeny);
            } else {
                layout.addItem(new TextBinding("PressOkMessage", screen.getText("PressOkMessage")));
                ValueWithFlag ok = new ValueWithFlag(config.getButtonLabel("OK"), 17);
                layout.addCommand(ok);
            }
        } else {
            ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 17, false);
            layout.addCommand(ok);
        }
        return layout;
    }

    /**
     * Builds screen 40 from the display-data layout, adding the response block when a response is
     * present, then Exit or Back and an optional OK.
     */
    public static LayoutDescriptor resultMessageScreen(SecureTransaction configSecureTransaction,
                                                       com.cyvevex.messages.parsing.TransactionData transaction,
                                                       com.cyvevex.digipass.sdk.responses.CredentialPair transactionResponse,
                                                       boolean showOkButton) {
        LayoutDescriptor layout = createDisplayDataLayout(configSecureTransaction, transaction);
        // This must come after createDisplayDataLayout, which sets secure to false; calling it
        // earlier would be overwritten.
        layout.setSecure(true);
        layout.setScreenId(40);

        // The response, its clipboard option and the remaining-time item appear only when a
        // response exists and StringUtils.isEmpty rejects its text. Otherwise only the display data is shown.
        if (transactionResponse != null
                && !com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(transactionResponse.getFirst())) {
            String finalResponse = transactionResponse.getFirst();
            if (configSecureTransaction.isResponseGrouped()) {
                finalResponse = TextUtils2.interleave(finalResponse, configSecureTransaction.getResponseGrouping());
            }
            // The grouped or raw response is styled with the ResultResponse item style before it
            // is bound.
            LocalizedText localizedResponse = new LocalizedText(finalResponse);
            localizedResponse.setStyle(configSecureTransaction.getItemStyle("ResultResponse").getStyle());

            if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
                LocalizedText clipboardTextResponse = configSecureTransaction.getText("ClipboardCopyResponse");
                TextBinding labeledResult = new TextBinding("dynamic_ResultResponse",
                        localizedResponse, clipboardTextResponse.getText());
                layout.addItem(labeledResult);
            } else {
                TextBinding labeledResult = new TextBinding("dynamic_ResultResponse",
                        localizedResponse);
                layout.addItem(labeledResult);
            }

            // The remaining-time item takes the secure transaction's timeout and the branding's
            // progress color.
            QualifiedItem resultRemainingTimeResult = new QualifiedItem("ResultRemainingTime",
                    configSecureTransaction.getText("ResultRemainingTime"), configSecureTransaction.getTimeout(),
                    ConfigurationManager.getActiveConfig().getAppSettings().getBranding().getProgressColor());
            layout.addItem(resultRemainingTimeResult);
        }

        // Exit appears only in standalone mode with exit-after-result enabled; in every other case
        // the command is Back.
        if (AuthPolicy.isStandaloneMode()
                && AuthPolicy.isExitAfterResultEnabled()) {
            ValueWithFlag exit = new ValueWithFlag(configSecureTransaction.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        } else {
            ValueWithFlag back = new ValueWithFlag(configSecureTransaction.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        }

        // With showOkButton, a PressOkMessage text and OK (17, false) are added; without it there
        // is no confirm command.
        if (showOkButton) {
            TextBinding pressOkMessage = new TextBinding("PressOkMessage",
                    configSecureTransaction.getText("PressOkMessage"));
            layout.addItem(pressOkMessage);
            ValueWithFlag ok = new ValueWithFlag(configSecureTransaction.getButtonLabel("OK"), 17, false);
            layout.addCommand(ok);
        }
        return layout;
    }

    /**
     * Builds a screen whose id the caller supplies, with one text item (null id) per configured
     * line and Back only.
     */
    public static LayoutDescriptor listScreen(StartupScreen configListScreen, int screenId) {
        LayoutDescriptor layout = createLayout(configListScreen);
        layout.setScreenId(screenId);

        List<LocalizedText> nameList = configListScreen.getLines();
        for (int i = 0; i < nameList.size(); ++i) {
            TextBinding name = new TextBinding(null, nameList.get(i));
            layout.addItem(name);
        }

        ValueWithFlag back = new ValueWithFlag(configListScreen.getButtonLabel("Back"), 0, true);
        layout.addCommand(back);
        return layout;
    }

    /**
     * Builds screen 18 through addResultFields, which adds Back or Exit. The Action command (id
     * 10) follows when the settings enable it.
     */
    public static LayoutDescriptor applicationResultScreen(ActionConfig config, com.cyvevex.digipass.sdk.responses.CredentialPair response) {
        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(18);
        addResultFields(layout, response, config, config.getSettings());

        if (config.getSettings().isActionEnabled()) {
            ValueWithFlag action = new ValueWithFlag(config.getButtonLabel("Action"), 10);
            layout.addCommand(action);
        }

        // When cancelling is not allowed, the settings button is added, as signingScreen does, so
        // settings stay reachable from the result.
        if (!AuthPolicy.isCancelAllowed()
                && AuthPolicy.isSettingsMenuEnabled()) {
            SettingsScreen s = ConfigurationManager.getActiveConfig().getSettingsScreen();
            ValueModel buttonModel = s.getButton();
            ProfileRequest tmpBinding = new ProfileRequest(buttonModel, 9, true, s.getMenuIcon());
            layout.addItem(tmpBinding);
        }
        return layout;
    }

    /**
     * Builds screen 20 through addResultFields, and the Action command (id 10) is always added
     * after it.
     */
    public static LayoutDescriptor tdsResponseScreen(TransactionDataSigning config, com.cyvevex.digipass.sdk.responses.CredentialPair transactionResponse) {
        LayoutDescriptor layout = createLayout(config);
        layout.setScreenId(20);

        addResultFields(layout, transactionResponse, config, config.getSettings());

        ValueWithFlag action = new ValueWithFlag(config.getButtonLabel("Action"), 10);
        layout.addCommand(action);
        return layout;
    }

    /**
     * Fills a result screen: response label and value, optional host code, optional serial,
     * remaining-time indicator, then one Back or Exit command. The response's getFirst() is the response
     * text and getSecond() the host code; a null response throws NullPointerException.
     */
    private static void addResultFields(LayoutDescriptor layout, com.cyvevex.digipass.sdk.responses.CredentialPair response,
                                        ActivationBase activationScreen, OtpSettings dpResultScreen) {
        // The secure flag from the result settings replaces the false from createLayout.
        layout.setSecure(dpResultScreen.isSecure());

        TextBinding textBinding = new TextBinding("ResultResponse",
                activationScreen.getText("ResultResponse"));
        layout.addItem(textBinding);

        ItemStyle resultResponseRequest = activationScreen.getItemStyle("ResultResponse");
        // getFirst() is read before any check, so a null response throws here.
        String rawResponse = response.getFirst();
        if (dpResultScreen.isResponseGrouped()) {
            rawResponse = TextUtils2.interleave(rawResponse, dpResultScreen.getResponseGrouping());
        }
        LocalizedText responseType = new LocalizedText(rawResponse);
        responseType.setStyle(resultResponseRequest.getStyle());

        if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
            LocalizedText clipboardTextResponse = activationScreen.getText("ClipboardCopyResponse");
            TextBinding responseText = new TextBinding("dynamic_ResultResponse",
                    responseType, clipboardTextResponse.getText());
            layout.addItem(responseText);
        } else {
            TextBinding responseText = new TextBinding("dynamic_ResultResponse",
                    responseType);
            layout.addItem(responseText);
        }

        String hostOtp = response.getSecond();
        // The host code block is added only when StringUtils.isEmpty rejects getSecond(). Grouping
        // and the clipboard variant follow the same rules as the response.
        if (!com.cyvevex.digipass.sdk.utils.utilities.StringUtils.isEmpty(hostOtp)) {
            TextBinding serialTextBinding = new TextBinding("ResultHostCode", activationScreen.getText("ResultHostCode"));
            layout.addItem(serialTextBinding);

            ItemStyle responseHostCodeRequest = activationScreen.getItemStyle("ResultHostCode");

            if (dpResultScreen.isHostCodeGrouped()) {
                hostOtp = TextUtils2.interleave(hostOtp, dpResultScreen.getHostCodeGrouping());
            }
            LocalizedText hostCodeType = new LocalizedText(hostOtp);
            hostCodeType.setStyle(responseHostCodeRequest.getStyle());

            if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
                LocalizedText clipboardTextHost = activationScreen.getText("ClipboardCopyHostCode");
                TextBinding hostCodeText = new TextBinding("dynamic_ResultHostCode",
                        hostCodeType, clipboardTextHost.getText());
                layout.addItem(hostCodeText);
            } else {
                TextBinding hostCodeText = new TextBinding("dynamic_ResultHostCode",
                        hostCodeType);
                layout.addItem(hostCodeText);
            }
        }

        // The serial comes from the active device, and with the clipboard enabled it gets the
        // ClipboardCopySerial text.
        if (dpResultScreen.isSerialNumberShown()) {
            DigipassDevice d = AbstractStorageManager.getActiveDevice();

            String serial = d.getSerialNumber();
            TextBinding serialNumberText = new TextBinding("SerialNumber", activationScreen.getText("SerialNumber"));
            layout.addItem(serialNumberText);

            ItemStyle serialNumberRequest = activationScreen.getItemStyle("SerialNumber");

            LocalizedText serialType = new LocalizedText(serial);
            serialType.setStyle(serialNumberRequest.getStyle());

            if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
                LocalizedText clipboardTextSerial = activationScreen.getText("ClipboardCopySerial");
                TextBinding serialNumberLabeledText = new TextBinding("dynamic_SerialNumber",
                        serialType, clipboardTextSerial.getText());
                layout.addItem(serialNumberLabeledText);
            } else {
                TextBinding serialNumberLabeledText = new TextBinding("dynamic_SerialNumber",
                        serialType);

                layout.addItem(serialNumberLabeledText);
            }
        }

        // The remaining-time item is always added, with the result settings' timeout and the
        // branding's progress color.
        QualifiedItem resultRemainingTimeResult = new QualifiedItem("ResultRemainingTime",
                activationScreen.getText("ResultRemainingTime"), dpResultScreen.getTimeout(),
                ConfigurationManager.getActiveConfig().getAppSettings().getBranding().getProgressColor());
        layout.addItem(resultRemainingTimeResult);

        // Exit appears only when all four hold: standalone mode, exit-after-result enabled, and
        // neither adding nor creating instances allowed. Standalone mode with exit enabled but
        // canAddInstance true gives Back.
        if (!AuthPolicy.isStandaloneMode()
                || !AuthPolicy.isExitAfterResultEnabled()
                || AuthPolicy.canAddInstance()
                || AuthPolicy.canCreateInstance()) {
            ValueWithFlag back = new ValueWithFlag(activationScreen.getButtonLabel("Back"), 0, true);
            layout.addCommand(back);
        } else {
            ValueWithFlag exit = new ValueWithFlag(activationScreen.getButtonLabel("Exit"), 0, true);
            layout.addCommand(exit);
        }
    }

    /**
     * Builds screen 22, which shows the current time adjusted by the stored client/server shift,
     * followed by Cancel and OK.
     */
    public static LayoutDescriptor serverTimeScreen() {
        OfflineSyncScreen data = ConfigurationManager.getActiveConfig().getSettingsScreen().getOfflineSyncScreen();
        LayoutDescriptor layout = createLayout(data);
        layout.setScreenId(22);

        // Use of counter with 1000 to convert seconds to milliseconds.
        long value = System.currentTimeMillis() + FlowManager.getInstance().getTimeShift() * 1000L;
        // The item receives the shifted time in milliseconds; a shift of -30 gives the current
        // time minus 30000 ms.
        ExpiringItem serverTimeLabel = new ExpiringItem(data.getText("ServerTime"), value);

        layout.addItem(serverTimeLabel);

        ValueWithFlag cancel = new ValueWithFlag(data.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        ValueWithFlag ok = new ValueWithFlag(data.getButtonLabel("OK"), 17);
        layout.addCommand(ok);

        return layout;
    }

    public static LayoutDescriptor resultFromStringScreen(String response) {
        SettingsScreen s = ConfigurationManager.getActiveConfig().getSettingsScreen();
        // The token derivation screen is the one the profile's settings screen lists (its stored
        // index); a profile without one throws IndexOutOfBoundsException here.
        TokenDerivationScreen screen = s.getTokenDerivationScreen();
        // The token derivation's result options decide the secure flag, the response grouping and
        // whether the serial is shown.
        OtpSettings otpData = screen.getResultOptions();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(24);

        layout.setSecure(otpData.isSecure());

        TextBinding textBinding = new TextBinding("ResultResponse",
                screen.getText("ResultResponse"));
        layout.addItem(textBinding);

        ItemStyle resultResponseRequest = screen.getItemStyle("ResultResponse");

        String rawResponse = response;
        if (otpData.isResponseGrouped()) {
            rawResponse = TextUtils2.interleave(rawResponse, otpData.getResponseGrouping());
        }
        LocalizedText responseType = new LocalizedText(rawResponse);
        responseType.setStyle(resultResponseRequest.getStyle());

        if (ConfigurationManager.getActiveConfig().getAppSettings().isClipboardEnabled()) {
            LocalizedText clipboardTextResponse = screen.getText("ClipboardCopyResponse");
            TextBinding responseText = new TextBinding("dynamic_ResultResponse",
                    responseType, clipboardTextResponse.getText());
            layout.addItem(responseText);
        } else {
            TextBinding responseText = new TextBinding("dynamic_ResultResponse",
                    responseType);
            layout.addItem(responseText);

        }

        // The serial block here has no clipboard variant, and the screen ends with OK only.
        if (otpData.isSerialNumberShown()) {
            TextBinding serialNumberText = new TextBinding("SerialNumber",
                    screen.getText("SerialNumber"));
            layout.addItem(serialNumberText);

            ItemStyle serialNumberRequest = screen.getItemStyle("SerialNumber");
            DigipassDevice d = AbstractStorageManager.getActiveDevice();

            String serial = d.getSerialNumber();
            LocalizedText serialType = new LocalizedText(serial);
            serialType.setStyle(serialNumberRequest.getStyle());

            TextBinding serialNumberLabeledText = new TextBinding("dynamic_SerialNumber",
                    serialType);

            layout.addItem(serialNumberLabeledText);

        }

        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 17);
        layout.addCommand(ok);
        return layout;
    }

    /**
     * Builds screen 26 with a rename field (id 13, length 40) prefilled with the selected record's
     * name. FlowManager must therefore have a selected record when this is called.
     */
    public static LayoutDescriptor renameInstanceScreen() {
        RenameInstanceScreen s = ConfigurationManager.getActiveConfig().getSettingsScreen().getRenameInstanceScreen();
        LayoutDescriptor layout = createLayout(s);
        layout.setScreenId(26);

        RequestOptions field = new RequestOptions(13,
                s.getField("RenameInstance"),
                40,
                false,
                false,
                false, FlowManager.getInstance().getSelectedRecord().getName());
        layout.addItem(field);

        ValueWithFlag cancel = new ValueWithFlag(s.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        ValueWithFlag ok = new ValueWithFlag(s.getButtonLabel("OK"), 17);
        layout.addCommand(ok);
        return layout;
    }

    /**
     * Builds screen 27 with one button per language record. The tag is 400 plus the position, the
     * same base that the settings screen gives its language entry.
     */
    public static LayoutDescriptor languageScreen() {
        LanguageScreen screen = ConfigurationManager.getActiveConfig().getSettingsScreen().getLanguageScreen();
        LayoutDescriptor layout = createLayout(screen);
        layout.setScreenId(27);

        List records = ConfigurationManager.getInstance().getRecords();
        ItemStyle languageListRequest = screen.getItemStyle("LanguageList");
        for (int i = 0; i < records.size(); ++i) {
            // Each record is cast to String[]; index 1 gives the title and index 2 the subtitle. A
            // record with fewer than three entries throws ArrayIndexOutOfBoundsException.
            String[] temp = (String[]) records.get(i);
            ValueModel languageButton = new ValueModel(temp[1]);
            languageButton.setSubtitle(temp[2]);
            languageButton.setStyle(languageListRequest.getStyle());
            layout.addItem(new ProfileRequest(languageButton, 400 + i));
        }

        ValueWithFlag cancel = new ValueWithFlag(screen.getButtonLabel("Cancel"), 0, true);
        layout.addCommand(cancel);

        ValueWithFlag ok = new ValueWithFlag(screen.getButtonLabel("OK"), 23, true);
        layout.addCommand(ok);

        return layout;
    }

    /**
     * Base for every screen builder except createActionLayout. It sets secure to false, so
     * builders that need a secure screen must set it afterwards.
     */
    private static LayoutDescriptor createLayout(ActivationBase screen) {

        LayoutDescriptor layout = new LayoutDescriptor();
        layout.setTitle(screen.getTitle());
        layout.setHeader(screen.getHeader());
        layout.setFooter(screen.getFooter());

        Branding branding = ConfigurationManager.getActiveConfig().getAppSettings().getBranding();

        layout.setBackgroundColor(branding.getBackgroundColor());
        layout.setTextColor(branding.getTextColor());
        layout.setFont(branding.getFont());
        layout.setButtonStyle(branding.getButtonStyle());
        layout.setImageScaling(branding.getImageScaling());

        layout.setSecure(false);

        // The status bar color is set only when Notifier reports support for it, and is otherwise
        // left as LayoutDescriptor's default.
        if (Notifier.isStatusBarColorSupported()) {
            layout.setStatusBarColor(branding.getStatusBarColor());
        }

        return layout;
    }

    /**
     * Builds a layout that only names the next action. It gets branding colors, font and button
     * style, but no title, header, footer, image scaling, status bar color or screen id.
     */
    public static LayoutDescriptor createActionLayout(int nextActionId) {

        LayoutDescriptor layout = new LayoutDescriptor();
        layout.setActionOnly(true);
        layout.setNextActionId(nextActionId);

        Branding branding = ConfigurationManager.getActiveConfig().getAppSettings().getBranding();

        layout.setBackgroundColor(branding.getBackgroundColor());
        layout.setTextColor(branding.getTextColor());
        layout.setFont(branding.getFont());
        layout.setButtonStyle(branding.getButtonStyle());

        return layout;
    }
}
