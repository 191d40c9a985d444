/*
 * Screen with a single ProviderInfo label whose multi-line text is one string broken by newline
 * escapes.
 */
package com.cyvevex.dp4mobile.common.screens;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

public class ProviderInfoScreen extends ActivationBase {

	public ProviderInfoScreen() {
		super("Provider information", "Provider information");
		addLabel("ProviderInfo", "\nDIGIPASS® v4.0\n\nEXAMPLE CORP DIGIPASS® for Mobile\n\nCopyright (c) since 1999. EXAMPLE CORP. All rights reserved.\n\nWeb: http://www.examplecorp.example\nE-Mail: support@examplecorp.example");
	}
}
