package com.cyvevex.dp4mobile.common.model.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.ActivationDefinition;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shipped profile (src/main/assets/xml/en.xml) parses into the parts the jobs read; a profile
 * that lacks a required part, or names one the model does not have, is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigParserTest {

    @Test
    public void englishProfileTurnsOnStandardActivationAndTheActions() throws Exception {
        ActivationProfile profile = ConfigParser.parse(new FileInputStream("src/main/assets/xml/en.xml"));

        // Online and offline standard activation, with the activation request on the stand-in.
        ActivationDefinition definition = profile.getActivationDefinition();
        assertTrue(definition.isStandard());
        // The static vector the activations start from is one the SDK reads: three applications.
        assertEquals(4, DeviceStore.loadStatic(definition.getStaticVector()).channelCount);
        List<StandardActivationItem> standard = definition.getStandardActivationItems();
        assertEquals(2, standard.size());
        assertTrue(standard.get(0).getStandardActivation().isConfirmed());
        assertFalse(standard.get(1).getStandardActivation().isConfirmed());
        // The online activation asks the activation password; the offline one does not.
        assertTrue(standard.get(0).getStandardActivation().isBiometricEnabled());
        assertFalse(standard.get(1).getStandardActivation().isBiometricEnabled());
        assertTrue(standard.get(0).getStandardActivation().getOutputSettings().getRegistrationOutput().getUrl()
                .startsWith("http://127.0.0.1:8765/"));

        // OTP, challenge response and a signature with two data fields, each on its application.
        List<Object> items = profile.getApplicationList().getItems();
        ActionConfig sign = (ActionConfig) items.get(2);
        assertEquals(3, sign.getIndex());
        assertEquals(2, sign.getFieldCount());
        assertEquals("Amount", sign.getField("DataField2").getLabel());
        // The signing screen shows its own title (the transaction id no longer hides it).
        assertEquals("Pending transactions", ((TransactionDataSigning) items.get(3)).getTitle());
        assertTrue(items.get(4) instanceof SecureTransaction);

        // Every settings entry can be opened: its index points at its own screen.
        assertEquals("Languages", profile.getSettingsScreen().getLanguageScreen().getTitle());
        assertTrue(profile.getSettingsScreen().getOnlineSyncScreen().getParameters().getUrl()
                .startsWith("http://127.0.0.1:8765/"));
        assertTrue(profile.getEulaScreen().isEnabled());
        assertEquals("eula.txt", profile.getEulaScreen().getEulaFile());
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
