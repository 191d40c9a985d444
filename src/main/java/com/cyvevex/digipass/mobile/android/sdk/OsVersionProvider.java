/*
 * Reports the Android release string as the OS version and 0 as the platform type; init installs
 * it as the shared instance.
 */
package com.cyvevex.digipass.mobile.android.sdk;

import android.os.Build;

import com.cyvevex.dp4mobile.common.managers.PlatformManager;

public class OsVersionProvider
	extends PlatformManager
{
	public static void init()
	{
		instance = new OsVersionProvider();
	}

	@Override
	public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	@Override
	public int getPlatformType()
	{
		return 0;
	}
}
