/*
 * Settings screen that keeps its sub-screens in one entries list and reaches each one through a
 * stored index. Every index starts at -1. Callers add a screen to getEntries and record its
 * position with the matching setter, and each typed getter then casts entries.get(index) to its
 * screen class. So a screen must be added and its index set before its getter is called. A
 * separate modified flag is written by setModified and read back by getMenuIcon.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreen extends ActivationBase {
	private int changePasswordIndex;
	private int addInstanceIndex;
	private int onlineSyncIndex;
	private int offlineSyncIndex;
	private int instanceInfoIndex;
	private int providerInfoIndex;
	private int renameInstanceIndex;
	private int deleteInstanceIndex;
	private int languageIndex;
	private int tokenDerivationIndex;
	private int biometricFingerprintIndex;
	private int biometricFaceIndex;
	private int reactivationIndex;
	private boolean modified;
	/**
	 * Typed as Object, so an entry's type is not checked until a typed getter casts it.
	 */
	private List<Object> entries;

	public SettingsScreen() {
		super("Settings", "Settings");
		// -1 marks a sub-screen with no position yet. Calling its getter while the index is -1
		// throws IndexOutOfBoundsException, because List.get rejects negative indexes.
		this.changePasswordIndex = -1;
		this.addInstanceIndex = -1;
		this.onlineSyncIndex = -1;
		this.offlineSyncIndex = -1;
		this.instanceInfoIndex = -1;
		this.providerInfoIndex = -1;
		this.renameInstanceIndex = -1;
		this.deleteInstanceIndex = -1;
		this.languageIndex = -1;
		this.tokenDerivationIndex = -1;
		this.biometricFingerprintIndex = -1;
		this.biometricFaceIndex = -1;
		this.reactivationIndex = -1;
		this.modified = false;
		this.entries = new ArrayList<Object>();
	}
	
	// Sub-screens are kept in one list and looked up by their stored index.
	private Object entryAt(final int index) {
		// Goes straight to List.get. An index of -1, or one at or past the list size, throws
		// IndexOutOfBoundsException, and nothing is created on demand.
		return this.entries.get(index);
	}

	public ChangePasswordScreen getChangePasswordScreen() {
		// Example: if entries is [ChangePasswordScreen] and changePasswordIndex is 0, this returns
		// that object. If index 0 held another type, the cast would throw ClassCastException.
		return (ChangePasswordScreen) this.entryAt(this.changePasswordIndex);
	}

	public OnlineSyncScreen getOnlineSyncScreen() {
		return (OnlineSyncScreen) this.entryAt(this.onlineSyncIndex);
	}

	public OfflineSyncScreen getOfflineSyncScreen() {
		return (OfflineSyncScreen) this.entryAt(this.offlineSyncIndex);
	}

	public InstanceInfoScreen getInstanceInfoScreen() {
		return (InstanceInfoScreen) this.entryAt(this.instanceInfoIndex);
	}

	public ProviderInfoScreen getProviderInfoScreen() {
		return (ProviderInfoScreen) this.entryAt(this.providerInfoIndex);
	}

	public RenameInstanceScreen getRenameInstanceScreen() {
		return (RenameInstanceScreen) this.entryAt(this.renameInstanceIndex);
	}

	public DeleteInstanceScreen getDeleteInstanceScreen() {
		return (DeleteInstanceScreen) this.entryAt(this.deleteInstanceIndex);
	}

	public TokenDerivationScreen getTokenDerivationScreen() {
		return (TokenDerivationScreen) this.entryAt(this.tokenDerivationIndex);
	}

	public LanguageScreen getLanguageScreen() {
		return (LanguageScreen) this.entryAt(this.languageIndex);
	}

	public BiometricFingerprintScreen getBiometricFingerprintScreen() {
		return (BiometricFingerprintScreen) this.entryAt(this.biometricFingerprintIndex);
	}

	public BiometricFaceScreen getBiometricFaceScreen() {
		return (BiometricFaceScreen) this.entryAt(this.biometricFaceIndex);
	}

	public int getChangePasswordIndex() {
		return this.changePasswordIndex;
	}

	/**
	 * Index setters store any int without checking it against the list, so a wrong value shows up
	 * only when the matching getter runs.
	 */
	public void setChangePasswordIndex(final int value) {
		this.changePasswordIndex = value;
	}

	public int getAddInstanceIndex() {
		return this.addInstanceIndex;
	}

	public void setAddInstanceIndex(final int value) {
		this.addInstanceIndex = value;
	}

	public void setOnlineSyncIndex(final int value) {
		this.onlineSyncIndex = value;
	}

	public void setOfflineSyncIndex(final int value) {
		this.offlineSyncIndex = value;
	}

	public void setInstanceInfoIndex(final int value) {
		this.instanceInfoIndex = value;
	}

	public void setProviderInfoIndex(final int value) {
		this.providerInfoIndex = value;
	}

	public void setRenameInstanceIndex(final int value) {
		this.renameInstanceIndex = value;
	}

	public void setDeleteInstanceIndex(final int value) {
		this.deleteInstanceIndex = value;
	}

	public void setLanguageIndex(final int value) {
		this.languageIndex = value;
	}

	public int getTokenDerivationIndex() {
		return this.tokenDerivationIndex;
	}

	public void setTokenDerivationIndex(final int value) {
		this.tokenDerivationIndex = value;
	}

	public int getBiometricFingerprintIndex() {
		return this.biometricFingerprintIndex;
	}

	public void setBiometricFingerprintIndex(final int value) {
		this.biometricFingerprintIndex = value;
	}

	public int getBiometricFaceIndex() {
		return this.biometricFaceIndex;
	}

	public void setBiometricFaceIndex(final int value) {
		this.biometricFaceIndex = value;
	}

	public void setReactivationIndex(final int value) {
		this.reactivationIndex = value;
	}

	/**
	 * Returns the live list. Removing an entry shifts every later entry down one position, and the
	 * indexes stored for those entries are not updated.
	 */
	public List<Object> getEntries() {
		return this.entries;
	}

	/**
	 * Returns the modified flag, which is false until setModified(true) is called.
	 */
	public boolean getMenuIcon() {
		return this.modified;
	}

	public void setModified(final boolean value) {
		this.modified = value;
	}
}
