/*
 * Static checks and small calculations that decide which screens, steps and options apply. Each
 * call re-reads the active configuration from ConfigurationManager, the stored activation
 * instances from AbstractStorageManager, and the current step or selected record from FlowManager;
 * the class keeps no state of its own. Slot checks look up an SdkApplication on a device by index
 * and compare its data field count and per-field lengths with an action's FieldSlot array. The
 * layout-wide checks walk the application list and pass each item to isActionValid, isFieldValid
 * or hasBindingEntry. Device type and biometric use come from the matched stored instance, then
 * the flow's selected record, then the configured default.
 */
package com.cyvevex.dp4mobile.common.dialogs;

import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse.SdkApplication;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.FieldSlot;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationSection;
import com.cyvevex.dp4mobile.common.model.config.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.core.config.activation.SlotReference;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.c.a.screens.ThemeHolder;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.LengthRange;
import com.cyvevex.dp4mobile.common.digipass.SlotProperties;
import com.cyvevex.dp4mobile.common.model.config.DeviceSettings;
import com.cyvevex.dp4mobile.common.managers.AbstractBiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;
import com.cyvevex.dp4mobile.common.managers.SecureSessionStore;
import com.cyvevex.dp4mobile.common.managers.activation2.StepBase;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStepHandler;

import java.util.List;

/**
 * Holds only static methods, so callers use it as a set of policy queries and never create it.
 */
public final class AuthPolicy {
    
    /**
     * Non-mandatory actions pass at once. When the flow is not locked, any action carrying a field
     * of value 1 is rejected before its slot is examined. Otherwise the slot is looked up, on the
     * first stored instance if no device is active, and each active field must fit the slot. For
     * example, an active fourth field on a slot with three data fields gives 4 > 3 and returns
     * false.
     */
    public static boolean isActionValid( ActionConfig action ) {
        if ( !action.isMandatory() ) return true;
        if ( !FlowManager.getInstance().isLocked() && hasFirstSlotRule( action ) ) return false;
        int index = action.getIndex();
        SdkApplication slot = getActiveDevice().findSlot( index );
        if ( isPresent( slot ) ) {
            byte type = slot.getDataFieldCount();
            FieldSlot[] slots = action.getDataFields();
            // Verification of the fields of this slot
            for ( int i = 0; i < 8; i++ ) {
                FieldSlot field = slots[ i ];
                if ( field.isActive() ) {
                    if ( (i + 1) > type ) return false;
                    // A field with value 2 is accepted only when this slot's minimum length is 0
                    // and its maximum length is 16 at the same position.
                    if ( (field.getValue() == 2) && ((slot.getDataFieldMinLengths()[ i ] != 0) || (slot.getDataFieldMaxLengths()[ i ] != 16)) ) {
                        return false;
                    }
                }
            }
            // Invisible actions pass without consulting slot.isVisible().
            return !action.isVisible() || slot.isVisible();
        } else {
            return false;
        }
    }
    
    /**
     * Dereferences the looked-up slot directly, so the slot must exist; hasValidSlot checks this
     * with isPresent before calling.
     */
    public static boolean isSlotUnused( DigipassDevice device, int slotIndex ) {
        byte type = device.findSlot( slotIndex ).getDataFieldCount();
        return type == 0;
    }
    
    /**
     * A single data field whose minimum and maximum lengths, both read from LengthRange for field
     * 0, are equal. For example, min 6 and max 6 give true, and min 4 and max 8 give false.
     */
    public static boolean isSlotFixedLength( DigipassDevice device, int slotIndex ) {
        byte type = device.findSlot( slotIndex ).getDataFieldCount();
        if ( type == 1 ) {
            int minLength = LengthRange.getMinLength( slotIndex, device, 0 );
            int maxLength = LengthRange.getMaxLength( slotIndex, device, 0 );
            return minLength == maxLength;
        } else {
            return false;
        }
    }
    
    /**
     * At least one data field, with the first field's minimum length 0, so that field may be left
     * empty.
     */
    public static boolean isSlotActive( DigipassDevice device, int slotIndex ) {
        byte type = device.findSlot( slotIndex ).getDataFieldCount();
        if ( type > 0 ) {
            int minLength = LengthRange.getMinLength( slotIndex, device, 0 );
            return minLength == 0;
        } else {
            return false;
        }
    }
    
