package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.dp4mobile.common.model.config.ActivationProfile;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;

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

    @Test
    public void profileOfTheDeviceLanguageIsChosenAndListedForTheLanguageScreen() throws Exception {
        assertTrue(ProfileFixture.load("en-US").getActivationDefinition().isStandard());

        ActivationProfile profile = ProfileFixture.load("fr-FR");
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
