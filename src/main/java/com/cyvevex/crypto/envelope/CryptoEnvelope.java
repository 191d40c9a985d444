/*
 * Provides static hex-string methods for an elliptic-curve key exchange envelope, plus check-digit
 * validation. createSession generates a key pair and derives a key from the caller's input. It
 * then encrypts the public point followed by a random 4-byte nonce under that derived key.
 * encryptPayload decrypts a peer point with a session key, agrees a shared secret with the given
 * private key, checks the decrypted nonce and re-encrypts the leading value under a fresh IV;
 * unsealPayload builds on it to decrypt activation data and an optional ERC. Every public method
 * maps failures to EnvelopeException codes, wrapping other exceptions as -4501.
 */
package com.cyvevex.crypto.envelope;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import com.cyvevex.crypto.envelope.cipher.CipherUtil;
import com.cyvevex.crypto.envelope.cipher.PrivateKeyEncoder;
import com.cyvevex.crypto.envelope.exception.EnvelopeException;
import com.cyvevex.crypto.envelope.model.DecryptedPayload;
import com.cyvevex.crypto.envelope.model.EncryptedPayload;
import com.cyvevex.crypto.envelope.model.SessionData;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class CryptoEnvelope {

    /**
     * Each argument is checked in order for presence, then exact length, then hex, and the first
     * failure sets the code. The lengths in hex characters are: session key 32 (16 bytes), private key
     * 64, encrypted server key 128, encrypted nonce 32, nonce 8 (4 bytes) and IV 32.
     */
    public static EncryptedPayload encryptPayload(String sessionKeyHex, String privateKeyHex, String encryptedServerKeyHex, String encryptedNonceHex, String nonceHex, String initialVectorHex) throws EnvelopeException {
        // All validation runs before any decryption, so a malformed argument never reaches
        // CipherUtil, and the code alone tells which argument and which check failed.
        try {
            if (StringUtils.isNullOrEmpty(sessionKeyHex)) throw new EnvelopeException(-4503);

            if (sessionKeyHex.length() != 32) throw new EnvelopeException(-4504);

            if (!StringUtils.isHex(sessionKeyHex)) throw new EnvelopeException(-4505);

            if (StringUtils.isNullOrEmpty(privateKeyHex)) throw new EnvelopeException(-4506);

            if (privateKeyHex.length() != 64) throw new EnvelopeException(-4507);

            if (!StringUtils.isHex(privateKeyHex)) throw new EnvelopeException(-4508);

            if (StringUtils.isNullOrEmpty(encryptedServerKeyHex)) throw new EnvelopeException(-4509);

            if (encryptedServerKeyHex.length() != 128) throw new EnvelopeException(-4510);

            if (!StringUtils.isHex(encryptedServerKeyHex)) throw new EnvelopeException(-4511);

            if (StringUtils.isNullOrEmpty(encryptedNonceHex)) throw new EnvelopeException(-4512);

            if (encryptedNonceHex.length() != 32) throw new EnvelopeException(-4513);

            if (!StringUtils.isHex(encryptedNonceHex)) throw new EnvelopeException(-4514);

            if (StringUtils.isNullOrEmpty(nonceHex)) throw new EnvelopeException(-4515);

            if (nonceHex.length() != 8) throw new EnvelopeException(-4516);

            if (!StringUtils.isHex(nonceHex)) throw new EnvelopeException(-4517);

            if (StringUtils.isNullOrEmpty(initialVectorHex)) throw new EnvelopeException(-4521);

            if (initialVectorHex.length() != 32) throw new EnvelopeException(-4522);

            if (!StringUtils.isHex(initialVectorHex)) throw new EnvelopeException(-4523);

            // The session key decrypts the server key with initialVectorHex as the IV. The first 128 hex
            // characters of the result are split into the two point coordinates below.
            String pointHex = StringUtils.toHex(CipherUtil.cryptNoPadding(false, StringUtils.fromHex(sessionKeyHex), StringUtils.fromHex(encryptedServerKeyHex), StringUtils.fromHex(initialVectorHex)));
            // The private key and the peer point both use the curve named by this decoded string;
            // the domain parameters copy its curve, generator G, order N and cofactor H.
            X9ECParameters curveParams = ECNamedCurveTable.getByName(StringUtils.decode("1DA42178614F791A8412"));
            ECDomainParameters domainParams = new ECDomainParameters(curveParams.getCurve(), curveParams.getG(), curveParams.getN(), curveParams.getH());
            ECPrivateKeyParameters privateKey = new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), domainParams);

            // Builds a second, equal set of domain parameters from the same name for the peer
            // public key.
            X9ECParameters peerCurveParams = ECNamedCurveTable.getByName(StringUtils.decode("1DA42178614F791A8412"));
            ECDomainParameters peerDomainParams = new ECDomainParameters(peerCurveParams.getCurve(), peerCurveParams.getG(), peerCurveParams.getN(), peerCurveParams.getH());
            // The peer point is built from the first and second 64 hex characters as its coordinates
            byte[] sharedSecret = CipherUtil.agree(privateKey, new ECPublicKeyParameters(peerCurveParams.getCurve().createPoint(new BigInteger(pointHex.substring(0, 64), 16), new BigInteger(pointHex.substring(64, 128), 16)), peerDomainParams));
            // The raw agreed secret is the key both for verifying the nonce and for the outgoing
            // encryption, and its hex form is returned in the payload.
            String sharedSecretHex = StringUtils.toHex(sharedSecret);
            // Decrypts encryptedNonceHex with the shared secret and the caller's IV; for an
            // 8-character nonce the returned leading part is the first 8 hex characters, which is
            // what gets re-encrypted.
            String verifiedValue = decryptAndVerify(nonceHex, encryptedNonceHex, sharedSecret, initialVectorHex);
            // The outgoing encryption uses a new random 16-byte IV rather than initialVectorHex,
            // and that IV is returned alongside the ciphertext.
            byte[] iv = CipherUtil.randomBytes(16);
            String ivHex = StringUtils.toHex(iv);
            String encryptedHex = StringUtils.toHex(CipherUtil.cryptPadded(true, sharedSecret, StringUtils.fromHex(verifiedValue), iv));

            return new EncryptedPayload(sharedSecretHex, encryptedHex, ivHex);

        } catch (EnvelopeException ex) {
            // Codes raised above pass through unchanged; other exceptions, such as substring
            // failing on a decrypted point shorter than 128 hex characters, become -4501.
            throw ex;
        } catch (Exception ex) {
            throw new EnvelopeException(-4501, ex);
        }
    }

    /**
     * Decrypts padded ciphertext with a key and IV of 32 hex characters each; dataHex is only
     * checked for being non-empty hex, not for length. unsealPayload remaps some of these codes.
     */
    public static byte[] decryptData(String dataHex, String keyHex, String ivHex) throws EnvelopeException {
        try {
            if (StringUtils.isNullOrEmpty(dataHex)) throw new EnvelopeException(-4532);

            if (!StringUtils.isHex(dataHex)) throw new EnvelopeException(-4533);

            if (StringUtils.isNullOrEmpty(keyHex)) throw new EnvelopeException(-4529);

            if (keyHex.length() != 32) throw new EnvelopeException(-4530);

            if (!StringUtils.isHex(keyHex)) throw new EnvelopeException(-4531);

            if (StringUtils.isNullOrEmpty(ivHex)) throw new EnvelopeException(-4521);

            if (ivHex.length() != 32) throw new EnvelopeException(-4522);

            if (!StringUtils.isHex(ivHex)) throw new EnvelopeException(-4523);

            return CipherUtil.cryptPadded(false, StringUtils.fromHex(keyHex), StringUtils.fromHex(dataHex), StringUtils.fromHex(ivHex));

        } catch (EnvelopeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EnvelopeException(-4501, ex);
        }
    }

    // Decrypts the value and checks that it ends with the expected text; returns the leading part
    private static String decryptAndVerify(String expected, String cipherHex, byte[] key, String ivHex) throws EnvelopeException {
        byte[] decrypted;
        String decryptedHex;
        try {
            // Only an EnvelopeException from the decryption is rewrapped as -4524, so it reads the
            // same as a nonce mismatch.
            decrypted = CipherUtil.cryptPadded(false, key, StringUtils.fromHex(cipherHex), StringUtils.fromHex(ivHex));
            decryptedHex = StringUtils.toHex(decrypted);
        } catch (EnvelopeException ex) {
            throw new EnvelopeException(-4524, ex);
        }

        // This passes only when the plaintext is twice the expected length. For an 8-character
        // nonce that means 16 hex characters (8 bytes) whose last 8 equal nonceHex. The
        // comparison is case-sensitive against the toHex output.
        String leading = decryptedHex.substring(0, expected.length());
        String trailing = decryptedHex.substring(expected.length());
        if (!expected.equals(trailing)) {
            throw new EnvelopeException(-4524);
        }
        return leading;
    }

    /**
     * Uses the current derivation format; createSessionLegacy differs only in passing false to
     * CipherUtil.deriveKey.
     */
    public static SessionData createSession(String input) throws EnvelopeException {
        return createSession(input, true);
    }

    public static SessionData createSessionLegacy(String input) throws EnvelopeException {
        return createSession(input, false);
    }

    private static SessionData createSession(String input, boolean currentFormat) throws EnvelopeException {
        try {
            // Null input is allowed and passed on to deriveKey; only inputs over 512 characters
            // are rejected.
            if (input != null && input.length() > 512) throw new EnvelopeException(-4502);

            AsymmetricCipherKeyPair keyPair = CipherUtil.generateKeyPair();

            ECPublicKeyParameters publicKey = (ECPublicKeyParameters) keyPair.getPublic();
            // Pads each coordinate to 64 characters
            String xHex = publicKey.getQ().getAffineXCoord().toBigInteger().toString(16);
            // toString(16) drops leading zeros, so a coordinate whose top hex digit is zero comes
            // out shorter, e.g. 63 characters; the loop prepends the decoded pad string and exits
            // only at exactly 64.
            while (xHex.length() != 64) {
                xHex = StringUtils.decode("5D") + xHex;
            }

            String yHex = publicKey.getQ().getAffineYCoord().toBigInteger().toString(16);
            while (yHex.length() != 64) {
                yHex = StringUtils.decode("5D") + yHex;
            }

            // X followed by Y gives 128 hex characters, the layout encryptPayload splits with
            // substring(0, 64) and substring(64, 128).
            String pointHex = xHex + yHex;
            // keyPair.getPrivate() is the private half, and it is returned encoded to the caller.
            String encodedPrivateKey = PrivateKeyEncoder.encode((ECPrivateKeyParameters) keyPair.getPrivate());

            byte[] derivedKey = CipherUtil.deriveKey(input, currentFormat);
            String derivedKeyHex = StringUtils.toHex(derivedKey);

            // Four random bytes give 8 hex characters, the length encryptPayload requires for
            // nonceHex.
            byte[] nonce = CipherUtil.randomBytes(4);
            String nonceHex = StringUtils.toHex(nonce);

            byte[] iv = CipherUtil.randomBytes(16);
            String ivHex = StringUtils.toHex(iv);
            // The plaintext is the point followed by the nonce, 136 hex characters or 68 bytes,
            // encrypted without padding under the derived key and a fresh random IV.
            String encryptedHex = StringUtils.toHex(CipherUtil.cryptNoPadding(true, derivedKey, StringUtils.fromHex(pointHex + nonceHex), iv));

            // Everything is returned as hex or encoded strings; the class keeps no state between
            // calls.
            return new SessionData(derivedKeyHex, encryptedHex, encodedPrivateKey, ivHex, nonceHex);

        } catch (EnvelopeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EnvelopeException(-4501, ex);
        }
    }

    public static DecryptedPayload unsealPayload(String sessionKeyHex, String privateKeyHex, String encryptedServerKeyHex, String encryptedNonceHex, String encryptedActivationDataHex, String encryptedErcHex, String nonceHex, String initialVectorHex) throws EnvelopeException {
        try {
            // Runs all of encryptPayload's checks and its key agreement first, so its error codes
            // take precedence over those for activation data and ERC.
            EncryptedPayload payload = encryptPayload(sessionKeyHex, privateKeyHex, encryptedServerKeyHex, encryptedNonceHex, nonceHex, initialVectorHex);

            String activationData = null;
            try {
                // Activation data is decrypted with the payload's key and the caller's original
                // initialVectorHex, not the fresh IV in the payload; new String uses the platform
                // default charset.
                byte[] decryptedActivationData = decryptData(encryptedActivationDataHex, payload.getKeyHex(), initialVectorHex);
                activationData = new String(decryptedActivationData);
            } catch (EnvelopeException ex) {
                // Empty or non-hex activation data is reported with its own codes
                // instead of decryptData's codes.
                if (ex.getErrorCode() == -4532) {
                    throw new EnvelopeException(-4518);
                }
                if (ex.getErrorCode() == -4533) {
                    throw new EnvelopeException(-4519);
                }
                // Other codes, such as those for the key or IV, are rethrown unchanged.
                throw ex;
            }

            String erc = null;
            // The ERC is optional: null, empty or the literal "0" skip decryption and leave erc
            // null.
            if (!StringUtils.isNullOrEmpty(encryptedErcHex) && !encryptedErcHex.equals("0")) {
                try {
                    byte[] decryptedErc = decryptData(encryptedErcHex, payload.getKeyHex(), initialVectorHex);
                    erc = new String(decryptedErc);
                } catch (EnvelopeException ex) {
                    // Only non-hex ERC is remapped, to -4520; empty ERC cannot reach here because
                    // of the check above.
                    if (ex.getErrorCode() == -4533) {
                        throw new EnvelopeException(-4520);
                    }
                    throw ex;
                }
            }

            // The result pairs both plaintexts with the ciphertext and IV produced by
            // encryptPayload.
            return new DecryptedPayload(activationData, erc, payload.getEncryptedHex(), payload.getIvHex());

        } catch (EnvelopeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EnvelopeException(-4501, ex);
        }
    }

    /**
     * Checks the last character against the standard Luhn digit of the preceding characters.
     */
    public static void validateLuhn(String value) throws EnvelopeException {
        validateCheck(value, false);
    }

    /**
     * Behaves exactly as validateLuhn.
     */
    public static void validateCheckDigit(String value) throws EnvelopeException {
        validateLuhn(value);
    }

    /**
     * Checks the last character against a Luhn digit computed over the decimal digits of each
     * preceding character's byte value, so non-digit characters still give a result.
     */
    public static void validateAlternateCheck(String value) throws EnvelopeException {
        validateCheck(value, true);
    }

    // The last character of the value is the check digit of the characters before it
    private static void validateCheck(String value, boolean alternate) throws EnvelopeException {
        try {
            // Length must be 4 to 512 characters: null or empty gives -4525, shorter -4526, longer
            // -4527, and a wrong final character -4528.
            if (StringUtils.isNullOrEmpty(value)) throw new EnvelopeException(-4525);

            if (value.length() < 4) throw new EnvelopeException(-4526);

            if (value.length() > 512) throw new EnvelopeException(-4527);

            char lastChar = value.charAt(value.length() - 1);
            char checkDigit;

            if (!alternate) {
                // getBytes uses the platform default charset; each byte minus 48 is taken as the
                // digit value and is not checked to be within 0-9.
                byte[] bytes = value.substring(0, value.length() - 1).getBytes();
                // Standard Luhn: doubling is aligned so the last digit is doubled, and the check
                // digit is what brings the sum to a multiple of 10. For example, in "1230" the
                // digits give 1→2, 2, 3→6, a sum of 10 and check '0'.
                boolean doubleDigit = bytes.length % 2 != 0;
                int sum = 0;
                for (byte b : bytes) {
                    int digit = b - 48;
                    if (doubleDigit) {
                        digit <<= 1;
                        // For a doubled digit of 10 to 18, subtracting 9 equals adding its two
                        // decimal digits, e.g. 7 doubled is 14, giving 5.
                        if (digit > 9) digit -= 9;
                    }
                    sum += digit;
                    doubleDigit = !doubleDigit;
                }
                // The outer % 10 maps a sum already divisible by 10 to check digit 0 instead of
                // 10.
                checkDigit = (char) ((10 - sum % 10) % 10 + '0');
            } else {
                byte[] bytes = value.substring(0, value.length() - 1).getBytes();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Each byte is split into decimal digits, the hundreds digit only when non-zero,
                // e.g. 'A' (65) gives 6,5 and 'd' (100) gives 1,0,0.
                for (byte b : bytes) {
                    if (b / 100 != 0) byteArrayOutputStream.write(b / 100);
                    byteArrayOutputStream.write((b % 100) / 10);
                    byteArrayOutputStream.write(b % 10);
                }

                // Example: prefix "ABC" gives digits 6,5,6,6,6,7; with an even count doubling
                // starts off, the sum is 6+1+6+3+6+5=27, so the check digit is '3' and "ABC3"
                // passes.
                checkDigit = (char) (computeCheckDigit(byteArrayOutputStream.toByteArray()) + 48);
            }

            if (lastChar != checkDigit) throw new EnvelopeException(-4528);

        } catch (EnvelopeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EnvelopeException(-4501, ex);
        }
    }

    // Luhn check digit over the given decimal digit values
    private static byte computeCheckDigit(byte[] digits) {
        // Doubling starts on the first digit when the count is odd, so the last digit is always
        // doubled, matching the inline loop in validateCheck.
        boolean doubleDigit = digits.length % 2 != 0;
        int sum = 0;
        for (int i = 0; i < digits.length; i++) {
            int value = digits[i];
            if (doubleDigit) {
                value <<= 1;
                if (value > 9) {
                    value = (value / 10) + (value % 10);
                }
            }
            sum += value;
            doubleDigit = !doubleDigit;
        }
        // A remainder of 0 yields 0, otherwise 10 minus the remainder, so digit inputs always give
        // a result from 0 to 9.
        int remainder = sum % 10;
        if (remainder == 0) {
            return (byte) 0;
        }
        return (byte) (10 - remainder);
    }
}
