package com.cyvevex.dp4mobile.common.managers.task;

/**
 * Background task implementation which does nothing in the UI
 */
public abstract class NoOpTask extends BackgroundTask {

	@Override
	protected void showMessage(String title, String message) { }

	@Override
	protected void reset() { }

	@Override
	protected void prepare() { }

	@Override
	protected void finish() { }

}
