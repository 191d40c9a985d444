/*
 * Exercises the envelope crypto helpers: the PBKDF2 key derivation against the JDK's own, a round
 * trip through the session and data ciphers, and the EnvelopeException codes for bad input and for
 * check digits that do not hold.
 */
package com.cyvevex.crypto.envelope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyvevex.crypto.envelope.cipher.CipherUtil;
import com.cyvevex.crypto.envelope.exception.EnvelopeException;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.utils.crypto.Pbkdf2;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.junit.Test;

public class CryptoEnvelopeTest {

    private static int code(ThrowingCall call) {
        try {
            call.run();
        } catch (EnvelopeException e) {
            // Returns the code of the EnvelopeException; a call that throws nothing reaches fail,
            // and the return after it only satisfies the compiler.
            return e.getErrorCode();
        }
        fail("no EnvelopeException");
        return 0;
    }

    private interface ThrowingCall {
        void run() throws EnvelopeException;
    }

    @Test
    public void pbkdf2EqualsTheJdk() throws Exception {
        byte[] salt = StringUtils.hexToBytes("A1B2C3D4E5F60718");
        byte[] ours = Pbkdf2.deriveKey("pass phrase".getBytes(StandardCharsets.UTF_8), salt, 7, 40);
        SecretKeyFactory jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // PBEKeySpec takes the key length in bits, so 40 * 8 asks the JDK for the same 40 bytes;
        // the ASCII passphrase makes the char and UTF-8 byte inputs agree.
        byte[] theirs = jdk.generateSecret(new PBEKeySpec("pass phrase".toCharArray(), salt, 7, 40 * 8)).getEncoded();
        assertArrayEquals(theirs, ours);
    }

    @Test
    public void sessionCipherAndDataCipherOpenWithTheSameClasses() throws Exception {
        byte[] key = CipherUtil.deriveKey("1234-5678", true);
        assertEquals(16, key.length);
        // The flag picks one of two derivations, so the two keys differ.
        assertFalse(Arrays.equals(key, CipherUtil.deriveKey("1234-5678", false)));
        byte[] iv = CipherUtil.randomBytes(16);
        byte[] point = new byte[68];
        Arrays.fill(point, (byte) 0x5A);
        byte[] sealed = CipherUtil.cryptNoPadding(true, key, point, iv);
        // Deriving again to open shows the derivation is repeatable: the same code and flag give
        // the same key.
        assertArrayEquals(point, CipherUtil.cryptNoPadding(false, CipherUtil.deriveKey("1234-5678", true), sealed, iv));

        byte[] data = "activation data".getBytes(StandardCharsets.UTF_8);
        String sealedData = StringUtils.toHex(CipherUtil.cryptPadded(true, key, data, iv));
        assertArrayEquals(data, CryptoEnvelope.decryptData(sealedData, StringUtils.toHex(key), StringUtils.toHex(iv)));
        // One byte of ciphertext cannot be opened; that failure surfaces as the general code
        // -4501.
        assertEquals(-4501, code(() -> CryptoEnvelope.decryptData("00", StringUtils.toHex(key), StringUtils.toHex(iv))));
    }

    @Test
    public void badInputGivesItsCode() {
        String hex32 = "00112233445566778899AABBCCDDEEFF";
        char[] longInput = new char[513];
        Arrays.fill(longInput, '1');
        // A 513-character input gets its own code, -4502, apart from the general -4501 that the
        // short input gets below.
        assertEquals(-4502, code(() -> CryptoEnvelope.createSession(new String(longInput))));
        // The IV is checked in turn: missing gives -4521, two bytes gives -4522, and a non-hex
        // digit ('G' in place of 'F') gives -4523.
        assertEquals(-4521, code(() -> CryptoEnvelope.decryptData("00", hex32, null)));
        assertEquals(-4522, code(() -> CryptoEnvelope.decryptData("00", hex32, "0011")));
        assertEquals(-4523, code(() -> CryptoEnvelope.decryptData("00", hex32, hex32.replace('F', 'G'))));
        // The curve is named by a hidden string that is not decoded: the paths through it end in -4501.
        assertEquals(-4501, code(() -> CryptoEnvelope.createSession("1234")));
        String hex64 = hex32 + hex32;
        assertEquals(-4501, code(() -> CryptoEnvelope.encryptPayload(hex32, hex64, hex64 + hex64, hex32, "0A0B0C0D", hex32)));
    }

    /** The check digit rules CheckDigitValidator applies to activation passwords and authorization codes. */
    @Test
    public void checkDigitRules() throws Exception {
        CryptoEnvelope.validateCheckDigit("1230");
        CryptoEnvelope.validateCheckDigit("79927398713");
        CryptoEnvelope.validateAlternateCheck("AAA9");
        assertEquals(-4528, code(() -> CryptoEnvelope.validateCheckDigit("1231")));
        assertEquals(-4528, code(() -> CryptoEnvelope.validateAlternateCheck("AAA8")));
        // Null gives -4525 and a 513-character string -4527; for the alternate check a
        // three-character string gives -4526.
        assertEquals(-4525, code(() -> CryptoEnvelope.validateCheckDigit(null)));
        assertEquals(-4526, code(() -> CryptoEnvelope.validateAlternateCheck("120")));
        assertEquals(-4527, code(() -> CryptoEnvelope.validateCheckDigit(new String(new char[513]).replace('\0', '1'))));
    }
}
