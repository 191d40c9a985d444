package com.cyvevex.dp4mobile.common.c.a.eula;

import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;
import com.cyvevex.dp4mobile.common.config.model.base.ScreenBase;

public class EulaScreen extends ScreenBase {
	
	private String eulaFile;
	
	private TextStyle textStyle;
	
	/**
	 * Whether the EULA is shown at start-up for the user to accept; off by default.
	 */
	private boolean enabled;
	
	public EulaScreen() {
		super(false, "EULA");
		// Name only; its existence is not checked here.
		eulaFile = "eula.txt";
		// The style of the EULA text, the default until the profile sets it; the buttons below go
		// through the inherited helper.
		textStyle = new TextStyle();
		addButton("Accept", "Accept");
		addButton("Decline", "Decline");
	}
	
	public String getEulaFile() { return eulaFile; }
	public void setEulaFile(String eulaFile) { this.eulaFile = eulaFile; }
	
	public TextStyle getTextStyle() { return textStyle; }
	
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
