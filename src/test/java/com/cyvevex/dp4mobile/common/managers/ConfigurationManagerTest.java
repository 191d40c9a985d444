package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The configuration manager lists the shipped profiles (src/main/assets/xml) and loads the one of
 * the device language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationManagerTest {

    private static final File PROFILES = new File("src/main/assets/xml");

    /** The manager over the shipped profile files, for a given device locale. */
    private static class FileProfiles extends ConfigurationManager {
        private final String locale;

        FileProfiles(String locale) {
            this.locale = locale;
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
            String[] names = PROFILES.list((dir, name) -> name.endsWith(".xml"));
            Arrays.sort(names);
            return Arrays.asList(names);
        }
    }

    private static ActivationProfile load(String locale) throws CodedException {
        ConfigurationManager.instance = new FileProfiles(locale);
        ConfigurationManager.getInstance().loadConfigs();
        return ConfigurationManager.getActiveConfig();
    }

    @Test
    public void profileOfTheDeviceLanguageIsChosenAndListedForTheLanguageScreen() throws Exception {
        assertTrue(load("en-US").getActivationDefinition().isStandard());

        ActivationProfile profile = load("fr-FR");
        // Both profiles are offered on the language screen, labelled with their language.
        List<?> records = ConfigurationManager.getInstance().getRecords();
        assertEquals(2, records.size());
        assertEquals("en.xml", ((String[]) records.get(0))[0]);
        assertEquals("English", ((String[]) records.get(0))[1]);
        assertEquals("français", ((String[]) records.get(1))[1]);

        // The French profile carries the multi-device activation.
        ActivationDefinition definition = profile.getActivationDefinition();
        assertFalse(definition.isStandard());
        assertEquals(1, definition.getMultiDeviceActivations().size());
        // A replaced text, and a common one every screen falls back to.
        assertEquals("Retour", profile.getSettingsScreen().getButtonLabel("Back").getText());
    }
}
