package com.cyvevex.stubs.server;

import com.cyvevex.b.format.FormatPair;
import com.cyvevex.b.format.FormatSpec;
import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.messages.RawMessage;
import com.cyvevex.messages.parsing.CredentialImageParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's writer of secure messages to a token (not part of the app): the admin
 * request /admin/message makes the text the app scans for a secure transaction, with the project's
 * own writers (Payloads for the body, RawMessage and DigipassSdk.signMessage for the message, its
 * MAC under the token secret). Parameters: serialNumber (and sequenceNumber for an instance of a
 * multi-device licence), type "transaction" (kind 3: title, rows row1..row4 as key=value, the
 * signing application, default 4; flagged to be shown and signed) or "deactivation" (kind 2: the instance's slot, default its
 * sequence number). The licence message of a multi-device activation comes from /admin/licence.
 */
final class SecureMessages {

    private SecureMessages() {
    }

    /** The admin request; false for another path. */
    static boolean answer(Registry registry, String path, Map<String, String> in, StandInServer.Element root) {
        if (!path.equals("/admin/message")) {
            return false;
        }
        String serial = in.get("serialNumber");
        String sequence = in.getOrDefault("sequenceNumber", "0");
        Registry.Token token = serial == null ? null : registry.tokens.getOrDefault(serial + "#" + sequence, registry.tokens.get(serial));
        try {
            String payload;
            int kind;
            if (token == null || token.secret == null) {
                throw new IllegalArgumentException("Unknown serial number");
            } else if ("deactivation".equals(in.get("type"))) {
                kind = 2;
                payload = Payloads.deactivation(Integer.parseInt(in.getOrDefault("slot", sequence)));
            } else if ("transaction".equals(in.get("type"))) {
                kind = 3;
                List<FormatPair> rows = new ArrayList<>();
                for (int i = 1; i <= 4 && in.containsKey("row" + i); i++) {
                    String[] row = in.get("row" + i).split("=", 2);
                    rows.add(new FormatPair(text(row[0]), row.length > 1 ? text(row[1]) : null));
                }
                payload = Payloads.transaction(Integer.parseInt(in.getOrDefault("application", "4")), CredentialImageParser.SIGNED | CredentialImageParser.SHOW_DATA, 0, 0,
                        text(in.getOrDefault("title", "")), text(""), text(""), rows.toArray(new FormatPair[0]));
            } else {
                throw new IllegalArgumentException("Unknown message type");
            }
            RawMessage message = new RawMessage();
            message.kind = kind;
            message.sequence = Integer.parseInt(sequence);
            message.identifier = token.serial;
            message.nonce = StringUtils.bytesToHex(Tokens.random(8));
            message.payload = payload;
            root.attributes.put("retCode", "0");
            root.attributes.put("message", DigipassSdk.signMessage(message, token.secret));
        } catch (Exception e) {
            root.attributes.put("retCode", Requests.BAD_REQUEST);
            root.attributes.put("message", "Bad request: " + e.getMessage());
        }
        return true;
    }

    private static FormatSpec text(String value) throws Exception {
        return new FormatSpec(value, false, false, false, ' ', ' ', 0);
    }
}
