/*
 * Base for an activation item: a named ActivationBase that owns its own extra-data settings,
 * post-activation settings and slot reference. All three are built at construction and have no
 * setters. An enabled flag starts false.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.activation.SlotReference;

public class ActivationSection extends ActivationBase {
	private ExtraActivationData extraData;
	private PostActivation postActivation;
	/**
	 * The crypto application this section activates.
	 */
	private SlotReference slotReference = new SlotReference();
	/**
	 * Package-private, so classes in this package can read and write it without the accessors.
	 */
	boolean enabled;

	public ActivationSection(String name) {
		super(name);

		this.extraData = new ExtraActivationData();
		this.postActivation = new PostActivation();
		this.enabled = false;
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

	public SlotReference getSlotReference() {
		return slotReference;
	}
}
