/*
 * Writes a message with RawMessage.format and checks that DigipassDevice.parseMessage reads each
 * field back into an ActivationMessage, first with the encrypted flag and a hex payload, then
 * without it and a free-text payload. Empty, non-hex and truncated texts each give their own
 * return code.
 */
package com.cyvevex.digipass.sdk.utils.utilities.messages;

import static org.junit.Assert.assertEquals;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import org.junit.Test;

public class RawMessageTest {

    @Test
    public void writtenMessageParsesAndBadTextsGiveTheirCodes() {
        RawMessage written = new RawMessage();
        written.kind = 3;
        written.flags = RawMessage.ENCRYPTED;
        written.sequence = 513;
        written.identifier = "ABC1234567";
        written.nonce = "0102030405060708";
        written.payload = "A1B2C3";
        written.mac = "1122334455667788";
        String text = written.format();

        MessageResponse response = DigipassDevice.parseMessage(text);
        assertEquals(0, response.getReturnCode());
        ActivationMessage message = response.getMessage();
        // raw keeps the whole input text unchanged.
        assertEquals(text, message.raw);
        assertEquals(3, message.kind);
        assertEquals(513, message.sequence);
        assertEquals("ABC1234567", message.identifier);
        assertEquals("A1B2C3", message.payload);
        assertEquals("1122334455667788", message.mac);

        written.flags = 0;
        // With the flag cleared, the payload may hold spaces and non-hex characters and is
        // returned as written.
        written.payload = "Pay 10 EUR";
        assertEquals("Pay 10 EUR", DigipassDevice.parseMessage(written.format()).getMessage().payload);

        assertEquals(-4067, DigipassDevice.parseMessage("").getReturnCode());
        assertEquals(-4068, DigipassDevice.parseMessage("01G3").getReturnCode());
        // Cutting the last two characters of a valid text gives -4069, while empty text gives
        // -4067 and a text with a non-hex character gives -4068.
        assertEquals(-4069, DigipassDevice.parseMessage(text.substring(0, text.length() - 2)).getReturnCode());
    }
}
