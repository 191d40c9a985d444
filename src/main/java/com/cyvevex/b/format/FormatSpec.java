package com.cyvevex.b.format;

import com.cyvevex.otp.core.util.Utils;
import com.cyvevex.b.errors.OtpException;

// Represents a formatting specification
public class FormatSpec implements FormatPair.Formattable {
	
	/**
	 * Defaults are no flags and type and subtype ' ', which toString writes as nothing.
	 */
	private boolean strict = false;
	private boolean ignoreCase = false;
	private boolean spaced = false;
	private char type;
	private char subtype;
	private String value;
	private String pattern;
	private int mode;
	
	// Creates a new formatting specification instance.
	public FormatSpec(
			// The formatting value.
			String value,
			// Strict flag (%%S).
			boolean strict,
			// Ignore case flag (%%I).
			boolean ignoreCase,
			// Spaced flag (%%A).
			boolean spaced,
			// Formatting type (' ', 'B', 'G', 'K' or 'R')
			char type, 
			// Formatting subtype (' ', 'C', 'D' or 'L')
			char subtype,
			// Mode (0 to 3)
			int mode) throws OtpException {
		this.strict = strict;
		this.ignoreCase = ignoreCase;
		this.spaced = spaced;
		// Type and subtype are checked before the mode, so a bad type reports -4840 even when the
		// mode is also out of range.
		this.setType(type);
		this.setSubtype(subtype);
		this.value = value;

		// Only modes 0 to 3 pass: 4 is "100" (three digits) and any negative value has 32 binary
		// digits, so both throw -4820.
		if (Integer.toBinaryString(mode).length() > 2) {
			throw new OtpException(-4820);
		}
		
		// Here the pattern is derived from the value; parse goes the other way, deriving the value
		// from the pattern.
		switch (mode) {
		case 1:
			this.pattern = Utils.valueToPatternMode1(value);
			break;

		case 2:
			this.pattern = Utils.valueToPatternMode2(value);
			break;

		case 3:
			this.pattern = Utils.valueToPatternMode3(value);
			break;
			
		default:
			this.pattern = Utils.valueToPattern(value);
			break;
		}

		this.mode = mode;
	}
	
	// Creates a new formatting specification instance.
	public FormatSpec(
			// The formatting value.
			String value,
			// Strict flag (%%S).
			boolean strict,
			// Ignore case flag (%%I).
			boolean ignoreCase,
			// Spaced flag (%%A).
			boolean spaced,
			// Formatting type (' ', 'B', 'G', 'K' or 'R')
			char type, 
			// Formatting subtype (' ', 'C', 'D' or 'L')
			char subtype) throws OtpException {
		this(value, strict, ignoreCase, spaced, type, subtype, 0);
	}

	// Creates a new formatting specification instance.
	public FormatSpec(
			// The formatting value.
			String value,
			// Formatting type (' ', 'B', 'G', 'K' or 'R')
			char type) throws OtpException {
		this(value, false, false, false, type, ' ');
	}
	
	// Creates a new formatting specification instance.
	public FormatSpec() throws OtpException {
		this("", ' ');
	}

	// Sets the formatting type.
	private void setType(
			// Formatting type (' ', 'B', 'G', 'K' or 'R')
			char type) throws OtpException {
		switch (type) {
		case ' ':
		case 'B':
		case 'G':
		case 'K':
		case 'R':
			this.type = type;
			break;

		default:
			throw new OtpException(-4840);
		}
	}

	// Sets the formatting subtype.
	private void setSubtype(
			// Formatting subtype (' ', 'C', 'D' or 'L')
			char subtype) throws OtpException {
		switch (subtype) {
		case ' ':
		case 'C':
		case 'D':
		case 'L':
			this.subtype = subtype;
			break;

		default:
			throw new OtpException(-4839);
		}
	}

