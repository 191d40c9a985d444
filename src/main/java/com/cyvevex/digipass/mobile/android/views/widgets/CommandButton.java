/*
 * Button carrying a fixed integer command id, set in the constructor and read back through
 * CommandIdentifiable.getCommandId.
 */
package com.cyvevex.digipass.mobile.android.views.widgets;

import android.content.Context;
import android.widget.Button;

/**
 * Simple command identifiable button.
 * 
 * 
 */
public class CommandButton extends Button implements CommandIdentifiable {

	private int commandId;

	public CommandButton(Context context, int commandId) {
		super(context);
		this.commandId = commandId;
	}

	/**
	 * @return the commandId
	 */
	@Override
	public int getCommandId() {
		return commandId;
	}
}
