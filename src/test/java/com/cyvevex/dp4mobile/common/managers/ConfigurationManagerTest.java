package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.model.config.ConfigParser;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped profiles (src/main/assets/xml) load through the configuration manager and give the
 * parts the jobs read; a profile that lacks a required part is refused.
 */
@RunWith(RobolectricTestRunner.class)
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
    public void englishProfileTurnsOnStandardActivationAndTheActions() throws Exception {
        ActivationProfile profile = load("en-US");

        // Two profiles to choose from on the language screen, the device language chosen.
        List<?> records = ConfigurationManager.getInstance().getRecords();
        assertEquals(2, records.size());
        assertEquals("en.xml", ((String[]) records.get(0))[0]);
        assertEquals("English", ((String[]) records.get(0))[1]);

        // Online and offline standard activation, with the activation request on the stand-in.
        ActivationDefinition definition = profile.getActivationDefinition();
        assertTrue(definition.hasStandardActivationItems());
        List<StandardActivationItem> standard = definition.getStandardActivationItems();
        assertEquals(2, standard.size());
        assertTrue(standard.get(0).getStandardActivation().isConfirmed());
        assertFalse(standard.get(1).getStandardActivation().isConfirmed());
        assertTrue(standard.get(0).getStandardActivation().getOutputSettings().getOutputRules().getUrl()
                .startsWith("http://127.0.0.1:8765/"));

        // OTP, challenge response and a signature with two data fields, each on its application.
        List<Object> items = profile.getApplicationList().getItems();
        ActionConfig sign = (ActionConfig) items.get(2);
        assertEquals(3, sign.getIndex());
        assertEquals(2, sign.getFieldCount());
        assertEquals("Amount", sign.getField("DataField2").getLabel());
        assertTrue(items.get(3) instanceof TransactionDataSigning);
        assertTrue(items.get(4) instanceof SecureTransaction);

        // Every settings entry can be opened: its index points at its own screen.
        assertEquals("Languages", profile.getSettingsScreen().getLanguageScreen().getTitle());
        assertTrue(profile.getSettingsScreen().getOnlineSyncScreen().getParameters().getUrl()
                .startsWith("http://127.0.0.1:8765/"));
        assertEquals("eula.txt", profile.getEulaScreen().getEulaFile());
    }

    @Test
    public void frenchProfileIsChosenByLocaleAndCarriesMultiDeviceActivation() throws Exception {
        ActivationProfile profile = load("fr-FR");

        ActivationDefinition definition = profile.getActivationDefinition();
        assertFalse(definition.hasStandardActivationItems());
        MultiDeviceActivation multi = definition.getMultiDeviceActivations().get(0);
        assertTrue(multi.getLicenseActivation().isReplaceAllowed());
        assertTrue(multi.getInstanceActivation().isFlagged());
        // A replaced text, and a common one every screen falls back to.
        assertEquals("Retour", profile.getSettingsScreen().getButtonLabel("Back").getText());
    }

    @Test
    public void profileWithoutActivationOrWithUnknownPartIsRefused() throws Exception {
        try {
            ConfigParser.parse(stream("<Profile><ActivationDefinition/></Profile>"));
            fail();
        } catch (CodedException e) {
            assertEquals("The selected profile defines no activation.", e.getMessage());
        }
        try {
            ConfigParser.parse(stream("<Profile><Activations/></Profile>"));
            fail();
        } catch (CodedException e) {
            assertNull(e.getCode());
            assertTrue(e.getMessage().startsWith("Unknown element <Activations>"));
        }
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
