package com.cyvevex.dp4mobile.common.config.model.base;

/**
 * A screen of the start-up sequence (EULA, instance selection, instance store) that the user may
 * be allowed to skip.
 */
public class ScreenBase extends ActivationBase {
	
	private boolean skippable;
	
	public ScreenBase(boolean skippable) {
		super();
		this.skippable = skippable;
	}
	
	public ScreenBase(boolean skippable, String title) {
		super(title);
		this.skippable = skippable;
	}
	
	public ScreenBase(boolean skippable, String title, String buttonText) {
		super(title, buttonText);
		this.skippable = skippable;
	}
	
	public boolean isSkippable() { return skippable; }
}
