package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.model.config.activation.FieldDescriptor;

public class RequestOptions implements ResponseItem {

	private final int mode;

	private final FieldDescriptor device;

	private final String label;

	private final int timeout;

	private final boolean expectReply;

	private final boolean verbose;

	private final boolean cacheable;

	private boolean completed;


	/**
	 * Completed always starts false here; only the six-argument constructor below changes it
	 * afterwards.
	 */
	public RequestOptions(int mode, FieldDescriptor device, int timeout, boolean expectReply, boolean verbose, boolean cacheable, String label) {
		this.mode = mode;
		this.device = device;
		this.label = label;
		this.timeout = timeout;
		this.expectReply = expectReply;
		this.verbose = verbose;
		this.cacheable = cacheable;
		this.completed = false;
	}

	/**
	 * Shorthand: cacheable false, label null, completed false.
	 */
	public RequestOptions(int mode, FieldDescriptor device, int timeout, boolean expectReply, boolean verbose) {
		this(mode, device, timeout, expectReply, verbose, false, null);
	}

	/**
	 * Also leaves cacheable false and label null; completed is assigned after delegating because
	 * the main constructor always resets it to false.
	 */
	public RequestOptions(int mode, FieldDescriptor device, int timeout, boolean expectReply, boolean verbose, boolean completed) {
		this(mode, device, timeout, expectReply, verbose, false, null);
		this.completed = completed;
	}

	public FieldDescriptor getDevice() {
		return device;
	}

	public String getLabel() {
		return label;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean isExpectReply() {
		return expectReply;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean isCompleted() {
		return completed;
	}

	public int getMode() {
		return mode;
	}
}
