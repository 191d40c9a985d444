package com.cyvevex.digipass.mobile.android.bootstrap.retry;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.Notifier;
import com.cyvevex.dp4mobile.common.managers.task.NoOpTask;

/**
 * Fetches a notification registration token in the background; if none is obtained, waits
 * and re-triggers itself with a doubled delay.
 */
public class RetryTask extends NoOpTask {

	private Context context;
	private String senderId;
	private int delayMillis;
	private String token;

	public RetryTask(Context context, String senderId, int delayMillis) {
		this.context = context;
		this.senderId = senderId;
		this.delayMillis = delayMillis;
	}

	/**
	 * Any exception of that library type is swallowed, leaving token null, so processResult then
	 * schedules a retry.
	 */
	@Override
	protected void doInBackground() {
		try {
			token = com.cyvevex.digipass.sdk.utils.notification.client.PushClient.register(context, senderId);
		} catch (com.cyvevex.digipass.sdk.utils.notification.client.a.PushClientException ex) {
		}
	}

	@Override
	protected void processResult() {
		if (StringUtils.isEmpty(token)) {
			retryWithBackoff();
		} else {
			Notifier.registerPushToken(token);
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
			new RetryTask(context, senderId, delayMillis * 2).execute(RetryTask.class.getName(), null, null);
		}
	}
}
