/*
 * Starts push notification registration when an asset file names a sender ID and Google Play
 * services are available. apply reads notifications.properties and returns silently if the
 * notificationProjectNumber entry is missing or empty. Otherwise it launches a RetryTask with that
 * ID.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.cyvevex.digipass.mobile.android.bootstrap.retry.RetryTask;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.Notifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PushNotificationRegistrar
	extends Notifier
{
	public static void init(Context ctx)
	{
		instance = new PushNotificationRegistrar(ctx);
	}

	private final Context context;

	public PushNotificationRegistrar(Context c)
	{
		this.context = c;
	}

	@Override
	protected void apply()
	{
		// A missing or unreadable asset yields an empty Properties, so apply treats it the same as
		// an empty sender ID.
		Properties props = loadProperties(this.context);
		String senderId = props.getProperty("notificationProjectNumber");

		if (StringUtils.isEmpty(senderId)) {
			return;
		}

		// Check device for Play Services APK.
		if (com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			// When Play services report anything other than SUCCESS, nothing is started and no
			// error is raised.
			new RetryTask(context, senderId, 500).execute(RetryTask.class.getName(), null, null);
		}
	}

	private static Properties loadProperties(Context c)
	{
		Properties props = new Properties();
		InputStream in = null;

		try {
			in = c.getAssets().open("notifications.properties");
			props.load(in);
		} catch (IOException ex) {
			// Ignore.
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				// Ignore.
			}
		}

		return props;
	}
}
