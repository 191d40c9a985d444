/*
 * Holds a mutable pair of ints, min and max; the no-argument constructor delegates to the
 * two-argument one with 0 and 16.
 */
package com.cyvevex.dp4mobile.common.c.a.responses;

public class Limit {
	
	private int min;
	private int max;
	
	public Limit(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	public Limit() {
		this(0, 16);
	}
	
	public int getMin() { return min; }
	public void setMin(int min) { this.min = min; }
	
	public int getMax() { return max; }
	public void setMax(int max) { this.max = max; }
	
}
