/*
 * Singleton timer that reports the milliseconds left in a timeout window; start opens a new window
 * only after the current one has expired.
 */
package com.cyvevex.digipass.mobile.android.sdk;

public class CountdownTimer
{
	private long startTime = Long.MAX_VALUE;

	private int timeout;

	private static CountdownTimer instance;

	private CountdownTimer()
	{
	}

	public static CountdownTimer getInstance()
	{
		if (instance == null) {
			instance = new CountdownTimer();
		}
		return instance;
	}

	public boolean start()
	{
		if (getRemainingTime() < 0) {
			startTime = System.currentTimeMillis();

			return true;
		}

		return false;
	}

	public long getRemainingTime()
	{
		// An unstarted timer starts on its first query, so start right after reset returns false;
		// for example, timeout 5000 reports 5000 left.
		if (startTime == Long.MAX_VALUE) {
			startTime = System.currentTimeMillis();
		}

		return timeout - (System.currentTimeMillis() - startTime);
	}

	public void reset()
	{
		startTime = Long.MAX_VALUE;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
}
