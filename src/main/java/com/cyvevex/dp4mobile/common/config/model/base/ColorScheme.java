package com.cyvevex.dp4mobile.common.config.model.base;

/**
 * A colour with an alpha channel; alpha starts at 255 (opaque).
 */
public class ColorScheme extends ActivationColor {
	
	private int alpha;
	
	public ColorScheme() {
		super();
		alpha = 255;
	}
	
	public ColorScheme(int red, int green, int blue) {
		super(red, green, blue);
		alpha = 255;
	}
	
	public int getAlpha() { return alpha; }
	public void setAlpha(int alpha) { this.alpha = alpha; }
}
