/*
 * Activation item for the multi-device flow: a section named Multi Device Activation that owns one
 * license step and one instance step. The constructor builds both, and the getters return them;
 * there are no setters.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

public class MultiDeviceActivation extends ActivationSection {
	private LicenseActivation licenseActivation;
	private InstanceActivation instanceActivation;

	public MultiDeviceActivation() {
		super("Multi Device Activation");

		this.licenseActivation = new LicenseActivation();
		this.instanceActivation = new InstanceActivation();
	}

	public LicenseActivation getLicenseActivation() {
		return licenseActivation;
	}

	public InstanceActivation getInstanceActivation() {
		return instanceActivation;
	}
}
