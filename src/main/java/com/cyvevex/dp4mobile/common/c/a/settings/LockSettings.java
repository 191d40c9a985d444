/*
 * Holds whether locking is on, off by default, and a timeout defaulting to 60 in an unstated unit;
 * both setters store values unchanged.
 */
package com.cyvevex.dp4mobile.common.c.a.settings;

public class LockSettings {

	private boolean lockEnabled;
	
	private int lockTimeout;
	
	public LockSettings() {
		lockEnabled = false;
		lockTimeout = 60;
	}
	
	public boolean getLockEnabled() { return lockEnabled; }
	public void setLockEnabled(boolean lockEnabled) { this.lockEnabled = lockEnabled; }
	
	public int getLockTimeout() { return lockTimeout; }
	public void setLockTimeout(int lockTimeout) { this.lockTimeout = lockTimeout; }

}
