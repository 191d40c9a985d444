package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Loads the shipped English profile (src/main/assets/xml/en.xml) as the active configuration. */
final class ProfileFixture extends ConfigurationManager {

    private static final File PROFILES = new File("src/main/assets/xml");

    static ActivationProfile loadEnglish() throws CodedException {
        ConfigurationManager.instance = new ProfileFixture();
        ConfigurationManager.getInstance().loadConfigs();
        return ConfigurationManager.getActiveConfig();
    }

    @Override
    protected InputStream openLocaleStream(String profile) throws CodedException {
        throw new CodedException("no DP PLUS profile");
    }

    @Override
    protected List<String> listLocaleNames() {
        return Arrays.asList();
    }

    @Override
    public String getLocale() {
        return "en-US";
    }

    @Override
    protected InputStream openDefaultStream(String profile) throws CodedException {
        try {
            return new FileInputStream(new File(PROFILES, profile));
        } catch (IOException e) {
            throw new CodedException("Unable to open the selected profile.", e);
        }
    }

    @Override
    protected List<String> listDefaultNames() {
        return Arrays.asList("en.xml");
    }
}
