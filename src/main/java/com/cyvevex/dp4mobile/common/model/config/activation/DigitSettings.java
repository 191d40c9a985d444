/*
 * Holds one mutable digit count that starts at 2; the setter takes any int, negatives included.
 */
package com.cyvevex.dp4mobile.common.model.config.activation;

public class DigitSettings {
	private int digitCount;

	public DigitSettings() {
		this.digitCount = 2;
	}

	public int getDigitCount() {
		return digitCount;
	}

	public void setDigitCount(int digitCount) {
		this.digitCount = digitCount;
	}
}
