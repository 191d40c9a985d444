package com.cyvevex.dp4mobile.common.config.model.base;

/**
 * An opaque colour of the profile: red, green and blue from 0 to 255. Starts black.
 */
public class ActivationColor {
	
	private int red;
	
	private int green;
	
	private int blue;
	
	public ActivationColor() {
		this(0, 0, 0);
	}
	
	public ActivationColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public int getRed() { return red; }
	public void setRed(int red) { this.red = red; }
	
	public int getGreen() { return green; }
	public void setGreen(int green) { this.green = green; }
	
	public int getBlue() { return blue; }
	public void setBlue(int blue) { this.blue = blue; }
}
