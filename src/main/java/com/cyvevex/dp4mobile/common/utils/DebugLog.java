package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

public class DebugLog {
	
	/**
	 * Passes the given value to one of two library checks, chosen by the current response state.
	 * 
	 * @param log The value to be checked.
	 * @return {@code false} if the check throws, {@code true} otherwise.
	 */
	public static boolean logMessage(String log) {
		try {
			// A strict response state picks d, otherwise e; only b.a_2 is caught and turned into
			// false, other exceptions propagate.
			if (ConfigurationManager.getActiveConfig().getResponseState().isStrict())
				com.cyvevex.crypto.envelope.CryptoEnvelope.validateCheckDigit(log);
			else
				com.cyvevex.crypto.envelope.CryptoEnvelope.validateAlternateCheck(log);
			return true;
		} catch (com.cyvevex.crypto.envelope.exception.EnvelopeException e) {
			return false;
		}
	}
}
