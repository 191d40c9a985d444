package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class TextUtils2 {

    /**
     * Encodes the specified string for use in a URL. Letters, digits and the characters - _ . * are kept, a space becomes +, and any other character becomes
     * its UTF-8 bytes, each as % followed by two hex digits, which urlDecode reads back.
     *
     * @param s the string to encode
     * @return the encoded string, or null if s is null
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer retVal = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            final char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == ' ') || (ch == '-') || (ch == '_') || (ch == '.')
                || (ch == '*'))
            {
                // leave as is
                retVal.append((ch == ' ') ? '+' : ch);
            }
            else
            {
                // encode the character's UTF-8 bytes (a surrogate pair's as one character), in
                // lowercase hex, e.g. U+20AC becomes %e2%82%ac.
                final int end = i + Character.charCount(s.codePointAt(i));
                final byte[] utf8 = s.substring(i, end).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                for (int b = 0; b < utf8.length; b++) {
                    final String hex = Integer.toHexString(utf8[b] & 0xFF);
                    retVal.append("%" + ((hex.length() == 1) ? "0" + hex : hex));
                }
                i = end - 1;
            }
        }
        return retVal.toString();
    }

    /**
     * Decodes the specified URL-encoded string. A + becomes a space, and sequences of %XX are read as bytes and interpreted as UTF-8.
     *
     * @param s the string to decode
     * @return the decoded string, null if the string is malformed, or s itself if it contains neither + nor %
     */
    public static String urlDecode(String s) {
        StringBuffer retVal = new StringBuffer();
        boolean hasEncoding = false;
        // A null s throws NullPointerException here, unlike urlEncode, which returns null.
        int len = s.length();
        int idx = 0;
        while (idx < len)
        {
            char ch = s.charAt(idx);
            switch (ch)
            {
            case '+':
                retVal.append(' ');
                idx++;
                hasEncoding = true;
                break;

            case '%':
                try
                {
                    // (len - idx) / 3 is the most %XX triples the rest of the string can hold,
                    // e.g. 7 characters from the first % leave room for 2 bytes.
                    byte[] bytes = new byte[(len - idx) / 3];
                    int pos = 0;
                    // Consecutive %XX triples are gathered into one byte run, so a multi-byte
                    // UTF-8 sequence such as %C3%A9 decodes as one character.
                    while (((idx + 2) < len) && ch == '%')
                    {
                        bytes[pos++] = (byte) Integer.parseInt(s.substring(idx + 1, idx + 3), 16);
                        idx += 3;
                        if (idx < len)
                        {
                            ch = s.charAt(idx);
                        }
                    }
                    // A % with fewer than two characters after it is malformed, e.g. a trailing
                    // "%4". Non-hex digits fail in parseInt and also yield null.
                    if ((idx < len) && (ch == '%'))
                    {
                        // invalid string
                        return null;
                    }
                    // Interpret as UTF-8 string
                    retVal.append(new String(bytes, 0, pos, "UTF-8"));
                }
                catch (Exception e)
                {
                    // invalid string, couldn't parse into numbers
                    return null;
                }
                hasEncoding = true;
                break;

            default:
                retVal.append(ch);
                idx++;
                break;
            }
        }
        // return parameter string if nothing was decoded
        return (hasEncoding) ? retVal.toString() : s;
    }

    /**
     * True when strVersionToTest is equal to or newer than strRequiredVersion, comparing
     * dot-separated numbers.
     */
    public static boolean isVersionAtLeast(final String strVersionToTest, final String strRequiredVersion) throws CodedException {
        final int ret = compareVersions(strVersionToTest, strRequiredVersion);
        // A null required version or a non-numeric part never reaches this check; those throw
        // NullPointerException or NumberFormatException from compareVersions.
        if (ret == 2) {
            throw new CodedException("InternalError", "Invalid version number");
        }
        return (ret == 0 || ret > 0);
    }

    /**
     * Returns -1 or 1 from the first part that differs numerically, 0 when no part differs (so
     * "1.0" equals "1.00.0"), and 2 for a null first version. Missing parts count as 0, and "1.10"
     * is newer than "1.9".
     */
    private static int compareVersions(final String strVersion1, final String strVersion2) {
        int ret = 2;
        // Only if the strings are different is it necessary to proceed to the analysis
        if (strVersion1 != null) {
            if (strVersion1.equals(strVersion2)) {
                ret = 0;
            } else {
                final String[] strVersion1Digits = splitString(strVersion1, ".");
                final String[] strVersion2Digits = splitString(strVersion2, ".");
                final int maxLength = Math.max(strVersion1Digits.length, strVersion2Digits.length);
                ret = 0;
                for (int i = 0; i < maxLength; i++) {
                    final int digitVersion1 = i < strVersion1Digits.length ? Integer.parseInt(strVersion1Digits[i]) : 0;
                    final int digitVersion2 = i < strVersion2Digits.length ? Integer.parseInt(strVersion2Digits[i]) : 0;
                    if (digitVersion1 < digitVersion2) {
                        ret = -1;
                        break;
                    } else if (digitVersion1 > digitVersion2) {
                        ret = 1;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Splits the given string into an array where each element represents a substring containing any characters up to (but not including) the specified
     * delimiter. Returns an array with 1 string containing the whole input string if the delimiter is not found, or null if the input string is null.
     *
     * @param input The string to split.
     * @param delimiter The delimiter.
     * @return An array representing the split string.
     */
    public static String[] splitString(final String input, final String delimiter) {
        if (input == null) {
            return null;
        }
        int index = input.indexOf(delimiter);
        if (index == -1) {
            return new String[] { input };
        }

        final List nodes = new ArrayList();
        String inputCopy = input;
        do {
            // Adjacent delimiters give empty elements, e.g. "1..2" yields "1", then "" before the
            // remainder.
            nodes.add(inputCopy.substring(0, index));
            int inputLength = inputCopy.length();
            // Only one character past the match is skipped, so the delimiter is expected to be a
            // single character.
            inputCopy = inputLength > (index + 1) ? inputCopy.substring(index + 1) : "";
            index = inputCopy.indexOf(delimiter);
        } while (index != -1);

        // Maybe add the rest of the string
        if (!StringUtils.isEmpty(inputCopy)) {
            nodes.add(inputCopy);
        }

        // Convert to array and return
        final String[] strArray = new String[nodes.size()];
        nodes.toArray(strArray);
        return strArray;
    }

    /**
     * Replaces all occurrences of text1 in input with text2 and returns the result.
     *
     * @param input The string to be replaced.
     * @param text1 The token to be replaced.
     * @param text2 The token to replace.
     * @return The new string.
     */
    public static String replaceAll(String input, String text1, String text2) {
        int index = 0;
        String inputCopy = input;
        StringBuffer output = new StringBuffer();

        // Find the next occurrence of text1
        do {
            // Each search runs on the text after the last match, so inserted text2 is never
            // rescanned; replacing "a" with "aa" in "a" gives "aa".
            index = inputCopy.indexOf(text1);

            if (index == -1) {
                // No more occurrences of text1
                output.append(inputCopy);
            } else {
                output.append(inputCopy.substring(0, index));
                try {
                    // Append the replacement of text1 with text2
                    output.append(text2);
                    // Move on to the next occurrence of text1
                    inputCopy = inputCopy.substring(index + text1.length());
                } catch (StringIndexOutOfBoundsException e) {
                    break;
                }
            }
        } while (index != -1);

        return output.toString();
    }

    /**
     * timestamp is in seconds since the epoch and is formatted as year-MM-dd HH:mm:ss in GMT, e.g.
     * 86400 gives "1970-01-02 00:00:00".
     */
    public static String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp * 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Setting the zone after setTime keeps the same instant; the fields read below are
        // computed for GMT, not the device zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append(calendar.get(Calendar.YEAR));
        stringBuffer.append("-");
        // Calendar.MONTH is zero-based, so January is 0 and needs the added 1.
        appendTwoDigits(stringBuffer, (calendar.get(Calendar.MONTH) + 1));
        stringBuffer.append("-");
        appendTwoDigits(stringBuffer, (calendar.get(Calendar.DAY_OF_MONTH)));
        stringBuffer.append(" ");
        appendTwoDigits(stringBuffer, calendar.get(Calendar.HOUR_OF_DAY));
        stringBuffer.append(":");
        appendTwoDigits(stringBuffer, calendar.get(Calendar.MINUTE));
        stringBuffer.append(":");
        appendTwoDigits(stringBuffer, calendar.get(Calendar.SECOND));

        return stringBuffer.toString();
    }

    /**
     * Pads single-digit values, e.g. 7 becomes "07"; wider values are written unchanged.
     */
    private static void appendTwoDigits(StringBuffer stringBuffer, int digit) {
        String tempString = Integer.toString(digit);
        if (tempString.length() == 1) {
            stringBuffer.append("0");
        }
        stringBuffer.append(tempString);
    }

    /**
     * Places each character of parameter after the matching X-separated chunk of marker, then
     * appends the characters that had no chunk. A null marker or parameter throws.
     */
    public static String interleave(String parameter, String marker) {

        String[] chunks = splitString(marker, "X");
        int count = Math.min(chunks.length, parameter.length());
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            stringBuffer.append(chunks[i]);
            stringBuffer.append(parameter.charAt(i));
        }
        // Chunks beyond the length of parameter are dropped, so the result never ends with an
        // unused chunk.
        if (parameter.length() > chunks.length) {
            stringBuffer.append(parameter.substring(count));
        }
        return stringBuffer.toString();
    }

    /**
     * Replaces all occurrences of text1 in value1 (and possibly value2) with the value of text2.
     *
     * @param messageTemplate The message template containing the values to work on.
     * @param text1 The token to replace.
     * @param text2 The token to use.
     */
    public static void replaceInValues(MessageTemplate messageTemplate, String text1, String text2) {
        // Make sure text2 is not null
        if (text2 == null) {
            text2 = "";
        }

        // URL-encode text2 so that it can be included safely in a URL
        String replaceText = urlEncode(text2);

        // The first value must not be null, since replaceAll reads it directly; both values
        // receive the same encoded text.
        messageTemplate.setUrl(replaceAll(messageTemplate.getUrl(), text1, replaceText));
        if (!StringUtils.isEmpty(messageTemplate.getBody())) {
            messageTemplate.setBody(replaceAll(messageTemplate.getBody(), text1, replaceText));
        }
    }

    /**
     * Checks if the text appears in value1 or value2.
     *
     * @param messageTemplate The message template containing the values to work on.
     * @param text The text to search.
     * @return true if the text is found in value1 or value2, false otherwise
     */
    public static boolean containsText(MessageTemplate messageTemplate, String text) {
        // A null text throws NullPointerException from indexOf; the first value must be non-null
        // as well.
        return messageTemplate.getUrl().indexOf(text) != -1
                || (!StringUtils.isEmpty(messageTemplate.getBody()) && messageTemplate.getBody().indexOf(text) != -1);
    }

}
