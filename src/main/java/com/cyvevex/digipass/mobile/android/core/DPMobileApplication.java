package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.cyvevex.digipass.mobile.android.sdk.ActivityController;
import com.cyvevex.digipass.mobile.android.sdk.AssetProfileSource;
import com.cyvevex.digipass.mobile.android.sdk.DefaultProfileSettings;
import com.cyvevex.digipass.mobile.android.sdk.DeviceInfoProvider;
import com.cyvevex.digipass.mobile.android.sdk.DeviceStorage;
import com.cyvevex.digipass.mobile.android.sdk.HttpTransport;
import com.cyvevex.digipass.mobile.android.sdk.OsVersionProvider;
import com.cyvevex.digipass.mobile.android.sdk.PushNotificationRegistrar;
import com.cyvevex.digipass.mobile.android.sdk.SdkCheckProvider;
import com.cyvevex.digipass.mobile.android.sdk.SecureStorage;
import com.cyvevex.digipass.mobile.android.sdk.SessionFileStore;
import com.cyvevex.dp4mobile.common.utils.StaticProperties;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

/**
 * Application singleton class.
 * 
 */
public class DPMobileApplication extends Application {

  /** Assets. */
  private static AssetManager assets;

  /** Current activity. */
  private static Activity currentActivity;

  /**
   * Holds -1 until setDensityFromDisplay has run, so callers of getDensityDpi must handle -1.
   */
  private static int densityDpi = -1;

  /**
   * Initialize the application.
   * 
   * @see android.app.Application#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // Must be set before the static properties are loaded, because
      // StaticPropertiesLoader.openStream reads the assets through getAssetManager.
      assets = getAssets();

      // Load static.properties
      StaticPropertiesLoader.initialize();
      // initialize has just installed a StaticPropertiesLoader as the shared instance, so these
      // two calls must stay in this order.
      StaticProperties.getInstance().loadFromResource();

      // Initialize device ID providers
      DeviceInfoProvider.init();
      
      // Initialize context data.
      ContextDataManager.reset();
      
      // Initialize the application secure storage.
      SecureStorage.init(this);

      // Initialize the session file store.
      SessionFileStore.init(this);

      // Initialize HTTP transport provider.
      HttpTransport.init();

      // Initialize default properties.
      DefaultProfileSettings.init();

      ActivityController.init();

      // Initialize sdkcheck provider.
      SdkCheckProvider.initialize(this);

      // Initialize OS version provider.
      OsVersionProvider.init();

      // Initialize asset profile source.
      AssetProfileSource.init();

      // Initialize device storage.
      DeviceStorage.initialize(this);

      // Initialize push notification registrar.
      PushNotificationRegistrar.init(this);
    } catch (Exception exception) {
      // Any exception skips every remaining initialisation step. The error is printed and then
      // shown through ErrorReporter, which posts to the current activity.
      exception.printStackTrace();
      ErrorReporter.showErrorDialog(exception.fillInStackTrace());
    }
  }

  /**
   * Get android ID.
   * 
   * @return android ID.
   */
  public static String getAndroidId() {
    // Both ID getters go through the current activity, so setCurrentActivity must have been called
    // first.
    return Settings.Secure.getString(getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Get device ID.
   * 
   * @return device ID.
   */
  public static String getTelephonyDeviceId() {
    return ((TelephonyManager) (getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
  }

  /**
   * Get Assets.
   * 
   * @return Assets.
   */
  public static AssetManager getAssetManager() {
    return assets;
  }

  /**
   * Set the current Activity.
   * 
   * @param activity
   *          the current Activity to set.
   */
  public static void setCurrentActivity(Activity activity) {
    DPMobileApplication.currentActivity = activity;
  }

  /**
   * Get the current Activity.
   * 
   * @return the current Activity.
   */
  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * The density is stored in a static field, so the last display measured applies to every later
   * caller of getDensityDpi.
   */
  public static void setDensityFromDisplay(Display display) {
    final DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    densityDpi = displayMetrics.densityDpi;
  }

  public static int getDensityDpi() {
    return densityDpi;
  }
}
