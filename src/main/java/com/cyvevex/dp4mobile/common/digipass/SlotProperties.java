package com.cyvevex.dp4mobile.common.digipass;

import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;

/**
 * Properties of a device's crypto application (slot) that the activation rules read.
 */
public class SlotProperties {
	
	private SlotProperties() {
	}
	
	/**
	 * A slot is unrestricted when none of its data fields takes input: every field's minimum and
	 * maximum length is 0 (each field "cleared", as AuthPolicy.isSlotCleared says of a field).
	 */
	public static boolean isUnrestricted(DeviceInfoResponse.SdkApplication slot) {
		byte[] minLengths = slot.getDataFieldMinLengths();
		byte[] maxLengths = slot.getDataFieldMaxLengths();
		for (int i = 0; i < slot.getDataFieldCount(); i++) {
			if (minLengths[i] != 0 || maxLengths[i] != 0) {
				return false;
			}
		}
		return true;
	}
}