    /**
     * Credit must be strictly positive; zero or a negative value gives false.
     */
    public static boolean hasCredit() {
        return ConfigurationManager.getActiveConfig().getDeviceSettings().getCredit() > 0;
    }
    
    public static boolean canUseSlot( DigipassDevice device ) {
        // Uses the first activation section's slot reference, so the definition needs at least one
        // section.
        SlotReference reference = ConfigurationManager.getActiveConfig().getActivationDefinition().getSections().get( 0 ).getSlotReference();
        return isSlotFixedLength( device, reference.getSlotIndex() );
    }
    
    public static boolean canUseActiveSlot() {
        return canUseSlot( AbstractStorageManager.getActiveDevice() );
    }
    
    /**
     * Only the first activation section is considered, and it must be enabled and point at a slot
     * present on the device.
     */
    public static boolean hasValidSlot( DigipassDevice device ) {
        ActivationDefinition activation = ConfigurationManager.getActiveConfig().getActivationDefinition();
        ActivationSection section = activation.getSections().get( 0 );
        SlotReference reference = section.getSlotReference();
        if ( !section.isEnabled() ) return false;
        int slotIndex = reference.getSlotIndex();
        SdkApplication slot = device.findSlot( slotIndex );
        if ( !isPresent( slot ) ) return false;
        // All three properties are computed up front. The checks below accept the slot when any
        // one of them holds.
        boolean unused = isSlotUnused( device, slotIndex );
        boolean fixedLength = isSlotFixedLength( device, slotIndex );
        boolean active = isSlotActive( device, slotIndex );
        // Standard activations accept only these three properties. Multi-device activations also
        // accept a slot that SlotProperties reports as unrestricted. Example: a slot with two
        // fields and first minimum length 4 is neither unused, fixed-length nor active, so a
        // standard activation rejects it.
        if ( activation.isStandard() ) {
            if ( !unused && !fixedLength && !active ) return false;
        } else if ( !unused && !fixedLength && !active && !SlotProperties.isUnrestricted( slot ) ) {
            return false;
        }
        return true;
    }
    
    public static boolean isDeviceUsable() {
        // Uses the storage manager's active device without the fallback to the first stored
        // instance that getActiveDevice below provides.
        return hasValidSlot( AbstractStorageManager.getActiveDevice() );
    }
    
    /**
     * The pending slot must exist, be visible when the first flag is required, and be of type 0 or
     * of type 1 with a minimum length of 0. Both slots are looked up even when the second is
     * optional.
     */
    public static boolean isFieldValid( TransactionDataSigning field ) {
        DigipassDevice device = getActiveDevice();
        // The pending count is used directly as a slot index, and the selected index as the second
        // slot's index.
        int pendingIndex = field.getPendingCount();
        int nextIndex = field.getSelectedIndex();
        SdkApplication pending = device.findSlot( pendingIndex );
        SdkApplication next = device.findSlot( nextIndex );
        // Example: a pending slot with one field of minimum length 0 passes. A minimum of 3, or a
        // slot with two fields, fails.
        boolean validProgress = isPresent( pending ) && (!field.requiresFirstFlag() || pending.isVisible()) && (pending.getDataFieldCount() == 0 || (pending.getDataFieldCount() == 1 && (LengthRange.getMinLength( pendingIndex, device, 0 ) == 0)));
        boolean validNext = isPresent( next ) && (!field.requiresSecondFlag() || next.isVisible());
        // The second slot only matters when it is not optional
        return field.isSecondOptional() ? validProgress : (validProgress && validNext);
    }
    
    public static boolean hasValidActiveSlot() {
        DigipassDevice device = getActiveDevice();
        // Both branches need a configured response slot, -1 meaning none. Legacy devices must also
        // have a challenge.
        return device.isLegacy() ? device.hasChallenge() && (ConfigurationManager.getActiveConfig().getSlotSettings().getResponseSlot() != -1) : (ConfigurationManager.getActiveConfig().getSlotSettings().getResponseSlot() != -1);
    }
    
