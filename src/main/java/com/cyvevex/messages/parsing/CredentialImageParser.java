package com.cyvevex.messages.parsing;

import com.cyvevex.b.errors.OtpException;
import com.cyvevex.b.format.FormatPair;
import com.cyvevex.b.format.FormatSpec;
import com.cyvevex.credentials.image.CredentialImage;
import com.cyvevex.otp.core.util.Utils;

/**
 * Reads the texts of the project's own formats; their one writer is the stand-in server's
 * com.cyvevex.stubs.server.Payloads. Fields are separated by ';'.
 * <ul>
 * <li>Credential image (a scanned text):
 * {@code registrationId;authorizationCode;activationPassword;userId}, exactly four fields, each
 * written in mode 0 of {@link Utils} (so a field may hold any text) and possibly empty.</li>
 * <li>Transaction (the body of a secure message of kind 3):
 * {@code applicationIndex;flags;mode;layout;title;freeText;extraText[;key[=value]]...}, where
 * applicationIndex, flags and layout are decimal numbers, flags is the sum of {@link #SIGNED},
 * {@link #CHALLENGE}, {@link #COUNTER}, {@link #WARNING}, {@link #REVIEW} and {@link #SHOW_DATA},
 * mode (0 to 3) is the mode of every text of the message, and title, free text, extra text and
 * each row's key and value are formatting specifications as FormatSpec prints them (flag tokens,
 * then the pattern). Unused texts are empty; a row without '=' has an empty value.</li>
 * <li>Deactivation (the body of a secure message of kind 2): the instance's slot, a decimal
 * number.</li>
 * </ul>
 * Errors: -4801 null or empty text, -4802 wrong number of fields, -4803 a number field that is
 * not a decimal number, -4820 a mode out of 0 to 3, -4841 a text that is not a valid format.
 */
public class CredentialImageParser {
	public static final int SIGNED = 1;
	public static final int CHALLENGE = 2;
	public static final int COUNTER = 4;
	public static final int WARNING = 8;
	public static final int REVIEW = 16;
	public static final int SHOW_DATA = 32;

	// The slot of a deactivation message
	public static class SlotData {
		private final int slot;

		SlotData(int slot) {
			this.slot = slot;
		}

		public int getSlot() {
			return slot;
		}
	}

	// Parses a credential image.
	public static CredentialImage parse(String image) throws OtpException {
		String[] fields = split(image);
		if (fields.length != 4) {
			throw new OtpException(-4802);
		}
		for (int i = 0; i < fields.length; i++) {
			if (!Utils.isValidFormat(fields[i])) {
				throw new OtpException(-4841);
			}
			fields[i] = Utils.patternToValue(fields[i]);
		}
		return new CredentialImage(fields[0], fields[1], fields[2], fields[3]);
	}

	// Parses a transaction.
	public static TransactionData parseTransaction(String message) throws OtpException {
		String[] fields = split(message);
		if (fields.length < 7) {
			throw new OtpException(-4802);
		}
		TransactionData data = new TransactionData();
		data.applicationIndex = number(fields[0]);
		data.flags = number(fields[1]);
		int mode = number(fields[2]);
		if (mode > 3) {
			throw new OtpException(-4820);
		}
		data.layout = number(fields[3]);
		data.title = FormatSpec.parse(fields[4], mode);
		data.freeText = FormatSpec.parse(fields[5], mode);
		data.extraText = FormatSpec.parse(fields[6], mode);
		data.rows = new FormatPair[fields.length - 7];
		for (int i = 0; i < data.rows.length; i++) {
			String row = fields[7 + i];
			int equals = row.indexOf('=');
			String key = equals < 0 ? row : row.substring(0, equals);
			String value = equals < 0 ? "" : row.substring(equals + 1);
			data.rows[i] = new FormatPair(FormatSpec.parse(key, mode), FormatSpec.parse(value, mode));
		}
		return data;
	}

	// Parses a deactivation message.
	public static SlotData parseSlot(String message) throws OtpException {
		String[] fields = split(message);
		if (fields.length != 1) {
			throw new OtpException(-4802);
		}
		return new SlotData(number(fields[0]));
	}

	private static String[] split(String text) throws OtpException {
		if (text == null || text.isEmpty()) {
			throw new OtpException(-4801);
		}
		return text.split(";", -1);
	}

	private static int number(String field) throws OtpException {
		if (field.isEmpty() || field.length() > 9 || !field.chars().allMatch(c -> c >= '0' && c <= '9')) {
			throw new OtpException(-4803);
		}
		return Integer.parseInt(field);
	}
}
