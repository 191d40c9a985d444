package com.cyvevex.dp4mobile.common.utils;

/**
 * Simple utility type that contains a range
 * of one min value and one max value
 */
class Range {
	
	/**
	 * Min value of the range
	 */
	public int min;
	
	/**
	 * Max value of the range.
	 */
	public int max;
}
