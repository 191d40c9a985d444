package com.cyvevex.dp4mobile.common.model.config.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvevex.dp4mobile.common.c.a.screens.OnlineHelpScreen;

import org.junit.Test;

/**
 * The definition decides between the standard activation (online or offline) and the multi-device
 * one, and the activation screens read its first section.
 */
public class ActivationDefinitionTest {

    @Test
    public void standardSectionMakesTheDefinitionStandardAndSectionsSkipOtherItems() {
        ActivationDefinition definition = new ActivationDefinition();
        OnlineHelpScreen help = new OnlineHelpScreen();
        MultiDeviceActivation multi = new MultiDeviceActivation();
        definition.getItems().add(help);
        definition.getItems().add(multi);

        // Only a multi-device section: the multi-device activation runs.
        assertFalse(definition.isStandard());
        assertEquals(1, definition.getSections().size());
        assertSame(multi, definition.getSections().get(0));

        // One standard section is enough for the standard activation.
        StandardActivationItem standard = new StandardActivationItem();
        definition.getItems().add(standard);
        assertTrue(definition.isStandard());
        assertEquals(2, definition.getSections().size());
        assertSame(standard, definition.getSections().get(1));
    }
}
