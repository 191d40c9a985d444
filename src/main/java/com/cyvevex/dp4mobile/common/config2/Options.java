/*
 * Settings holder with a flag (default false), a retry limit (default 10) and a timeout in
 * milliseconds (default 1000), each with a getter and setter, plus a list of LocationSample items.
 */
package com.cyvevex.dp4mobile.common.config2;

import java.util.ArrayList;
import java.util.List;

public class Options {
	private boolean enabled = false;
	private int retryLimit = 10;
	private int timeoutMillis = 1000;
	private List<LocationSample> items = new ArrayList<LocationSample>();

	public boolean getEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getRetryLimit() {
		return this.retryLimit;
	}

	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	public int getTimeoutMillis() {
		return this.timeoutMillis;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Returns the stored list itself, not a copy, and there is no setter, so callers add or remove
	 * items through this reference.
	 */
	public List<LocationSample> getItems() {
		return this.items;
	}
}
