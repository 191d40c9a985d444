/*
 * Top of the activation configuration: a mutable list of mixed item objects plus flags, a name and
 * a description. Callers add to the list that getItems returns, and each typed getter builds a new
 * filtered copy on every call, using instanceof and keeping list order. Because
 * MultiDeviceActivation and StandardActivationItem both extend ActivationSection, getSections
 * returns items of both kinds as well. isStandard and getStaticVector are worked out on each call,
 * not stored.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.c.a.screens.OnlineHelpScreen;
import com.cyvevex.dp4mobile.common.c.a.screens.StartupScreen;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivationDefinition extends ActivationBase {
	/**
	 * Declared as List<Object> so that types such as OnlineHelpScreen and StartupScreen can sit
	 * beside sections; getItems returns this live list, not a copy.
	 */
	private List<Object> items;

	private boolean locked;
	private boolean userIdentifierEnabled;
	private boolean renewable;
	/**
	 * Whether a device that has a challenge is reactivated with it; off until set.
	 */
	private boolean digital;

	private String name;
	private String description;

	public ActivationDefinition() {
		super("Activation");

		this.items = new ArrayList<>();
		this.locked = false;
		this.userIdentifierEnabled = false;
		this.renewable = false;
		// name starts null, which makes getStaticVector return null until setName runs.
		this.name = null;
		this.description = null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name holds the static vector in hexadecimal; this gives its bytes (null when unset).
	 */
	public byte[] getStaticVector() {
		// The conversion runs again on every call, so a new name shows up at once.
		return name == null ? null : StringUtils.hexToBytes(name);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isUserIdentifierEnabled() {
		return userIdentifierEnabled;
	}

	public void setUserIdentifierEnabled(boolean userIdentifierEnabled) {
		this.userIdentifierEnabled = userIdentifierEnabled;
	}

	public boolean isRenewable() {
		return renewable;
	}

	public void setRenewable(boolean renewable) {
		this.renewable = renewable;
	}

	public List<Object> getItems() {
		return items;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// The following methods filter the mixed item list by type.
	public List<ActivationSection> getSections() {
		// For items [StandardActivationItem, MultiDeviceActivation, StartupScreen], this returns
		// the first two, getStandardActivationItems returns one item and getSelectionItems returns
		// the StartupScreen.
		List<ActivationSection> list = new ArrayList<>();

		for (Object definition : items) {
			if (definition instanceof ActivationSection)
				list.add((ActivationSection) definition);
		}

		return list;
	}

	public List<StandardActivationItem> getStandardActivationItems() {
		List<StandardActivationItem> list = new ArrayList<>();

		for (Object definition : items) {
			if (definition instanceof StandardActivationItem)
				list.add((StandardActivationItem) definition);
		}

		return list;
	}

	public List<MultiDeviceActivation> getMultiDeviceActivations() {
		List<MultiDeviceActivation> list = new ArrayList<>();

		for (Object definition : items) {
			if (definition instanceof MultiDeviceActivation)
				list.add((MultiDeviceActivation) definition);
		}

		return list;
	}

	public List<OnlineHelpScreen> getCaptureItems() {
		List<OnlineHelpScreen> list = new ArrayList<>();

		for (Object definition : items) {
			if (definition instanceof OnlineHelpScreen)
				list.add((OnlineHelpScreen) definition);
		}

		return list;
	}

	public List<StartupScreen> getSelectionItems() {
		List<StartupScreen> list = new ArrayList<>();

		for (Object definition : items) {
			if (definition instanceof StartupScreen)
				list.add((StartupScreen) definition);
		}

		return list;
	}

	public boolean isStandard() {
		// True as soon as items holds one StandardActivationItem; each call builds the filtered
		// list again to answer.
		return !getStandardActivationItems().isEmpty();
	}

	public boolean isDigital() {
		return digital;
	}

	public void setDigital(boolean digital) {
		this.digital = digital;
	}
}