	// Parses a formatting specification from a string containing (or not) formatting characters.
	public static FormatSpec parse(
			// The formatting string.
			String format,
			// Mode of operation (0 to 3).
			int mode) throws OtpException {
		FormatSpec fs = null;
		int pos = 0;

		// A null format is treated as empty
		if (format == null) {
			format = "";
		}

		// The whole string is checked before any marker is read, and every parse failure reports
		// -4841.
		if (!Utils.isValidFormat(format)) {
			throw new OtpException(-4841);
		}

		fs = new FormatSpec();

		// While formating characters are found
		while ((pos = format.indexOf("%%")) != -1) {
			// Check that a token immediately follows the formatting marker
			if ((pos != 0) || (format.length() < 3)) {
				// All markers must come first: in "ab%%S" the marker sits at 2 and throws, and a
				// bare "%%" is too short to hold a token.
				throw new OtpException(-4841);
			}

			// Handle token
			switch (format.charAt(2)) {
			case 'B':
			case 'G':
			case 'K':
			case 'R':
				try {
					fs.setType(format.charAt(2));
				} catch (OtpException e) {
					// The setType error is replaced, so callers see -4841 for every bad token.
					throw new OtpException(-4841);
				}
				break;

			case 'C':
			case 'D':
			case 'L':
				try {
					fs.setSubtype(format.charAt(2));
				} catch (OtpException e) {
					throw new OtpException(-4841);
				}
				break;

			case 'S':
				// Repeated tokens are accepted; for type and subtype the last one wins, e.g.
				// "%%B%%G" keeps 'G'.
				fs.strict = true;
				break;

			case 'I':
				fs.ignoreCase = true;
				break;

			case 'A':
				fs.spaced = true;
				break;

			default:
				throw new OtpException(-4841);
			}

			// Skip used characters
			format = format.substring(3);
		}

		// Store the remaining pattern and compute its value
		fs.pattern = format;
		// The mode is not range-checked here; any value other than 1, 2 or 3 uses the default
		// conversion.
		fs.mode = mode;

		switch (mode) {
		case 1:
			fs.value = Utils.patternToValueMode1(fs.pattern);
			break;

		case 2:
			fs.value = Utils.patternToValueMode2(fs.pattern);
			break;

		case 3:
			fs.value = Utils.patternToValueMode3(fs.pattern);
			break;
					
		default:
			fs.value = Utils.patternToValue(fs.pattern);
			break;
		}

		return fs;
	}

	// Gets the textual representation of the formatting specification.
	@Override
	public String toString() {
		// Flags are always written in the order S, I, A, type, subtype, then the pattern, so
		// "%%B%%Sx" is printed back as "%%S%%Bx".
		StringBuffer pattern = new StringBuffer();
		
		if (this.strict == true) {
			pattern.append("%%S");
		}

		if (this.ignoreCase == true) {
			pattern.append("%%I");
		}

		if (this.spaced == true) {
			pattern.append("%%A");
		}

		switch (this.type) {
		case 'B':
		case 'G':
		case 'K':
		case 'R':
			pattern.append("%%" + this.type);
		}

		switch (this.subtype) {
		case 'C':
		case 'D':
		case 'L':
			pattern.append("%%" + this.subtype);
		}

		pattern.append(this.pattern);

		return pattern.toString();
	}

	// Gets the value of the formatting string.
	public String getValue() {
		return this.value;
	}

	// Gets whether the strict flag (%%S) is set.
	public boolean isStrict() {
		return this.strict;
	}

	// Gets whether the ignore case flag (%%I) is set.
	public boolean isIgnoreCase() {
		return this.ignoreCase;
	}

	// Gets whether the spaced flag (%%A) is set.
	public boolean isSpaced() {
		return this.spaced;
	}

	// Gets the formatting type character.
	public char getType() {
		return this.type;
	}

	// Gets the formatting subtype character.
	public char getSubtype() {
		return this.subtype;
	}
}
