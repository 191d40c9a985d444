package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

/**
 * Named section whose extra data and post-activation objects are built in the constructor and have
 * no setters, so their getters never return null.
 */
public class ActivationSection extends ActivationBase {
	private String title;
	private ExtraActivationData extraData;
	private PostActivation postActivation;
	/**
	 * Package-private, so other classes in this package can set it directly; it starts false.
	 */
	boolean enabled;

	public ActivationSection(String name) {
		super(name);

		this.extraData = new ExtraActivationData();
		this.postActivation = new PostActivation();
		this.enabled = false;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ExtraActivationData getExtraData() {
		return extraData;
	}

	public PostActivation getPostActivation() {
		return postActivation;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
