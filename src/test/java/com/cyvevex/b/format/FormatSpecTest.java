/*
 * Checks that FormatSpec prints as flag tokens followed by its value's pattern in the chosen mode,
 * that parsing the printed text with the same mode restores value, flags, type and subtype, and
 * that each bad input fails with its OtpException code.
 */
package com.cyvevex.b.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.b.errors.OtpException;
import java.lang.reflect.Field;
import org.junit.Test;

public class FormatSpecTest {

    /** Asserts the code of the OtpException thrown; OtpException has no code getter (the app reads none). */
    public static void assertCode(int expected, ThrowingRunnable run) throws Exception {
        try {
            run.run();
            fail("expected " + expected);
        } catch (OtpException e) {
            // The code is private, so it is read by reflection; if run throws nothing, fail's
            // AssertionError is not an OtpException and escapes the catch.
            Field code = OtpException.class.getDeclaredField("code");
            code.setAccessible(true);
            assertEquals(expected, code.get(e));
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void eachModePrintsItsPatternAndParsesBackTheValue() throws Exception {
        String value = "Pay 5%=x;\u00e9";
        // Traced through the mode rules: mode 0 escapes '%', '=' and ';' as %25, %3D and %3B and
        // keeps "é"; mode 1 gives the UTF-8 hex, é being C3A9; mode 3 also escapes the space as
        // %20 and each byte of é.
        String[] printed = {
                "%%S%%A%%B%%CPay 5%25%3Dx%3B\u00e9",
                "%%S%%A%%B%%C5061792035253D783BC3A9",
                "%%S%%A%%B%%CUGF5IDUlPXg7w6k",
                "%%S%%A%%B%%CPay%205%25%3Dx%3B%C3%A9"};
        for (int mode = 0; mode < 4; mode++) {
            FormatSpec spec = new FormatSpec(value, true, false, true, 'B', 'C', mode);
            assertEquals(printed[mode], spec.toString());
            FormatSpec parsed = FormatSpec.parse(printed[mode], mode);
            assertEquals(value, parsed.getValue());
            assertEquals(printed[mode], parsed.toString());
            assertTrue(parsed.isStrict() && parsed.isSpaced() && !parsed.isIgnoreCase());
            assertEquals('B', parsed.getType());
            assertEquals('C', parsed.getSubtype());
        }
    }

    @Test
    public void badSpecificationsGiveTheirCodes() throws Exception {
        assertCode(-4820, () -> new FormatSpec("x", false, false, false, ' ', ' ', 4));
        assertCode(-4840, () -> new FormatSpec("x", 'X'));
        assertCode(-4839, () -> new FormatSpec("x", false, false, false, ' ', 'X'));
        // Flag tokens must come before the pattern.
        assertCode(-4841, () -> FormatSpec.parse("ab%%S", 0));
        assertCode(-4841, () -> FormatSpec.parse("%%X", 0));
        assertCode(-4841, () -> FormatSpec.parse("a%4", 0));
        assertCode(-4841, () -> FormatSpec.parse("a\nb", 0));
        assertCode(-4841, () -> FormatSpec.parse("616", 1));
        assertCode(-4841, () -> FormatSpec.parse("a*b", 2));
    }
}
