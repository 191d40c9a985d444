/*
 * Holds default visual settings: an image scaling mode, four ActivationColor values, two
 * ColorScheme values and a notification icon file name. Only the two strings have setters; the
 * colour objects are built once in the constructor and returned by reference, so callers change
 * them in place.
 */
package com.cyvevex.dp4mobile.common.c.a.settings;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.ColorScheme;

public class Branding {

	private String imageScaling;
	
	private ActivationColor backgroundColor;
	
	private ActivationColor textColor;
	
	private ColorScheme primaryColor;
	
	private ColorScheme accentColor;
	
	private ActivationColor statusBarColor;
	
	private ActivationColor progressColor;
	
	private String notificationIcon;
	
	public Branding() {
		// Stored as a plain string; nothing here checks it against a set of modes.
		imageScaling = "stretch";
		// Background and text colours start with the same three values, 255, 255, 255.
		backgroundColor = new ActivationColor(255, 255, 255);
		textColor = new ActivationColor(255, 255, 255);
		primaryColor = new ColorScheme();
		// accentColor is the only ColorScheme given explicit values; primaryColor uses the
		// no-argument constructor.
		accentColor = new ColorScheme(248, 151, 29);
		statusBarColor = new ActivationColor(136, 136, 136);
		// Only progressColor uses the no-argument ActivationColor constructor.
		progressColor = new ActivationColor();
		notificationIcon = "notification.png";
	}
	
	public String getImageScaling() { return imageScaling; }
	public void setImageScaling(String imageScaling) { this.imageScaling = imageScaling; }
	
	public ActivationColor getBackgroundColor() { return backgroundColor; }
	
	public ActivationColor getTextColor() { return textColor; }
	
	/**
	 * getFont returns primaryColor and getButtonStyle returns accentColor, so these getter names
	 * do not match their fields.
	 */
	public ColorScheme getFont() { return primaryColor; }
	
	public ColorScheme getButtonStyle() { return accentColor; }
	
	public ActivationColor getStatusBarColor() { return statusBarColor; }
	
	public ActivationColor getProgressColor() { return progressColor; }
	
	public String getNotificationIcon() { return notificationIcon; }
	public void setNotificationIcon(String notificationIcon) { this.notificationIcon = notificationIcon; }
		
}
