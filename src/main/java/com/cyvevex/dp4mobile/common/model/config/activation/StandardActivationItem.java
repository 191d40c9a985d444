/*
 * Activation item that wraps a single StandardActivation; having one in an ActivationDefinition's
 * items is what makes isStandard return true.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

public class StandardActivationItem extends ActivationSection {
	private StandardActivation standardActivation;

	public StandardActivationItem() {
		super("Standard Activation");

		this.standardActivation = new StandardActivation();
	}

	public StandardActivation getStandardActivation() {
		return standardActivation;
	}
}
