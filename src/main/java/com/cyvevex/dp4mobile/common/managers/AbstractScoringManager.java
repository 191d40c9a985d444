/*
 * Exposes a shared instance that reports an integer score and a text label; getInstance throws
 * IllegalStateException while none is assigned.
 */
package com.cyvevex.dp4mobile.common.managers;

public abstract class AbstractScoringManager {
	protected static AbstractScoringManager instance;
	
	public static AbstractScoringManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractScoringManager not initialized");
		}
		return instance;
	}
	
	public abstract int getScore();
	
	public abstract String getLabel();
}
