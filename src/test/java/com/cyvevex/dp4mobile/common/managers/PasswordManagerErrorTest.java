/*
 * Checks how PasswordManager turns SDK return codes into a NamedPair of name and message. The
 * codes come in four forms: a bare int with a message-type byte, an int with an index, an
 * SdkStatus, or a code with no configuration at all. An ActivationBase with no texts is passed to
 * most calls, so the expected name doubles as the message. One test puts a text with a placeholder
 * to see the code filled in.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.responses.SdkStatus;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;
import com.cyvevex.dp4mobile.common.pair.NamedPair;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The SDK return codes the callers turn into named messages (PasswordManager.createErrorResult*).
 * A text the configuration does not hold comes back as its key, so name and message match.
 */
public class PasswordManagerErrorTest {

    /**
     * The first element of the pair is the name, and the second is the message shown.
     */
    private static void assertNamed(String name, NamedPair pair) {
        assertEquals(name, pair.getFirst());
        assertEquals(name, pair.getSecond());
    }

    @Test
    public void passwordAndActivationCodesGetTheirNames() throws Exception {
        ActivationBase cfg = new ActivationBase();

        // Message type 0 is passed for these password and lock codes.
        assertNamed("PasswordWrong", PasswordManager.createErrorResultForStatus(cfg, -4029, (byte) 0));
        assertNamed("ApplicationLocked", PasswordManager.createErrorResultForIndex(cfg, -4030, 0));
        assertNamed("ActivationCodeInvalid", PasswordManager.createErrorResultWithIndex(cfg, new SdkStatus(-4023), 0));
        // -4524 switches to the password-validation texts of -4023.
        assertNamed("ActivationPasswordInvalid", PasswordManager.createErrorResultWithIndex(cfg, new SdkStatus(-4524), 0));
    }

    @Test
    public void messageCodesDependOnTheMessageType() throws Exception {
        ActivationBase cfg = new ActivationBase();

        // The same code, -4071, gives a different name for message type 1 than for type 3 on the
        // next line.
        assertNamed("MultiDeviceInstanceActivationMessageSignatureNotValid", PasswordManager.createErrorResultForStatus(cfg, -4071, (byte) 1));
        assertNamed("TransactionMessageSignatureNotValid", PasswordManager.createErrorResultForStatus(cfg, -4071, (byte) 3));
        assertNamed("DeactivateMessageNotValid", PasswordManager.createErrorResultForStatus(cfg, -4069, (byte) 2));
    }

    @Test
    public void otherCodesBecomeAnInternalErrorWithTheCode() throws Exception {
        ActivationBase cfg = new ActivationBase();
        // The InternalError text holds a %_ErrorCode_% placeholder, which the message fills with
        // the code. For example, -4999 gives "Internal error -4999", while the name stays
        // InternalError.
        cfg.putText("text", "InternalError", new LocalizedText("Internal error %_ErrorCode_%"));

        NamedPair pair = PasswordManager.createErrorResultForStatus(cfg, -4999, (byte) 0);
        assertEquals("InternalError", pair.getFirst());
        assertEquals("Internal error -4999", pair.getSecond());
        // Without an active configuration the built-in text is used and there is no name.
        NamedPair noConfig = PasswordManager.createErrorResultForCode(-4030);
        assertNull(noConfig.getFirst());
        // The built-in text puts the code after a colon and ends with a full stop.
        assertEquals("An internal error occurred with code : -4030.", noConfig.getSecond());
    }
}
