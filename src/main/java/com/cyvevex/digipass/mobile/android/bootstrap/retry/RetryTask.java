package com.cyvevex.digipass.mobile.android.bootstrap.retry;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.Notifier;
import com.cyvevex.dp4mobile.common.managers.task.NoOpTask;

/**
 * Fetches a notification value in the background; if none is obtained, waits
 * and re-triggers itself with a doubled delay.
 */
public class RetryTask extends NoOpTask {

	private Context context;
	private String key;
	private int delayMillis;
	private String value;

	public RetryTask(Context context, String key, int delayMillis) {
		this.context = context;
		this.key = key;
		this.delayMillis = delayMillis;
	}

	/**
	 * Any exception of that library type is swallowed, leaving value null, so processResult then
	 * schedules a retry.
	 */
	@Override
	protected void doInBackground() {
		try {
			value = com.cyvevex.digipass.sdk.utils.notification.client.PushClient.register(context, key);
		} catch (com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException ex) {
		}
	}

	@Override
	protected void processResult() {
		if (StringUtils.isEmpty(value)) {
			retryWithBackoff();
		} else {
			Notifier.notifyUser(value);
		}
	}

	@Override
	protected void handleError(Throwable error) {
		retryWithBackoff();
	}

	/**
	 * Sleeps for the current delay and then starts a fresh task with double the delay, e.g. 500,
	 * 1000, 2000 ms. An interrupt only ends the sleep early. No new task is started once this one
	 * is cancelled.
	 */
	private void retryWithBackoff() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException ex) {
		}

		if (!isCancelled()) {
			new RetryTask(context, key, delayMillis * 2).execute(RetryTask.class.getName(), null, null);
		}
	}
}
