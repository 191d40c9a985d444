package com.cyvevex.dp4mobile.common.config;

import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

/**
 * Display and confirmation options for an OTP result. A fresh instance is enabled and visible, has
 * a timeout of 60, and has every other flag off.
 */
public class OtpSettings {

	private boolean enabled;
	private int timeout;
	private boolean autoConfirm;
	/**
	 * label and text are never set here, so they stay null until their setters run.
	 */
	private String label;
	private boolean locked;
	private String text;
	private boolean allowBack;
	private boolean confirmed;
	private boolean visible;
	private boolean required;
	private MessageTemplate layout;
	/**
	 * How the response and the host code are shown: masked (secure), in groups by an X-mask such as
	 * "XXX XXX", with or without the serial number; whether the Action button is offered and a
	 * failed validation may be retried. All off, no masks, until set.
	 */
	private boolean secure;
	private boolean responseGrouped;
	private String responseGrouping;
	private boolean hostCodeGrouped;
	private String hostCodeGrouping;
	private boolean serialNumberShown;
	private boolean actionEnabled;
	private boolean retryEnabled;

	/**
	 * Constructor of the OtpSettings
	 */
	public OtpSettings() {

		this.enabled = true;
		// The unit is not fixed in this class. SecureTransaction uses the same default of 60.
		this.timeout = 60;
		this.autoConfirm = false;
		this.locked = false;
		this.allowBack = false;
		this.confirmed = false;
		this.visible = true;
		this.required = false;

		// Each instance gets its own MessageTemplate, so two settings objects share a layout only
		// if setLayout is given the same object.
		this.layout = new MessageTemplate();
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the autoConfirm
	 */
	public boolean isAutoConfirm() {
		return autoConfirm;
	}

	/**
	 * @param autoConfirm the autoConfirm to set
	 */
	public void setAutoConfirm(boolean autoConfirm) {
		this.autoConfirm = autoConfirm;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * @param locked the locked to set
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the allowBack
	 */
	public boolean isAllowBack() {
		return allowBack;
	}

	/**
	 * @param allowBack the allowBack to set
	 */
	public void setAllowBack(boolean allowBack) {
		this.allowBack = allowBack;
	}

	/**
	 * @return the confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * @param confirmed the confirmed to set
	 */
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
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
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @param required the required to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * @return the layout
	 */
	public MessageTemplate getLayout() {
		return layout;
	}

	/**
	 * @param layout the layout to set
	 */
	public void setLayout(MessageTemplate layout) {
		// Replaces the template object as given. After passing null, getLayout returns null.
		this.layout = layout;
	}

	public boolean isSecure() { return secure; }
	public void setSecure(boolean secure) { this.secure = secure; }
	public boolean isResponseGrouped() { return responseGrouped; }
	public void setResponseGrouped(boolean responseGrouped) { this.responseGrouped = responseGrouped; }
	public String getResponseGrouping() { return responseGrouping; }
	public void setResponseGrouping(String responseGrouping) { this.responseGrouping = responseGrouping; }
	public boolean isHostCodeGrouped() { return hostCodeGrouped; }
	public void setHostCodeGrouped(boolean hostCodeGrouped) { this.hostCodeGrouped = hostCodeGrouped; }
	public String getHostCodeGrouping() { return hostCodeGrouping; }
	public void setHostCodeGrouping(String hostCodeGrouping) { this.hostCodeGrouping = hostCodeGrouping; }
	public boolean isSerialNumberShown() { return serialNumberShown; }
	public void setSerialNumberShown(boolean serialNumberShown) { this.serialNumberShown = serialNumberShown; }
	public boolean isActionEnabled() { return actionEnabled; }
	public void setActionEnabled(boolean actionEnabled) { this.actionEnabled = actionEnabled; }
	public boolean isRetryEnabled() { return retryEnabled; }
	public void setRetryEnabled(boolean retryEnabled) { this.retryEnabled = retryEnabled; }
}
