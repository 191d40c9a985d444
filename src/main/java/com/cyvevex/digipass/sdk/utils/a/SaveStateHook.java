package com.cyvevex.digipass.sdk.utils.a;

/**
 * Called by the activity when Android saves its state. The SDK keeps nothing that would have to
 * be saved or cleared at that moment: the secure storages are written when they are persisted,
 * so it does nothing.
 */
public final class SaveStateHook {

	private SaveStateHook() {
	}

	public static void onSaveInstanceState() {
	}
}