    /**
     * The flag picks the cast. True expects the current step to be an ActivationStepHandler
     * holding a StandardActivationItem; false expects an ActivationController holding a
     * MultiDeviceActivation. A mismatched step throws ClassCastException.
     */
    public static boolean isDeviceSettingsValid( boolean bioLegacy ) {
        StepBase step;
        StandardActivation standard;
        LicenseActivation license;
        step = FlowManager.getInstance().getCurrentStep();
        if ( bioLegacy ) {
            standard = ((StandardActivationItem) ((ActivationStepHandler) step).activationInfo).getStandardActivation();
            if ( standard.isEnabled() ) {
                // An enabled activation passes when it is always allowed or when its options allow
                // a PIN or a fingerprint. A disabled one falls through to false.
                return standard.isAlwaysAllowed() || standard.getOptions().isPinAllowed() || standard.getOptions().isFingerprintAllowed();
            }
        } else {
            license = ((MultiDeviceActivation) ((ActivationController) step).activationInfo).getLicenseActivation();
            if ( license.isEnabled() ) {
                return license.isAlwaysAllowed() || license.getOptions().isPinAllowed() || license.getOptions().isFingerprintAllowed();
            }
        }
        return false;
    }
    
    public static boolean hasSignatureSlot() {
        // -1 is the configuration value for no slot, as with the message slot below.
        return ConfigurationManager.getActiveConfig().getSlotSettings().getSignatureSlot() != -1;
    }
    
    public static boolean hasMessageSlot() {
        return ConfigurationManager.getActiveConfig().getSlotSettings().getMessageSlot() != -1;
    }
    
    /**
     * Always false while isBiometricUsed holds. Otherwise it needs no active secure session and a
     * counter on the active device.
     */
    public static boolean isPasswordRequired() {
        return isBiometricUsed() ? false : !SecureSessionStore.isActive() && AbstractStorageManager.getActiveDevice().hasCounter();
    }
    
    public static boolean canAuthenticate() {
        // Requires an active secure session, which isPasswordRequired requires to be absent. So
        // with the same session state the two never both return true.
        return SecureSessionStore.isActive() && ConfigurationManager.getActiveConfig().getDeviceSettings().isAuthenticationEnabled() && AbstractStorageManager.getActiveDevice().hasCounter();
    }
    
    /**
     * Starts from the number of activation items. When the flow is not locked, it subtracts one
     * for each section whose single-activation limit is met. Example: three items and two such
     * sections leave 1, so the result is false.
     */
    public static boolean hasOtherSlots() {
        ActivationDefinition activation = ConfigurationManager.getActiveConfig().getActivationDefinition();
        int size = activation.getItems().size();
        if ( !FlowManager.getInstance().isLocked() ) {
            for ( ActivationSection section : activation.getSections() ) {
                if ( isPolicyMet( section, activation.isStandard() ) ) {
                    size--;
                }
            }
        }
        return size > 1;
    }
    
    public static boolean isBiometricInvalidated() {
        return AbstractStorageManager.getInstance().getState().isBiometricInvalidated();
    }
    
    public static boolean isRestricted() {
        // Applies only when multi-device is enabled or a post-activation instance exists. Then the
        // flow is restricted unless a dual-mode, blocked stored instance exists. In every other
        // case it returns false.
        return isMultiDeviceEnabled() || hasSecondaryDevice() ? !hasReadyFirstDevice() : false;
    }
    
    public static boolean isMultiDeviceActivation() {
        ActivationDefinition activation = ConfigurationManager.getActiveConfig().getActivationDefinition();
        // Any definition that is not standard counts as multi-device.
        return !activation.isStandard();
    }
    
    /**
     * Fails fast on any non-mandatory action, any unrecognised item, a valid signing field or a
     * bound secure transaction. ThemeHolder items are ignored. The single valid action must also
     * leave isPasswordRequired false and sit on a slot of type 0. An empty layout gives false.
     */
    public static boolean isOnlyOneSlotAvailable() {
        List< Object > slots = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        int count = 0;
        for ( int i = 0; i < slots.size(); i++ ) {
            Object slot = slots.get( i );
            if ( slot instanceof ActionConfig ) {
                ActionConfig action = (ActionConfig) slot;
                // Any non-mandatory action ends the search, before its validity is checked.
                if ( !action.isMandatory() ) {
                    return false;
                }
                if ( isActionValid( action ) ) {
                    count++;
                    // A second valid action ends the search at once, so the checks below run only
                    // for the first one.
                    if ( count > 1 ) {
                        return false;
                    }
                    if ( isPasswordRequired() ) {
                        return false;
                    }
                    // The valid action's slot is read from the storage manager's active device and
                    // must have no data fields. Example: a ThemeHolder plus one mandatory valid
                    // action on a zero-field slot, with no password required, returns true.
                    SdkApplication item = AbstractStorageManager.getActiveDevice().findSlot( action.getIndex() );
                    if ( item.getDataFieldCount() != 0 ) {
                        return false;
                    }
                }
            } else if ( slot instanceof TransactionDataSigning ) {
                if ( isFieldValid( (TransactionDataSigning) slot ) ) {
                    return false;
                }
            } else if ( slot instanceof SecureTransaction ) {
                if ( hasBindingEntry() ) {
                    return false;
                }
            } else if ( slot instanceof ThemeHolder ) {
                continue;
            } else {
                return false;
            }
        }
        return count == 1;
    }
    
