package com.cyvevex.stubs.server;

import com.cyvevex.b.format.FormatPair;
import com.cyvevex.b.format.FormatSpec;

/**
 * Stand-in for the server's writer of the texts the app reads with
 * com.cyvevex.messages.parsing.CredentialImageParser (not part of the app): the transaction (body
 * of a secure message of kind 3) and the deactivation (body of a secure message of kind 2). The formats are stated at the top of that parser.
 */
public final class Payloads {

    private Payloads() {
    }

    /** The transaction; every text must be made in the given mode, flags is a sum of the parser's flag constants. */
    public static String transaction(int applicationIndex, int flags, int mode, int layout, FormatSpec title,
                                     FormatSpec freeText, FormatSpec extraText, FormatPair... rows) {
        StringBuilder text = new StringBuilder();
        text.append(applicationIndex).append(';').append(flags).append(';').append(mode).append(';').append(layout)
                .append(';').append(title).append(';').append(freeText).append(';').append(extraText);
        for (FormatPair row : rows) {
            text.append(';').append(row);
        }
        return text.toString();
    }

    /** The deactivation of the instance in the given slot. */
    public static String deactivation(int slot) {
        return Integer.toString(slot);
    }
}
