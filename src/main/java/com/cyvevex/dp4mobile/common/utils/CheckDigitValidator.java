package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

public class CheckDigitValidator {
	
	/**
	 * Passes the given value to one of two library checks, chosen by the current response state.
	 * 
	 * @param code The value to be checked.
	 * @return {@code false} if the check throws, {@code true} otherwise.
	 */
	public static boolean isValid(String code) {
		try {
			// A strict response state picks validateCheckDigit, otherwise validateAlternateCheck;
			// only EnvelopeException is caught and turned into false, other exceptions propagate.
			if (ConfigurationManager.getActiveConfig().getResponseState().isStrict())
				com.cyvevex.crypto.envelope.CryptoEnvelope.validateCheckDigit(code);
			else
				com.cyvevex.crypto.envelope.CryptoEnvelope.validateAlternateCheck(code);
			return true;
		} catch (com.cyvevex.crypto.envelope.exception.EnvelopeException e) {
			return false;
		}
	}
}
