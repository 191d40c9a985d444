package com.cyvevex.digipass.sdk.utils.weighting;

/**
 * Weights that cannot be voted on. Codes: -4701 a set or its items missing, -4702 a negative or
 * non-finite weight, -4703 no set carries any weight.
 */
public class WeightingException extends Exception {

	private final int errorCode;

	public WeightingException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
