/*
 * Provides a template for work done on its own thread. execute shows a message, registers the task
 * and calls prepare, then starts a named thread. That thread runs doInBackground, reset and
 * processResult, or runs reset and handleError on any Throwable, and finally calls finish and
 * unregisters the task. A static list lets cancelAll flag every running task. A cancelled task
 * skips all later callbacks and its thread never unregisters it, because cancelAll already cleared
 * the list.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.listeners.OperationListener;
import com.cyvevex.dp4mobile.common.managers.activation2.ValidationState;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for tasks executed on a separate thread.
 */
public abstract class BackgroundTask {
	
	protected OperationListener listener;
	
	/**
	 * Shared by all tasks and only touched through the static synchronized methods below.
	 */
	protected static List<BackgroundTask> tasks = new ArrayList<BackgroundTask>();
	
	/**
	 * Volatile so the worker thread sees the flag written by cancelAll from another thread.
	 */
	volatile boolean cancelled = false;
	
	
	public void execute (String name, String title, String message) {
		this.execute(name, title, message, true);
	}

	public void execute (String name, String title, String message, boolean waiting) {
		
		showMessage(title, message);
		
		BackgroundTask.register(this);
		
		prepare();
		
		final BackgroundTask task = this;
		
		Thread t = new Thread() {
			public void run() {
				
				try {
					doInBackground();
					
					// Cancellation during the network call drops the result silently, with no
					// reset, processResult or finish.
					if(isCancelled()) return; 
					
					reset();
					
					processResult();
					
				} catch (Throwable exception) {
					
					if (isCancelled()) return; 
					
					reset();
					
					// Any failure, including one thrown from processResult, resets these shared
					// flags before the error is shown.
					ValidationState.signingInProgress = false;
					ValidationState.listingRequested = true;
	
					handleError(exception);
				}

				if(!isCancelled()) {
					finish();
					
					BackgroundTask.unregister(task);
				}
			}
		};
		
		
		t.setName(name);
		t.start();
	}

	
	/**
	 * Flags tasks rather than stopping threads, so a running doInBackground still completes but
	 * its results are ignored.
	 */
	public static synchronized void cancelAll() {
		for(int i=0; i<tasks.size(); i++)
			tasks.get(i).cancelled = true;
		
		tasks.clear();
	}
	
	public static synchronized void register(BackgroundTask task) {
		tasks.add(task);
	}
	
	public static synchronized void unregister(BackgroundTask task) {
		tasks.remove(task);
	}
	
	protected boolean isCancelled() {
		return cancelled;
	}

	
	// Callback methods
	
	protected abstract void doInBackground() throws CodedException;
	
	protected abstract void showMessage(String title, String message);
	
	protected abstract void handleError(Throwable exception);
	
	protected abstract void processResult() throws CodedException;
	
	protected abstract void finish();
	
	protected abstract void reset();
	
	protected abstract void prepare();

}
