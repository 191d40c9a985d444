package com.cyvevex.digipass.mobile.android.sdk;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads profiles from the app assets: DP PLUS profiles under "xmldpplus", standard ones under
 * "xml".
 */
public class AssetProfileSource extends ConfigurationManager {

    public static void init() {
        instance = new AssetProfileSource();
    }

    // Opens an input stream corresponding to the DPPLUS specification of the profile.
    @Override
    protected InputStream openLocaleStream(String profile) throws CodedException {
        try {
            // The profile name is appended as given, so it must carry the ".xml" ending the list
            // methods return.
            return openAsset("xmldpplus/" + profile);
        } catch (Exception e) {
            throw new CodedException("Unable to open the selected DP PLUS profile.", e);
        }
    }

    // Lists the names of the available DPPLUS profiles.
    @Override
    protected List<String> listLocaleNames() throws CodedException {
        // Any failure, not only an IOException, is wrapped in a CodedException.
        try {
            return listAssets("xmldpplus");
        } catch (Exception e) {
            throw new CodedException("Unable to parse the DP PLUS profile list.", e);
        }
    }

    // Gets the current locale of the device.
    @Override
    public String getLocale() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // A country shorter than two characters is dropped: "en" with "US" gives "en-US", "fr"
        // with an empty country gives "fr".
        return (country.length() > 1) ? language + "-" + country : language;
    }

    // Opens an input stream corresponding to the standard specification of the profile.
    @Override
    protected InputStream openDefaultStream(String profile) throws CodedException {
        try {
            return openAsset("xml/" + profile);
        } catch (Exception e) {
            throw new CodedException("Unable to open the selected profile.", e);
        }
    }

    // Lists the names of the available profiles using the standard specification.
    @Override
    protected List<String> listDefaultNames() throws CodedException {
        try {
            return listAssets("xml");
        } catch (Exception e) {
            throw new CodedException("Unable to parse the profile list.", e);
        }
    }

    private InputStream openAsset(String path) throws IOException {
        return DPMobileApplication.getAssetManager().open(path);
    }

    private List<String> listAssets(String path) throws IOException {
        List<String> list = new ArrayList<>();
        // Only names ending in ".xml" are kept; with no such file the list is empty.
        for (String name : DPMobileApplication.getAssetManager().list(path)) {
            if (name.endsWith(".xml")) {
                list.add(name);
            }
        }
        return list;
    }

}
