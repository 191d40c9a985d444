package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class ProgressSettings {
	private boolean disabled;
	private boolean xfadUsed;

	private int kind;
	private int progressTotal;
	private boolean longSerialNumber;

	/**
	 * Whether the reactivation counter is asked and the user may change the prefilled values; off
	 * until set. The reactivation screen is the one where the activation code is scanned.
	 */
	private boolean reactivationCounterRequired;
	private boolean userModifiable;
	private ActivationBase reactivationScreen = new ActivationBase("Standard Activation");

	/**
	 * Defaults are kind 0, total 2, long serial numbers. The setters accept any int, so a
	 * negative kind or total is stored as given.
	 */
	public ProgressSettings() {
		this.disabled = false;
		this.xfadUsed = false;
		this.kind = 0;
		this.progressTotal = 2;
		this.longSerialNumber = true;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean usesXfad() {
		return xfadUsed;
	}

	public void setUsesXfad(boolean xfadUsed) {
		this.xfadUsed = xfadUsed;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	public void setProgressTotal(int progressTotal) {
		this.progressTotal = progressTotal;
	}

	public boolean isLongSerialNumber() {
		return longSerialNumber;
	}

	public void setLongSerialNumber(boolean longSerialNumber) {
		this.longSerialNumber = longSerialNumber;
	}

	public boolean isReactivationCounterRequired() {
		return reactivationCounterRequired;
	}

	public void setReactivationCounterRequired(boolean reactivationCounterRequired) {
		this.reactivationCounterRequired = reactivationCounterRequired;
	}

	public boolean isUserModifiable() {
		return userModifiable;
	}

	public void setUserModifiable(boolean userModifiable) {
		this.userModifiable = userModifiable;
	}

	public ActivationBase getReactivationScreen() {
		return reactivationScreen;
	}
}
