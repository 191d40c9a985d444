package com.cyvevex.digipass.mobile.android.views.widgets;

/**
 * Simple command identifiable interface.
 * 
 * 
 */
public interface CommandIdentifiable {

	/**
	 * Get the command assigned to the identified view
	 * 
	 * @return the command id
	 */
	int getCommandId();
}
