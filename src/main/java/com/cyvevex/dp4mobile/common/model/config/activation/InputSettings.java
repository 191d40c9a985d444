package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class InputSettings {
	private int length;
	private String grouping;

	private boolean required;
	private boolean masked;

	/**
	 * Whether the text is shown in groups by the X-mask in grouping; off until set. The summary screen
	 * is the one where the instance activation image is scanned.
	 */
	private boolean grouped;
	private ActivationBase summaryScreen = new ActivationBase("Instance Activation");

	/**
	 * Defaults are length 2, required and unmasked; grouping is never set here and stays null until
	 * setGrouping runs.
	 */
	public InputSettings() {
		this.length = 2;
		this.masked = false;
		this.required = true;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getGrouping() {
		return grouping;
	}

	public void setGrouping(String grouping) {
		this.grouping = grouping;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isSecure() {
		return masked;
	}

	public void setSecure(boolean masked) {
		this.masked = masked;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void setGrouped(boolean grouped) {
		this.grouped = grouped;
	}

	public ActivationBase getSummaryScreen() {
		return summaryScreen;
	}
}
