/*
 * Error description with a message, an optional detail and cause, and retryable and fatal flags
 * that callers may change after construction.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import com.cyvevex.dp4mobile.common.exception.CodedException;

public class ErrorState {

	private final String message;

	private boolean retryable;

	private Throwable cause;

	private String detail;

	private boolean fatal;

	public ErrorState(String message, String detail) {
		this.message = message;
		this.retryable = false;
		this.fatal = false;
		this.detail = detail;
	}

	/**
	 * The exception's code becomes the detail; retryable and fatal keep Java's default false, and
	 * a null exception throws NullPointerException.
	 */
	public ErrorState(CodedException exception) {
		this.message = exception.getMessage();
		this.cause = exception.getCause();
		this.detail = exception.getCode();
	}

	public String getMessage() {
		return message;
	}

	public void setRetryable(boolean retryable) {
		this.retryable = retryable;
	}

	public boolean isRetryable() {
		return retryable;
	}

	public Throwable getCause() {
		return cause;
	}

	public String getDetail() {
		return detail;
	}

	public boolean isFatal() {
		return fatal;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}
}
