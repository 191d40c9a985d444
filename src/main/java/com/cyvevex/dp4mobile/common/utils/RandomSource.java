package com.cyvevex.dp4mobile.common.utils;

import java.security.SecureRandom;

/**
 * Random bytes generator
 */
public class RandomSource {
	
	private static SecureRandom random = new SecureRandom();
	
	/**
	 * Generates an array of random bytes of length {@code count}.
	 * 
	 * @param count Size of the array of random bytes.
	 * @return An array of random bytes.
	 */
	public static byte[] randomBytes(int count) {
		// A count of zero gives an empty array; a negative one throws NegativeArraySizeException.
		byte[] buf = new byte[count];
		random.nextBytes(buf);
		return buf;
	}
	
	/**
	 * Whether the application has at least four data fields, the first four with a maximum
	 * length of 16 and all further ones with a minimum length of 0.
	 *
	 * @param app the application
	 * @return {@code false} for a {@code null} application or one that does not match
	 */
	public static boolean isValidLayout(com.cyvevex.digipass.sdk.responses.DeviceInfoResponse.SdkApplication app) {
		if (app == null || app.getDataFieldCount() < 4)
			return false;

		byte count = app.getDataFieldCount();
		byte[] maxLengths = app.getDataFieldMaxLengths();
		byte[] minLengths = app.getDataFieldMinLengths();

		// The first four positions are checked in the maximum lengths, later ones in the minimum
		// lengths; both arrays must have at least getDataFieldCount() entries.
		for (int i = 0; i < count; i++) {
			if (i <= 3) {
				if (maxLengths[i] != 0x10) {
					return false;
				}
			} else if (minLengths[i] != 0) {
				return false;
			}
		}
		return true;
	}
}
