/*
 * Checked exception that carries an integer code and an optional cause, which getCause returns.
 */
package com.cyvevex.b.errors;

public class OtpException extends Exception {
	private int code;
	private Throwable cause;

	public OtpException(int code, Throwable cause){
		this.code = code;
		this.cause = cause;
	}

	public OtpException(int code) {
		this(code, null);
	}

	@Override
	public Throwable getCause() {
		return cause;
	}
}
