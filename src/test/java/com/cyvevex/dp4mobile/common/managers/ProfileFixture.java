/*
 * Replaces the ConfigurationManager singleton with a subclass whose locale is fixed and whose
 * profile names and streams come from src/main/assets/xml on disk. load installs it, runs
 * loadConfigs and returns the active profile. A test must therefore call load before reading
 * ConfigurationManager.getActiveConfig. The locale-specific source lists no names and throws when
 * opened, so only the default files are used.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The configuration manager over the shipped profile files (src/main/assets/xml) for a given
 * device locale; loads the profile of that locale as the active configuration.
 */
final class ProfileFixture extends ConfigurationManager {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final File PROFILES = new File("src/main/assets/xml");

    private final String locale;

    private ProfileFixture(String locale) {
        this.locale = locale;
    }

    static ActivationProfile load(String locale) throws CodedException {
        ConfigurationManager.instance = new ProfileFixture(locale);
        // loadConfigs calls back into the overrides below, which supply the locale, the names and
        // the streams.
        ConfigurationManager.getInstance().loadConfigs();
        return ConfigurationManager.getActiveConfig();
    }

    static ActivationProfile loadEnglish() throws CodedException {
        return load("en-US");
    }

    @Override
    protected InputStream openLocaleStream(String profile) throws CodedException {
        // Throws for any name, since listLocaleNames offers none.
        throw new CodedException("no DP PLUS profile");
    }

    @Override
    protected List<String> listLocaleNames() {
        return Arrays.asList();
    }

    @Override
    public String getLocale() {
        return locale;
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
        // File.list gives no fixed order, so the names are sorted. ConfigurationManagerTest relies
        // on this order when it expects en.xml as the first record.
        String[] names = PROFILES.list((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
