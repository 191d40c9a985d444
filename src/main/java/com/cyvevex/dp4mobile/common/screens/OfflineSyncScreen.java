/*
 * Screen that holds only a ServerTime label asking for the server time; it adds no inputs or
 * buttons.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class OfflineSyncScreen extends ActivationBase {

	public OfflineSyncScreen() {
		super("Offline time synchronization", "Offline time synchronization");
		addLabel("ServerTime", "Please enter the server time.");
	}
}
