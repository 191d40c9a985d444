package com.cyvevex.otp.core.util;

import com.cyvevex.b.errors.OtpException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Conversions between the value of a formatting specification (the text shown) and its pattern
 * (the text as a message carries it), one pair per mode; in each mode the two are inverses.
 * The format is the project's own:
 * <ul>
 * <li>mode 0 (default): the value itself, with '%', ';', '=' and the control characters written
 * as '%' and two upper-case hex digits of the character ("a=b" is "a%3Db");</li>
 * <li>mode 1: the upper-case hex of the value's UTF-8 bytes ("ab" is "6162");</li>
 * <li>mode 2: the URL-safe Base64 of the value's UTF-8 bytes, without padding ("ab" is "YWI");</li>
 * <li>mode 3: every UTF-8 byte outside A-Z, a-z, 0-9, '-', '_', '.', '~' written as '%' and two
 * upper-case hex digits ("a b" is "a%20b").</li>
 * </ul>
 * A pattern never holds "%%" (that marks a flag token), ';' or '=' (the message separators).
 * Every failure reports -4841, the code of a bad format.
 */
public class Utils {

	private static final String HEX = "0123456789ABCDEF";

	// Mode 0: value to pattern.
	public static String valueToPattern(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' || c == ';' || c == '=' || Character.isISOControl(c)) {
				pattern.append('%').append(HEX.charAt((c >> 4) & 0xF)).append(HEX.charAt(c & 0xF));
			} else {
				pattern.append(c);
			}
		}
		return pattern.toString();
	}

	// Mode 0: pattern to value.
	public static String patternToValue(String pattern) throws OtpException {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '%') {
				value.append((char) escaped(pattern, i));
				i += 2;
			} else {
				value.append(c);
			}
		}
		return value.toString();
	}

	// Mode 1: value to pattern.
	public static String valueToPatternMode1(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder pattern = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			pattern.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
		}
		return pattern.toString();
	}

	// Mode 1: pattern to value.
	public static String patternToValueMode1(String pattern) throws OtpException {
		if (pattern.length() % 2 != 0) {
			throw new OtpException(-4841);
		}
		byte[] bytes = new byte[pattern.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((hexDigit(pattern.charAt(2 * i)) << 4) | hexDigit(pattern.charAt(2 * i + 1)));
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// Mode 2: value to pattern.
	public static String valueToPatternMode2(String value) {
		if (value == null) {
			return null;
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	// Mode 2: pattern to value.
	public static String patternToValueMode2(String pattern) throws OtpException {
		try {
			return new String(Base64.getUrlDecoder().decode(pattern), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new OtpException(-4841, e);
		}
	}

	// Mode 3: value to pattern.
	public static String valueToPatternMode3(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder pattern = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				pattern.append(c);
			} else {
				pattern.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
			}
		}
		return pattern.toString();
	}

	// Mode 3: pattern to value.
	public static String patternToValueMode3(String pattern) throws OtpException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '%') {
				bytes.write(escaped(pattern, i));
				i += 2;
			} else if (c < 0x80) {
				bytes.write(c);
			} else {
				throw new OtpException(-4841);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	// Whether a formatting string (flag tokens, then a pattern) can be read: no control character,
	// no separator, and every '%' either starts a "%%" flag marker or a '%' escape of two hex digits.
	public static boolean isValidFormat(String format) {
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (Character.isISOControl(c) || c == ';' || c == '=') {
				return false;
			}
			if (c == '%') {
				if (i + 1 < format.length() && format.charAt(i + 1) == '%') {
					i++;
				} else if (i + 2 < format.length() && isHex(format.charAt(i + 1)) && isHex(format.charAt(i + 2))) {
					i += 2;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	// The byte of the '%' escape at position i.
	private static int escaped(String pattern, int i) throws OtpException {
		if (i + 2 >= pattern.length()) {
			throw new OtpException(-4841);
		}
		return (hexDigit(pattern.charAt(i + 1)) << 4) | hexDigit(pattern.charAt(i + 2));
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0 && c < 0x80;
	}

	private static int hexDigit(char c) throws OtpException {
		if (!isHex(c)) {
			throw new OtpException(-4841);
		}
		return Character.digit(c, 16);
	}
}
