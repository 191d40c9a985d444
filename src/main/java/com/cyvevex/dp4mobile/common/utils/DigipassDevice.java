package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.exception.ErrorCodeException;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;

/**
 * Class which represents a Digipass device.
 * <p>
 * It is also used to parse CAP strings.
 */
public class DigipassDevice {

	private DeviceInfoResponse info;

	/**
	 * @param data The digipass data in binary form.
	 */
	public DigipassDevice(byte[] data) {
		this.info = loadInfo(data, null);
	}

	/**
	 * @param state the activation state
	 */
	public DigipassDevice(ActivationState state) {
		this.info = loadInfo(state.getStaticVector(), state.getDynamicVector());
	}

	/**
	 * @param cap The CAP String.
	 * @throws ErrorCodeException if the CAP string is not supported
	 */
	public DigipassDevice(String cap) throws ErrorCodeException {
		this.info = loadInfo(parseBytes(cap), null);
	}

	public boolean isBlocked() {
		return info.isBindingRequired();
	}

	public boolean isHexadecimal() {
		return info.isHexadecimal();
	}

	public boolean hasExtra() {
		return info.isLongSecondaryCode();
	}

	public boolean isRestricted() {
		return info.isLockOnFailure();
	}
	
	/**
	 * @return {@code true} if the digipass type is two
	 */
	public boolean isTypeTwo() {
		return info.getStatus() == 2;
	}

	/**
	 * @return {@code true} if the digipass type is four
	 */
	public boolean isTypeFour() {
		return info.getStatus() == 4;
	}

	/**
	 * @return {@code true} if the digipass type is zero
	 */
	public boolean isTypeZero() {
		return info.getStatus() == 0;
	}

	public boolean hasChallenge() {
		return info.isPinSupported();
	}

	public boolean hasCounter() {
		return info.isPinSupported();
	}

	public boolean usesDoubleResponse() {
		return info.isLongCode();
	}

	public boolean hasCheckDigit() {
		return info.isCheckDigit();
	}

	public boolean isSigned() {
		return info.isPlatformBound();
	}

	/**
	 * @return {@code true} if the digipass type is one or three
	 */
	public boolean isDualMode() {
		int type = info.getStatus();
		return type == 1 || type == 3;
	}

	/**
	 * LengthRange reads bounds from the response state instead of the slot when this is true.
	 */
	public boolean isLegacy() {
		return info.getVersion() <= 7;
	}

	public byte getProfile() {
		return info.getStorageVersion();
	}

	/**
	 * Search for the App with the given identification number.
	 * @param codeIndex The code index.
	 * @return The required App of the digipass, or {@code null} if this digipass has no such App.
	 */
	public DeviceInfoResponse.SdkApplication findSlot(int codeIndex) {
		// Returns the first slot whose getIndex() equals codeIndex.
		DeviceInfoResponse.SdkApplication[] apps = info.getApplications();
		for (DeviceInfoResponse.SdkApplication app : apps) {
			if (app.getIndex() == codeIndex)
				return app;
		}
		return null;
	}
	
	public byte[] getData() {
		return info.getStaticKey();
	}
	
	public byte getPinAttemptsLeft() {
		return info.getPinAttemptsLeft();
	}

	public int getPasswordLength() {
		return info.getPinMaxLength();
	}

	public int getPasswordMinLength() {
		return info.getPinMinLength();
	}

	public String getSerialNumber() {
		return info.getSerialNumber();
	}

	public String getName() {
		return info.getSerialNumber();
	}

	public byte getSequenceNumber() {
		return info.getSequenceNumber();
	}
	
	/**
	 * Converts the String CAP code into an array of bytes
	 * 
	 * @param cap String array to be converted
	 * @return the byte array corresponding to the input 
	 * @throws ErrorCodeException if the CAP string is not supported
	 */
	public static byte[] parseBytes(String cap) throws ErrorCodeException {
		validate(cap);

		int length;
		// The fourth character, read as a digit, selects the layout, as in validate.
		byte profile = (byte) (cap.charAt(3) - '0');

		if (profile < 8) {
			// Profiles below 8 always carry 56 data bytes, that is 112 characters at two per byte.
			length = 2 * 56;
		} else {
			byte[] data = StringUtils.hexToBytes(cap.substring(0, 8));
			// Bytes 2 and 3 form a big-endian count; e.g. 0x00 0x64 gives 100, so 2 * (4 + 100) =
			// 208 characters.
			int count = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);

			length = 2 * (4 + count);
		}
		
		int total = cap.length();
		// Anything past the data part is cut off here; extractCodes reads that tail from the
		// original string.
		if (total < length) { // not enough data
			throw new ErrorCodeException(-4018);
		}
		else if (total > length) {
			// trim the data beyond the expected length
			cap = cap.substring(0, length);
		}

		return StringUtils.hexToBytes(cap);
	}
	
	/**
	 * Returns the codes found after the data part of the CAP String
	 * @param cap The CAP String.
	 * @return The this device's code(s).
	 * @throws ErrorCodeException if the CAP string is not supported
	 */
	public static String extractCodes(String cap) throws ErrorCodeException {
		byte[] data = parseBytes(cap);
		// With data[1] above 7, seven consecutive code characters are taken; otherwise every
		// second of fourteen, starting at the second.
		int offset = data[1] > 7 ? 0 : 1;
		int multiplier = data[1] > 7 ? 1 : 2;
		int limit = data.length * 2;
		int size = 7 * multiplier;
		
		// Example: 56 data bytes give limit 112, so characters 113, 115, ..., 125 are taken. At
		// least size characters must follow the data, or substring throws.
		String currentOTPString = cap.substring(limit, limit + size);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < size; i += multiplier) {
			buffer.append(currentOTPString.charAt(i + offset));
		}
		return buffer.toString();
	}

	private DeviceInfoResponse loadInfo(byte[] staticVector, byte[] dynamicVector) {
		try {
			DeviceInfoResponse device = DigipassSdk.getDeviceInfo(staticVector, dynamicVector);
			// A non-zero return code becomes a CodedException, rethrown unchecked with any other
			// failure so the constructors need not declare it.
			if (device.getReturnCode() != 0) {
				throw new CodedException(PasswordManager.createErrorResultForCode(device.getReturnCode()));
			}
			return device;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Verifies that the input data in suitable for extracted CAP codes
	 */
	private static void validate(String str) throws ErrorCodeException {
		if (str == null)
			throw new ErrorCodeException(-4017);

		if (!StringUtils.isHex(str))
			throw new ErrorCodeException(-4019);

		int length = str.length();

		if (length > 4) {
			byte type = (byte) (str.charAt(3) - '0');

			if (type <= 7) {
				// Profiles up to 7 accept only these four exact lengths; later ones accept 205 to
				// 1738 inclusive.
				if ((length != 146) && (length != 142) && (length != 166) && (length != 158))
					throw new ErrorCodeException(-4018);
			} else {
				if ((length < 205) || (length > 1738)) // Min 205, Max 1738
					throw new ErrorCodeException(-4018);
			}
		} else {
			throw new ErrorCodeException(-4018);
		}
	}

	/**
	 * Rethrows any throwable, checked ones included, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable leaves unchanged; the return
		// type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
