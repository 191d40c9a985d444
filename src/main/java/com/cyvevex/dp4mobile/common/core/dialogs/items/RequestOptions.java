/*
 * Options for one input request, fixed at construction and read only through getters. The
 * seven-argument constructor sets every field and starts completed at false; the two shorter ones
 * delegate to it with cacheable false and value null, and only the six-argument form can leave
 * completed true.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.model.config.activation.FieldDescriptor;

public class RequestOptions implements ResponseItem {

	private final int mode;

	private final FieldDescriptor field;

	private final String value;

	private final int maxLength;

	private final boolean expectReply;

	private final boolean verbose;

	private final boolean cacheable;

	/**
	 * completed is the only non-final field because the six-argument constructor overwrites it
	 * after the delegated call.
	 */
	private boolean completed;


	public RequestOptions(int mode, FieldDescriptor field, int maxLength, boolean expectReply, boolean verbose, boolean cacheable, String value) {
		this.mode = mode;
		this.field = field;
		this.value = value;
		// mode and maxLength are stored unchecked, so zero or negative values are kept.
		this.maxLength = maxLength;
		this.expectReply = expectReply;
		this.verbose = verbose;
		this.cacheable = cacheable;
		this.completed = false;
	}

	/**
	 * Shorthand: cacheable false, value null, completed false.
	 */
	public RequestOptions(int mode, FieldDescriptor field, int maxLength, boolean expectReply, boolean verbose) {
		this(mode, field, maxLength, expectReply, verbose, false, null);
	}

	/**
	 * Also leaves cacheable false and value null; completed is assigned after delegating because
	 * the main constructor always resets it to false.
	 */
	public RequestOptions(int mode, FieldDescriptor field, int maxLength, boolean expectReply, boolean verbose, boolean completed) {
		this(mode, field, maxLength, expectReply, verbose, false, null);
		this.completed = completed;
	}

	public FieldDescriptor getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	public int getMaxLength() {
		return maxLength;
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