    /**
     * Counts valid actions, valid signing fields, secure transactions when hasBindingEntry holds,
     * and every unrecognised item. ThemeHolder items are skipped. Non-mandatory actions count
     * because isActionValid accepts them.
     */
    public static boolean hasMultipleSlots() {
        List< Object > slots = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        int count = 0;
        for ( int i = 0; i < slots.size(); i++ ) {
            Object slot = slots.get( i );
            if ( slot instanceof ActionConfig ) {
                ActionConfig action = (ActionConfig) slot;
                if ( isActionValid( action ) ) {
                    count += 1;
                }
            } else if ( slot instanceof TransactionDataSigning ) {
                if ( isFieldValid( (TransactionDataSigning) slot ) ) {
                    count += 1;
                }
            } else if ( slot instanceof SecureTransaction ) {
                if ( hasBindingEntry() ) {
                    count += 1;
                }
            } else if ( slot instanceof ThemeHolder ) {
                continue;
            } else {
                count += 1;
            }
            // Returns as soon as a second counted item appears. Example: one valid action followed
            // by one unrecognised item returns true on the second item.
            if ( count > 1 ) {
                return true;
            }
        }
        return count > 1;
    }
    
    public static boolean hasMatchingSlot() {
        List< Object > entries = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        // The application list's name is the identifier to match. An empty name makes the method
        // return false without scanning.
        String entryId = ConfigurationManager.getActiveConfig().getApplicationList().getName();
        if ( !StringUtils.isEmpty( entryId ) ) {
            for ( int i = 0; i < entries.size(); i++ ) {
                Object entry = entries.get( i );
                if ( entry instanceof ActionConfig ) {
                    ActionConfig action = (ActionConfig) entry;
                    // A matching action must also be valid and carry a field of value 1. Signing
                    // fields are not considered here.
                    if ( entryId.equals( action.getName() ) && isActionValid( action ) && hasFirstSlotRule( action ) ) {
                        return true;
                    }
                } else if ( entry instanceof SecureTransaction ) {
                    SecureTransaction transaction = (SecureTransaction) entry;
                    // hasBindingEntry looks for any SecureTransaction in the list, not only this
                    // one, so the name match is what ties the result to this entry.
                    if ( entryId.equals( transaction.getName() ) && hasBindingEntry() ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Like hasMatchingSlot, but actions need no field of value 1, and signing fields are matched
     * by id and isFieldValid.
     */
    public static boolean hasMatchingEntry() {
        List< Object > entries = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
        String entryId = ConfigurationManager.getActiveConfig().getApplicationList().getName();
        if ( !StringUtils.isEmpty( entryId ) ) {
            for ( int i = 0; i < entries.size(); i++ ) {
                Object entry = entries.get( i );
                if ( entry instanceof ActionConfig ) {
                    ActionConfig action = (ActionConfig) entry;
                    if ( entryId.equals( action.getName() ) && isActionValid( action ) ) {
                        return true;
                    }
                } else if ( entry instanceof SecureTransaction ) {
                    SecureTransaction transaction = (SecureTransaction) entry;
                    if ( entryId.equals( transaction.getName() ) && hasBindingEntry() ) {
                        return true;
                    }
                } else if ( entry instanceof TransactionDataSigning ) {
                    TransactionDataSigning field = (TransactionDataSigning) entry;
                    if ( entryId.equals( field.getId() ) && isFieldValid( field ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Field values 1, 2 and 0 are checked by these three wrappers through hasSlotOfType on the
     * active device.
     */
    public static boolean hasFirstSlotRule( ActionConfig action ) {
        return hasSlotOfType( action, 1 );
    }
    
    public static boolean hasSecondSlotRule( ActionConfig action ) {
        return hasSlotOfType( action, 2 );
    }
    
    public static boolean hasZeroSlotRule( ActionConfig action ) {
        return hasSlotOfType( action, 0 );
    }
    
    public static int getActivationCodeLength() {
        // Uses the stored active device; see computeLength for how the length is built.
        return computeLength( AbstractStorageManager.getActiveDevice() );
    }
    
    public static boolean isMultiDeviceEnabled() {
        return ConfigurationManager.getActiveConfig().getDeviceSettings().isMultiDeviceEnabled();
    }
    
    public static boolean isRenewable() {
        return ConfigurationManager.getActiveConfig().getActivationDefinition().isRenewable();
    }
    
    public static boolean isDefinitionLocked() {
        // Reads the same isDigital flag as isDigitalEnabled.
        return ConfigurationManager.getActiveConfig().getActivationDefinition().isDigital();
    }
    
    /**
     * Only standard activations are checked. The current step must then be an ActivationStepHandler.
     */
    public static boolean isSettingEnabled() {
        if ( ConfigurationManager.getActiveConfig().getActivationDefinition().isStandard() ) {
            StandardActivationItem item = (StandardActivationItem) ((ActivationStepHandler) FlowManager.getInstance().getCurrentStep()).activationInfo;
            // A disabled standard activation gives false; its fallback options are not consulted.
            if ( item.getStandardActivation().isEnabled() ) return item.getStandardActivation().getOptions().isSettingEnabled();
        }
        return false;
    }
    
    public static boolean isDigitalEnabled() {
        ActivationDefinition activation = ConfigurationManager.getActiveConfig().getActivationDefinition();
        return activation.isDigital();
    }
    
    public static boolean isTypeThree() {
        // Uses the resolved type from getDeviceType, whereas the fallback checks below read only
        // the configured default.
        return getDeviceType() == 3;
    }
    
    public static boolean isTypeTwo() {
        return getDeviceType() == 2;
    }
    
    public static boolean isFallbackTwo() {
        return getFallbackType() == 2;
    }
    
    public static boolean isFallbackThree() {
        return getFallbackType() == 3;
    }
    
    public static boolean isPrimaryEnabled() {
        return ConfigurationManager.getActiveConfig().getDeviceSettings().isPrimaryEnabled();
    }
    
    public static int countDevices() {
        // Stored instances plus one for a post-activation instance. Example: two instances and a
        // post-activation one give 3.
        return AbstractStorageManager.getInstance().getState().getInstances().size() + ((AbstractStorageManager.getInstance().getState().getPostActivationInstance() == null) ? 0 : 1);
    }
    
    public static boolean requiresStartScreen() {
        // Short-circuits, so the instance count is read only when the first two checks fail and
        // multi-device is enabled.
        return hasReadyDevice() || hasOtherSlots() || (isMultiDeviceEnabled() && (countDevices() > 1));
    }
    
    /**
     * One instance, or no dual-mode and blocked instance, gives false. With exactly two, the
     * serial numbers decide. With three or more, the result is true without comparing serial
     * numbers.
     */
    public static boolean hasDistinctDevices() {
        List< ActivationState > list = AbstractStorageManager.getInstance().getState().getInstances();
        int size = list.size();
        if ( size == 1 ) {
            return false;
        } else if ( hasReadyFirstDevice() ) {
            if ( size == 2 ) {
                DigipassDevice device1 = AbstractStorageManager.createDevice( list.get( 0 ) );
                DigipassDevice device2 = AbstractStorageManager.createDevice( list.get( 1 ) );
                return !device1.getSerialNumber().equals( device2.getSerialNumber() );
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    public static boolean hasReadyDevice() {
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        // Null-safe: no active device gives false.
        return device != null && device.isDualMode();
    }
    
    public static boolean hasAnyReadyDevice() {
        List< ActivationState > list = AbstractStorageManager.getInstance().getState().getInstances();
        for ( int i = 0; i < list.size(); i++ ) {
            ActivationState state = list.get( i );
            DigipassDevice device = AbstractStorageManager.createDevice( state );
            if ( device != null && device.isDualMode() ) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean hasSecondaryDevice() {
        return AbstractStorageManager.getInstance().getState().getPostActivationInstance() != null;
    }
    
    /**
     * Scans every stored instance, not only index 0. It stops at the first one that is dual-mode
     * and blocked.
     */
    public static boolean hasReadyFirstDevice() {
        List< ActivationState > list = AbstractStorageManager.getInstance().getState().getInstances();
        boolean found = false;
        for ( int i = 0; i < list.size() && !found; i++ ) {
            ActivationState state = list.get( i );
            DigipassDevice device = AbstractStorageManager.createDevice( state );
            found = (device != null) && device.isDualMode() && device.isBlocked();
        }
        return found;
    }
    
    /**
     * Like hasReadyFirstDevice, but any blocked instance counts, whether or not it is dual-mode.
     */
    public static boolean hasBlockedDevice() {
        List< ActivationState > list = AbstractStorageManager.getInstance().getState().getInstances();
        boolean found = false;
        for ( int i = 0; i < list.size() && !found; i++ ) {
            ActivationState state = list.get( i );
            DigipassDevice device = AbstractStorageManager.createDevice( state );
            found = (device != null) && device.isBlocked();
        }
        return found;
    }
    
    public static boolean isLocked() {
        return FlowManager.getInstance().isLocked();
    }
    
    /**
     * Biometric use is possible only when getMode returns 0 or 1; mode 2 gives false.
     */
    public static boolean isBiometricUsed() {
        boolean bioSignature = getMode() == 0;
        boolean bioLogin = getMode() == 1;
        if ( !bioSignature && !bioLogin ) {
            return false;
        } else if ( hasReadyFirstDevice() ) {
            // When a dual-mode, blocked instance exists, the flag comes from the instance at index
            // 0, whichever instance matched the scan.
            ActivationState state = AbstractStorageManager.getInstance().getState().getInstances().get( 0 );
            return state.isBiometricUsed(); // the record's biometric protection is on
        } else {
            // Otherwise the flow's selected record is read without a null check, so one must be
            // selected.
            return FlowManager.getInstance().getSelectedRecord().isBiometricUsed();
        }
    }
    
    /**
     * Resolution order: the stored instance at index 0 when hasReadyFirstDevice holds, then the
     * selected record, then the configured default.
     */
    public static int getDeviceType() {
        if ( hasReadyFirstDevice() ) {
            return AbstractStorageManager.getInstance().getState().getInstances().get( 0 ).getPasswordFormat();
        } else if ( FlowManager.getInstance().getSelectedRecord() != null ) {
            return FlowManager.getInstance().getSelectedRecord().getPasswordFormat();
        } else {
            return getFallbackType();
        }
    }
    
    public static int getFallbackType() {
        return ConfigurationManager.getActiveConfig().getDeviceSettings().getDeviceType();
    }
    
    /**
     * Requires a signed, usable active device. For standard activations, the first section's slot
     * reference must also allow it; multi-device activations need nothing more.
     */
    public static boolean isSignatureReady() {
        if ( !AbstractStorageManager.getActiveDevice().isSigned() ) return false;
        if ( !isDeviceUsable() ) return false;
        ActivationDefinition activation = ConfigurationManager.getActiveConfig().getActivationDefinition();
        if ( activation.isStandard() ) {
            return activation.getSections().get( 0 ).getSlotReference().isAllowed();
        }
        return true;
    }
    
    private static boolean isPresent( SdkApplication slot ) {
        return slot != null;
    }
    
    /**
     * Reads the action's slot on the active device and looks only at fields below that slot's
     * field count. Fields whose lengths are both 0 are skipped.
     */
    private static boolean hasSlotOfType( ActionConfig action, int type ) {
        DigipassDevice device = AbstractStorageManager.getActiveDevice();
        byte slotType = device.findSlot( action.getIndex() ).getDataFieldCount();
        if ( slotType <= 0 ) return false;
        FieldSlot[] slots = action.getDataFields();
        for ( int i = 0; i < slotType; i++ ) {
            if ( isSlotCleared( device, action, i ) ) {
                continue;
            }
            // Example: a slot with two fields, where field 0 is cleared with value 1 and field 1
            // has value 2. The first-slot rule is false and the second-slot rule is true.
            if ( slots[ i ].getValue() == type ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A field counts as cleared only when LengthRange gives both its minimum and maximum length
     * for this action as 0.
     */
    public static boolean isSlotCleared( DigipassDevice device, ActionConfig action, int index ) {
        int minLength = LengthRange.getMinLengthOf( action, device, index );
        int maxLength = LengthRange.getMaxLengthOf( action, device, index );
        return minLength == 0 && maxLength == 0;
    }
    
    /**
     * The standard flag picks the cast of the section, so it must match the section's real type.
     */
    public static boolean isPolicyMet( ActivationSection section, boolean standard ) {
        if ( standard ) {
            StandardActivation settings = ((StandardActivationItem) section).getStandardActivation();
            if ( !settings.isEnabled() ) {
                // A disabled standard activation is judged by its fallback options' limit, an
                // enabled one by its main options' limit. In both cases a limit of 1 gives true.
                if ( settings.getFallbackOptions().getLimit() == 1 ) {
                    return true;
                }
            } else if ( settings.getOptions().getLimit() == 1 ) {
                return true;
            }
        } else {
            LicenseActivation settings = ((MultiDeviceActivation) section).getLicenseActivation();
            // A disabled multi-device activation always counts as met. An enabled one needs a
            // limit of 1.
            if ( !settings.isEnabled() ) {
                return true;
            }
            if ( settings.getOptions().getLimit() == 1 ) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean hasBindingEntry() {
        // Needs a dual-mode, blocked stored instance and at least one SecureTransaction anywhere
        // in the application list.
        if ( hasReadyFirstDevice() ) {
            List< Object > slots = ConfigurationManager.getActiveConfig().getApplicationList().getItems();
            for ( Object slot : slots ) {
                if ( slot instanceof SecureTransaction ) return true;
            }
        }
        return false;
    }
    
    /**
     * Returns 0, 1 or 2, and isBiometricUsed treats 2 as no biometric mode. Example: static and
     * event slots both configured with both capabilities available give 1. With only the static
     * slot, the same capabilities give 0.
     */
    public static int getMode() {
        // Whether input modes are present
        boolean appStatic = ConfigurationManager.getActiveConfig().getSlotSettings().getStaticSlot() != -1;
        boolean appEvent = ConfigurationManager.getActiveConfig().getSlotSettings().getEventSlot() != -1;
        // No mode configured
        if ( !appStatic && !appEvent ) {
            return 2;
        }
        boolean biometric = AbstractBiometricManager.getInstance().isBiometricAvailable();
        boolean library = AbstractBiometricManager.getInstance().isLibraryAvailable();
        // Neither capability available
        if ( !library && !biometric ) {
            return 2;
        }
        // Only the library is available
        if ( library && !biometric ) {
            // With only the library, the event slot is required; a static slot alone gives 2.
            return appEvent ? 1 : 2;
        }
        // Only the biometric capability is available
        if ( !library && biometric ) {
            // With only the biometric capability, the static slot is required; an event slot alone
            // gives 2.
            return appStatic ? 0 : 2;
        }
        // Both available: prefer the event mode
        return appEvent ? 1 : 0;
    }
    
    public static boolean canSign() {
        return isSignatureReady() && hasSignatureSlot();
    }
    
    /**
     * Starts from 16 for hexadecimal devices and 20 otherwise, doubles for a double response, then
     * adds one for a check digit. Example: decimal, double, with check digit gives 20 × 2 + 1 =
     * 41; hexadecimal, single, without one gives 16.
     */
    public static int computeLength( DigipassDevice device ) {
        int length = device.isHexadecimal() ? 16 : 20;
        if ( device.usesDoubleResponse() ) length *= 2;
        if ( device.hasCheckDigit() ) length += 1;
        return length;
    }
    
    /**
     * Falls back to a device built from the first stored instance. With no stored instances,
     * get(0) throws IndexOutOfBoundsException.
     */
    public static DigipassDevice getActiveDevice() {
        DigipassDevice dev = AbstractStorageManager.getActiveDevice();
        if ( dev != null ) return dev;
        else
            return AbstractStorageManager.createDevice(
                    AbstractStorageManager.getInstance().getState().getInstances().get( 0 ) );
    }
    
    public static boolean hasSlotList() {
        // True when the configured slot list has at least one entry.
        return ConfigurationManager.getActiveConfig().getSlotSettings().getSlotList().size() >= 1;
    }
    
    // Rules the screens and steps read from the profile's DeviceSettings.
    
    private static DeviceSettings getSettings() {
        return ConfigurationManager.getActiveConfig().getDeviceSettings();
    }
    
    public static boolean isPasswordHidden() {
        return getSettings().isPasswordHidden();
    }
    
    public static boolean isNewPasswordHidden() {
        return getSettings().isNewPasswordHidden();
    }
    
    public static boolean isPasswordEnabled() {
        return getSettings().isPasswordEnabled();
    }
    
    public static boolean isPasswordChangeDisabled() {
        return getSettings().isPasswordChangeDisabled();
    }
    
    public static boolean isPasswordVerificationRequired() {
        return getSettings().isPasswordVerificationRequired();
    }
    
    public static boolean isPasswordCreationDeferred() {
        return getSettings().isPasswordCreationDeferred();
    }
    
    /**
     * The multi-device activation reads the password from field 2 alone when no confirmation
     * field (14) follows it: the existing password is verified, or a new one is typed once.
     */
    public static boolean isSinglePasswordField() {
        // True when the existing password must be verified or when primary is disabled.
        return isPasswordVerificationRequired() || !isPrimaryEnabled();
    }
    
    public static boolean allowsMultipleInstances() {
        return getSettings().isMultipleInstancesAllowed();
    }
    
    public static int getInstanceCount() {
        return AbstractStorageManager.getInstance().getState().getInstances().size();
    }
    
    public static boolean hasActivations() {
        return getInstanceCount() > 0;
    }
    
    /**
     * Another instance can be added next to the activated ones only when several are allowed.
     */
    public static boolean canAddInstance() {
        // Requires both the setting allowing multiple instances and at least one stored instance.
        return allowsMultipleInstances() && hasActivations();
    }
    
    public static boolean canCreateInstance() {
        return getSettings().isInstanceCreationEnabled();
    }
    
    public static boolean isInstanceListModal() {
        return getSettings().isInstanceListModal();
    }
    
    public static boolean isBackNavigationAllowed() {
        return getSettings().isBackNavigationAllowed();
    }
    
    /**
     * Back leaves the list of activations only towards an activated instance.
     */
    public static boolean canGoBackFromActivationList() {
        // Requires at least one stored instance and back navigation allowed by the settings.
        return hasActivations() && isBackNavigationAllowed();
    }
    
    /**
     * A section whose options allow a single activation (isPolicyMet) is hidden once an instance
     * is activated.
     */
    public static boolean isActivationHidden( ActivationSection section, List< ActivationState > instances ) {
        // The section type picks the branch of isPolicyMet; a non-standard section is cast as a
        // MultiDeviceActivation.
        return !instances.isEmpty() && isPolicyMet( section, section instanceof StandardActivationItem );
    }
    
    public static boolean isActivationCancellable() {
        return getSettings().isActivationCancellable();
    }
    
    public static boolean isCancelAllowed() {
        return getSettings().isCancelAllowed();
    }
    
    public static boolean isChallengeRequired() {
        return getSettings().isChallengeRequired();
    }
    
    public static boolean isActivationChallengeEnabled() {
        return getSettings().isActivationChallengeEnabled();
    }
    
    /**
     * The activation form asks for the user identifier when the activation definition says so.
     */
    public static boolean isUserIdentifierRequired() {
        return ConfigurationManager.getActiveConfig().getActivationDefinition().isUserIdentifierEnabled();
    }
    
    /**
     * An activation needs a user identifier from any source (typed, scanned or from the server).
     */
    public static boolean isUserIdMandatory() {
        return getSettings().isUserIdMandatory();
    }
    
    public static boolean isStandaloneMode() {
        return getSettings().isStandaloneMode();
    }
    
    public static boolean isExitAfterResultEnabled() {
        return getSettings().isExitAfterResultEnabled();
    }
    
    public static boolean isTimeInfoMerged() {
        return getSettings().isTimeInfoMerged();
    }
    
    public static boolean isHostCodeHidden() {
        return getSettings().isHostCodeHidden();
    }
    
    public static boolean isTokenDerivationEnabled() {
        return getSettings().isTokenDerivationEnabled();
    }
    
    /**
     * The settings entry shows when the settings screen lists any entry.
     */
    public static boolean isSettingsMenuEnabled() {
        // Reads the entry list of the configured settings screen.
        return !ConfigurationManager.getActiveConfig().getSettingsScreen().getEntries().isEmpty();
    }
}
