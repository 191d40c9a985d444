package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class ProgressSettings {
	private boolean flagA;
	private boolean flagB;

	private int progressStep;
	private int progressTotal;
	private boolean progressVisible;

	/**
	 * Whether the reactivation counter is asked and the user may change the prefilled values; off
	 * until set. The reactivation screen is the one where the activation code is scanned.
	 */
	private boolean reactivationCounterRequired;
	private boolean userModifiable;
	private ActivationBase reactivationScreen = new ActivationBase("Standard Activation");

	/**
	 * Defaults are step 0 of 2, shown. The setters accept any int, so a negative step or one
	 * beyond the total is stored as given.
	 */
	public ProgressSettings() {
		this.flagA = false;
		this.flagB = false;
		this.progressStep = 0;
		this.progressTotal = 2;
		this.progressVisible = true;
	}

	public boolean isDisabled() {
		return flagA;
	}

	public void setDisabled(boolean flagA) {
		this.flagA = flagA;
	}

	public boolean usesXfad() {
		return flagB;
	}

	public void setUsesXfad(boolean flagB) {
		this.flagB = flagB;
	}

	public int getKind() {
		return progressStep;
	}

	public void setKind(int progressStep) {
		this.progressStep = progressStep;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	public void setProgressTotal(int progressTotal) {
		this.progressTotal = progressTotal;
	}

	public boolean isLongSerialNumber() {
		return progressVisible;
	}

	public void setLongSerialNumber(boolean progressVisible) {
		this.progressVisible = progressVisible;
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
