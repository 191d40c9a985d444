package com.cyvevex.dp4mobile.common.model.config.activation;

public class ProgressSettings {
	private boolean flagA;
	private boolean flagB;

	private int progressStep;
	private int progressTotal;
	private boolean progressVisible;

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

	public boolean isFlagA() {
		return flagA;
	}

	public void setFlagA(boolean flagA) {
		this.flagA = flagA;
	}

	public boolean isFlagB() {
		return flagB;
	}

	public void setFlagB(boolean flagB) {
		this.flagB = flagB;
	}

	public int getProgressStep() {
		return progressStep;
	}

	public void setProgressStep(int progressStep) {
		this.progressStep = progressStep;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	public void setProgressTotal(int progressTotal) {
		this.progressTotal = progressTotal;
	}

	public boolean isProgressVisible() {
		return progressVisible;
	}

	public void setProgressVisible(boolean progressVisible) {
		this.progressVisible = progressVisible;
	}
}
