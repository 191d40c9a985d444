package com.cyvevex.digipass.mobile.android.core;

import com.cyvevex.dp4mobile.common.utils.StaticProperties;
import com.cyvevex.dp4mobile.common.exception.CodedException;

import java.io.InputStream;

/**
 * Loads static properties.
 * 
 */
public class StaticPropertiesLoader extends StaticProperties {

  /**
   * Initialize the static properties.
   */
  public static void initialize() {
    // Replaces the shared instance inherited from StaticProperties with this asset-backed loader.
    instance = new StaticPropertiesLoader();
  }

  /**
   * Open static properties.
   * 
   * @return input stream
   * @throws CodedException
   *           If properties cannot be loaded
   * @see com.cyvevex.dp4mobile.common.utils.StaticProperties#openStream()
   */
  @Override
  protected InputStream openStream() throws CodedException {
    // Any failure is wrapped in a CodedException, including getAssetManager returning null before
    // onCreate has set it.
    try {
      return DPMobileApplication.getAssetManager().open("conf/static.properties");
    } catch (final Exception e) {
      throw new CodedException("Unable to read static properties file", e);
    }
  }
}
