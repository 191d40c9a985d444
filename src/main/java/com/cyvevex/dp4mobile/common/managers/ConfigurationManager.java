package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.model.config.ConfigParser;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the configuration profiles and holds the active one. A subclass supplies the profile
 * sources: the standard profiles and the DP PLUS profiles, each listed by file name (e.g.
 * "en.xml"), and the device locale ("en-US"). Subclasses must assign the static instance before
 * getInstance() is called.
 *
 * The profile used is the one whose name is stored in the storage state (the language choice),
 * else the one named after the device locale ("en-US.xml", then "en.xml"), else the first listed.
 * A standard profile wins over a DP PLUS profile of the same name.
 */
public abstract class ConfigurationManager {

    /**
     * The singleton instance for this class.
     */
    protected static ConfigurationManager instance;

    /**
     * The parsed active profile; null until loadConfigs has run.
     */
    private static ActivationProfile activeConfig;

    /**
     * Name of the active profile.
     */
    private String activeName;

    /**
     * One String[] per profile: [0] profile name, [1] its language as shown to the user, [2] the
     * language tag.
     */
    private List<String[]> records = new ArrayList<String[]>();

    /**
     * Names of the standard profiles of the last listing.
     */
    private List<String> defaultNames = new ArrayList<String>();

    public static ConfigurationManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("ConfigurationManager not initialized");
        return instance;
    }

    /**
     * @return the active profile, or null before the first loadConfigs.
     */
    public static ActivationProfile getActiveConfig() {
        return activeConfig;
    }

    public ActivationDefinition getActivationDefinition() {
        return activeConfig.getActivationDefinition();
    }

    /**
     * @return the profiles found by the last loadConfigs, as String[] {name, label, language tag}.
     */
    public List<String[]> getRecords() {
        return records;
    }

    /**
     * Lists the profiles and loads the chosen one (see the class comment) as the active profile.
     */
    public void loadConfigs() throws CodedException {
        defaultNames = listDefaultNames();
        records = new ArrayList<String[]>();
        for (String name : defaultNames)
            records.add(record(name));
        for (String name : listLocaleNames())
            if (!defaultNames.contains(name))
                records.add(record(name));
        if (records.isEmpty())
            throw new CodedException("No profile found.");
        load(chooseName());
    }

    /**
     * Called once the storage is loaded: switches to the profile stored there when it is not the
     * active one.
     */
    public void assignConfigs() throws CodedException {
        String name = chooseName();
        if (!name.equals(activeName))
            load(name);
    }

    private String chooseName() {
        String stored = null;
        if (AbstractStorageManager.instance != null)
            stored = AbstractStorageManager.instance.getState().getLanguage();
        String locale = getLocale();
        String[] wanted = { stored, locale + ".xml", locale.split("-")[0] + ".xml" };
        for (String name : wanted)
            for (String[] record : records)
                if (record[0].equals(name))
                    return name;
        return records.get(0)[0];
    }

    private void load(String name) throws CodedException {
        InputStream in = defaultNames.contains(name) ? openDefaultStream(name) : openLocaleStream(name);
        try {
            activeConfig = ConfigParser.parse(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing more to read from it.
            }
        }
        activeName = name;
        // Every screen falls back to the common entries of the application settings.
        ActivationBase.setCommon(activeConfig.getAppSettings());
    }

    private static String[] record(String name) {
        String tag = name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
        Locale locale = Locale.forLanguageTag(tag);
        String label = locale.getDisplayName(locale);
        return new String[] { name, label.isEmpty() ? tag : label, tag };
    }

    // Opens an input stream corresponding to the DPPLUS specification of the profile.
    protected abstract InputStream openLocaleStream(String profile) throws CodedException;

    // Lists the names of the available DPPLUS profiles.
    protected abstract List<String> listLocaleNames() throws CodedException;

    // Gets the current locale of the device, e.g. "en-US" or "fr".
    public abstract String getLocale();

    // Opens an input stream corresponding to the standard specification of the profile.
    protected abstract InputStream openDefaultStream(String profile) throws CodedException;

    // Lists the names of the available profiles using the standard specification.
    protected abstract List<String> listDefaultNames() throws CodedException;
}
