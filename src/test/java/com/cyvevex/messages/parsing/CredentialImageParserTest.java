/*
 * Writes payloads with the stub server's Payloads helpers or Utils.valueToPattern, then reads them
 * back through CredentialImageParser and checks the error code each malformed input raises through
 * assertCode. parseTransaction yields TransactionData with flags, a title and rows; parse yields a
 * four-field CredentialImage; parseSlot reads the slot of a deactivation payload.
 */
package com.cyvevex.messages.parsing;

import static com.cyvevex.b.format.FormatSpecTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.b.format.FormatPair;
import com.cyvevex.b.format.FormatSpec;
import com.cyvevex.credentials.image.CredentialImage;
import com.cyvevex.otp.core.util.Utils;
import com.cyvevex.stubs.server.Payloads;
import org.junit.Test;

public class CredentialImageParserTest {

    @Test
    public void writtenTransactionParses() throws Exception {
        // Three flag bits are set; the challenge, counter and warning flags stay clear, as the
        // assertions below check.
        int flags = CredentialImageParser.SIGNED | CredentialImageParser.REVIEW | CredentialImageParser.SHOW_DATA;
        // The second row is written with a null value and comes back as an empty FormatSpec; its
        // label "To=;" holds both separator characters yet parses back intact.
        String text = Payloads.transaction(2, flags, 3, 0, new FormatSpec("Transfer", false, false, false, 'R', ' ', 3),
                new FormatSpec("", false, false, false, ' ', ' ', 3), new FormatSpec("", false, false, false, ' ', ' ', 3),
                new FormatPair(new FormatSpec("Amount", false, false, false, ' ', ' ', 3), new FormatSpec("10 EUR", true, false, false, ' ', ' ', 3)),
                new FormatPair(new FormatSpec("To=;", false, false, false, ' ', ' ', 3), null));

        TransactionData data = CredentialImageParser.parseTransaction(text);
        assertEquals(2, data.getApplicationIndex());
        assertEquals(0, data.getLayout());
        assertTrue(data.isSigned() && data.isReviewRequired() && data.isDataShown());
        assertFalse(data.isChallenge() || data.isCounter() || data.isWarningShown());
        assertEquals("Transfer", data.getTitle().getValue());
        assertEquals('R', data.getTitle().getType());
        assertEquals(2, data.getRows().length);
        assertEquals("10 EUR", ((FormatSpec) data.getRows()[0].getSecond()).getValue());
        assertTrue(((FormatSpec) data.getRows()[0].getSecond()).isStrict());
        assertEquals("To=;", ((FormatSpec) data.getRows()[1].getFirst()).getValue());
        assertEquals("", ((FormatSpec) data.getRows()[1].getSecond()).getValue());
    }

    @Test
    public void badTransactionsGiveTheirCodes() throws Exception {
        assertCode(-4801, () -> CredentialImageParser.parseTransaction(null));
        // Six fields give -4802 while seven pass the field count; a non-numeric second field gives
        // -4803, a third field of 4 gives -4820, and a trailing row with two '=' gives -4841.
        assertCode(-4802, () -> CredentialImageParser.parseTransaction("1;0;0;0;a;b"));
        assertCode(-4803, () -> CredentialImageParser.parseTransaction("1;x;0;0;a;b;c"));
        assertCode(-4820, () -> CredentialImageParser.parseTransaction("1;0;4;0;a;b;c"));
        assertCode(-4841, () -> CredentialImageParser.parseTransaction("1;0;0;0;a;b;c;k=v=w"));
    }

    @Test
    public void writtenCredentialImageAndDeactivationParse() throws Exception {
        // Four fields, each in mode 0 of Utils.
        CredentialImage image = CredentialImageParser.parse(Utils.valueToPattern("REG-1") + ";" + Utils.valueToPattern("AC;42")
                + ";" + Utils.valueToPattern("") + ";" + Utils.valueToPattern("user=1"));
        // Each field was encoded with Utils.valueToPattern, so the ';' inside AC;42 and the empty
        // password survive the split on ';'.
        assertEquals("REG-1", image.getRegistrationId());
        assertEquals("AC;42", image.getAuthorizationCode());
        assertEquals("", image.getActivationPassword());
        assertEquals("user=1", image.getUserId());
        assertEquals(7, CredentialImageParser.parseSlot(Payloads.deactivation(7)).getSlot());

        // An empty string fails like a null transaction (-4801), three fields give -4802, a '%' in
        // a field gives -4841, and a negative slot gives -4803.
        assertCode(-4801, () -> CredentialImageParser.parse(""));
        assertCode(-4802, () -> CredentialImageParser.parse("REG;AC;PW"));
        assertCode(-4841, () -> CredentialImageParser.parse("REG;AC;PW;50%"));
        assertCode(-4803, () -> CredentialImageParser.parseSlot("-1"));
    }
}
