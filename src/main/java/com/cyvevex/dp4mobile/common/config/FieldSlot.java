package com.cyvevex.dp4mobile.common.config;

/**
 * One data field slot of an action. Every value starts at 0, -1 or false and is set only by
 * callers, with no range checks.
 */
public class FieldSlot {

	private int value;
	private int limit;
	private boolean active;
	private int startIndex;
	private int endIndex;

	/**
	 * Constructor of the FieldSlot
	 */
	public FieldSlot() {
		this.value = 0;
		// limit, startIndex and endIndex all start at -1 until a caller stores a real value.
		this.limit = -1;
		this.active = false;
		this.startIndex = -1;
		this.endIndex = -1;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @param limit the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the startIndex
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * @param startIndex the startIndex to set
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * @return the endIndex
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * @param endIndex the endIndex to set
	 */
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}
}
