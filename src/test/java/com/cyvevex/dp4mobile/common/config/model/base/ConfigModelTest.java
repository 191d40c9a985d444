package com.cyvevex.dp4mobile.common.config.model.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvevex.dp4mobile.common.c.a.settings.AppSettings;
import com.cyvevex.dp4mobile.common.model.config.ConfigParser;
import com.cyvevex.dp4mobile.common.model.config.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.screens.SettingsScreen;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the screens rest on: colours read from the profile and static properties, texts in
 * the device language, and screen look-ups that fall back to the common AppSettings entries.
 */
public class ConfigModelTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		ActivationBase.setCommon(null);
	}

	private static int[] parse(String value) {
		ActivationColor color = new ActivationColor(1, 2, 3);
		ConfigParser.parseColor(value, color);
		return new int[] { color.getRed(), color.getGreen(), color.getBlue() };
	}

	@Test
	public void parseColorReadsBothFormsAndKeepsTheColourOnBadInput() {
		assertEquals("255 128 0", join(parse("255, 128,0")));
		assertEquals("10 11 204", join(parse("#0A0BCC")));
		for (String bad : new String[] { null, "256,0,0", "1,2", "#12345", "#GG0000", "red" }) {
			assertEquals(bad, "1 2 3", join(parse(bad)));
		}
	}

	@Test
	public void localizedTextPicksTheDeviceLanguageAndFallsBack() {
		LocalizedText text = new LocalizedText("Accept");
		text.setText("fr", "Accepter");
		Locale.setDefault(Locale.FRENCH);
		assertEquals("Accepter", text.getText());
		assertEquals("Accepter", text.copy().getText());
		Locale.setDefault(Locale.GERMAN);
		assertEquals("Accept", text.getText());
	}

	@Test
	public void screenEntriesWinThenCommonEntriesThenTheKey() {
		AppSettings common = new AppSettings();
		ActivationBase.setCommon(common);
		// The screen's own field wins over the common one of the same key.
		assertEquals("Create your DIGIPASS® local password.", new ExtraActivationData().getField("Password").getHint());
		// The settings screen registers no buttons and no password errors: the common ones answer.
		SettingsScreen settings = new SettingsScreen();
		assertSame(common.getButtonLabel("Back"), settings.getButtonLabel("Back"));
		assertTrue(settings.getError("PasswordWrong").getText().contains("%_RemainingTries_%"));
		assertEquals("Please enter your DIGIPASS® local password.", settings.getField("Password").getHint());
		// A key no one holds gives its own name, never null, so callers can read and replace it.
		assertEquals("NoSuchError", settings.getError("NoSuchError").getText());
		ActivationBase.setCommon(null);
		assertEquals("Back", settings.getButtonLabel("Back").getText());
	}

	private static String join(int[] rgb) {
		return rgb[0] + " " + rgb[1] + " " + rgb[2];
	}
}
