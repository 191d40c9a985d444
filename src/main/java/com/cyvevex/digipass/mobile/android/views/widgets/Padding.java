package com.cyvevex.digipass.mobile.android.views.widgets;

import android.view.View;

/**
 * Padding class, easier to handle
 * 
 * 
 */
public class Padding implements Cloneable {

	/**
	 * Values end up in View.setPadding, so they are pixels. Only top and bottom have setters.
	 */
	private int left, top, right, bottom;

	/**
	 * Construct Padding from left, top, right, bottom
	 * 
	 * @param left
	 *            Padding at left of view
	 * @param top
	 *            Padding at top of view
	 * @param right
	 *            Padding at right of view
	 * @param bottom
	 *            Padding at bottom of view
	 * 
	 */
	public Padding(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public static void applyPadding(View view, Padding spacing) {
		view.setPadding(spacing.getLeft(), spacing.getTop(), spacing.getRight(), spacing.getBottom());
	}

	/**
	 * Return Padding at left of view
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * Return Padding at top of view
	 */
	public int getTop() {
		return top;
	}

	/**
	 * Set Padding at top of view
	 */
	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * Return Padding at right of view
	 */
	public int getRight() {
		return right;
	}

	/**
	 * Return Padding at bottom of view
	 */
	public int getBottom() {
		return bottom;
	}

	/**
	 * Set padding at bottom of view
	 */
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	/**
	 * Returns a copy of current Padding object
	 * 
	 * @return Returns a copy of Padding object
	 * @throws CloneNotSupportedException
	 */
	public Padding copy() throws CloneNotSupportedException {
		// Object.clone already copies the four int fields. Because Padding implements Cloneable,
		// this call does not throw, though callers must still catch the checked exception.
		Padding spacing = (Padding) super.clone();
		spacing.left = left;
		spacing.top = top;
		spacing.right = right;
		spacing.bottom = bottom;
		return spacing;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public String toString() {
		return "left=" + left + " top=" + top + " right=" + right + " bottom=" + bottom;
	}
}
