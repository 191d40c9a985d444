package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.FieldSlot;
import com.cyvevex.dp4mobile.common.c.a.responses.ResponseState;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;

/**
 * Utility class for getting minimum and maximum values for string length
 */
public class LengthRange {
	
	/**
	 * Static method for getting the minimum length allowed for a specific device data field.
	 * 
	 * @param codeIndex The code index.
	 * @param device The {@link DigipassDevice} instance to which the specified code index applies.
	 * @param dataIndex The data index or position of the data.
	 * @return Minimum length of the data for the device specified code.
	 */
	public static int getMinLength(int codeIndex, DigipassDevice device, int dataIndex) {
		// No field narrowing here, unlike getMinLengthOf.
		Range range = resolveRange(device, codeIndex, dataIndex);
		return range.min;
	}
	
	/**
	 * Static method for getting the maximum length allowed for a specific device data field.
	 * 
	 * @param codeIndex The code index.
	 * @param device The {@link DigipassDevice} instance to which the specified code index applies.
	 * @param dataIndex The data index or position of the data.
	 * @return Maximum length of the data for the device specified code.
	 */
	public static int getMaxLength(int codeIndex, DigipassDevice device, int dataIndex) {
		// No field narrowing here, unlike getMaxLengthOf.
		Range range = resolveRange(device, codeIndex, dataIndex);
		return range.max;
	}
	
	/**
	 * Static method for getting the minimum length allowed for a specific device data field.
	 * 
	 * @param cfg The {@link ActionConfig} which specifies the code index.
	 * @param device The {@link DigipassDevice} instance to which the specified action field applies.
	 * @param pos The index or position of the data in the action/field.
	 * @return Minimum length of the data for the device specified code.
	 */
	public static int getMinLengthOf(ActionConfig cfg, DigipassDevice device, int pos) {
		int codeIndex = cfg.getIndex();
		// pos must be a valid index into getDataFields(), or this throws
		// ArrayIndexOutOfBoundsException.
		FieldSlot field = cfg.getDataFields()[pos];
		Range range = clampRange(resolveRange(device, codeIndex, pos), field);
		return range.min;
	}
	
	/**
	 * Static method for getting the maximum length allowed for a specific device data field.
	 * 
	 * @param cfg The {@link ActionConfig} which specifies the code index.
	 * @param device The {@link DigipassDevice} instance to which the specified action field applies.
	 * @param pos The index or position of the data in the action/field.
	 * @return Maximum length of the data for the device specified code.
	 */
	public static int getMaxLengthOf(ActionConfig cfg, DigipassDevice device, int pos) {
		int codeIndex = cfg.getIndex();
		FieldSlot field = cfg.getDataFields()[pos];
		Range range = clampRange(resolveRange(device, codeIndex, pos), field);
		return range.max;
	}
	
	/**
	 * Static method that checks if a data is outside the length range of its corresponding field.
	 * A {@code null} data counts as length 0.
	 * 
	 * @param cfg The {@link ActionConfig} which specifies the code index.
	 * @param device The {@link DigipassDevice} instance to which the specified action field applies.
	 * @param pos The index or position of the data in the action/field.
	 * @param data The data to test.
	 * @return {@code true} if the data length is outside the length range.
	 */
	public static boolean isLengthOutOfRange(ActionConfig cfg, DigipassDevice device, int pos, String data) {
		int minLength = getMinLengthOf(cfg, device, pos);
		int maxLength = getMaxLengthOf(cfg, device, pos);
		// Both bounds are inclusive: with range 4..8, length 8 passes and 9 fails.
		int length = data == null ? 0 : data.length();
		return length < minLength || length > maxLength;
	}
	
	/**
	 * Helper method to get the current min/max values allowed 
	 * for a specific code index or data index.
	 * 
	 * @param device The device instance for which the length range is to be computed.
	 * @param codeIndex The code index.
	 * @param dataIndex The data index or position of the data.
	 * @return The current min/max values allowed.
	 */
	private static Range resolveRange(DigipassDevice device, int codeIndex, int dataIndex) {
		// findSlot returns null for an unknown codeIndex, and the lookups below then throw
		// NullPointerException.
		com.cyvevex.digipass.sdk.responses.DeviceInfoResponse.SdkApplication app = device.findSlot(codeIndex);
		Range range = new Range();
		
		if (!device.isLegacy()) {
			// Non-legacy devices: per-field bounds come from the slot's minimum and maximum lengths at
			// dataIndex.
			range.min = app.getDataFieldMinLengths()[dataIndex];
			range.max = app.getDataFieldMaxLengths()[dataIndex];
		} else {
			ResponseState state = ConfigurationManager.getActiveConfig().getResponseState();
			int min = state.getLimit().getMin();
			int max = state.getLimit().getMax();
			
			// Legacy: when app.getDataFieldCount() is 1 and the overall limit is fixed, e.g. 6..6, that limit
			// applies; otherwise the limit at dataIndex in getLimits().
			if (app.getDataFieldCount() == 1 && min == max) {
				range.min = min;
				range.max = max;
			} else {
				range.min = state.getLimits().get(dataIndex).getMin();
				range.max = state.getLimits().get(dataIndex).getMax();
			}
		}
		return range;
	}
	
	/**
	 * Reduce the range defined by {@code range} with the one defined
	 * in the {@code field} parameter.
	 * 
	 * @param range The current range.
	 * @param field The field to which the reduction is to be applied.
	 */
	private static Range clampRange(Range range, FieldSlot field) {
		Range out = new Range();
		// A field bound of -1 or lower keeps the device bound; e.g. device 4..10 with field -1..8
		// gives 4..8.
		out.min = field.getStartIndex() > -1 ? field.getStartIndex() : range.min;
		out.max = field.getEndIndex() > -1 ? field.getEndIndex() : range.max;
		
		// If either field bound lies outside the device range, both ends fall back to it: field
		// 6..12 on 4..10 gives 4..10, not 6..10.
		if (out.min < range.min || out.max > range.max) {
			out.min = range.min;
			out.max = range.max;
		}
		return out;
	}
}
