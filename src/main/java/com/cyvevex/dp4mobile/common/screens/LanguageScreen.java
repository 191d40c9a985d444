/*
 * Screen with one LanguageList element and no labels, buttons or inputs.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class LanguageScreen extends ActivationBase {

	public LanguageScreen() {
		super("Languages", "Change language");
		addElement("LanguageList");
	}

}
