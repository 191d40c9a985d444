/*
 * Drives DigipassDevice activation and DevicePassword end to end with codes from
 * ActivationCodeWriter. Each test builds a static vector with EngineFixtures, writes matching
 * activation codes, and activates with the platform key. It then reloads the result through
 * DeviceStore to check the secret, counters, status and attempt counts. The secret is recovered by
 * deriving the user key with KeyManager and decrypting state.primaryKey, which ties activation,
 * key derivation and storage together. The password tests save and reload the device between
 * calls, because the attempt counters have to survive in the dynamic vector.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import org.junit.Test;

public class EngineActivationTest {
    /**
     * The platform key used for both activation and KeyManager.deriveKey; the two must match, or
     * the secret would not decrypt.
     */
    private static final String KEY = "platform-key";

    /**
     * Activates with the fixed serial, and nulls or false for the options these tests leave
     * unused. A null dynamic vector means first activation.
     */
    private static ActivationResponse activate(byte[] staticVector, String code, String erc, String password, byte[] dynamicVector) {
        return DigipassDevice.activate(StringUtils.bytesToHex(staticVector), EngineFixtures.SERIAL, code, erc, password,
                null, 0, null, false, false, KEY, dynamicVector);
    }

    /** The token secret as the device keeps it: primaryKey opened with the user key. */
    private static byte[] secret(byte[] staticVector, byte[] dynamicVector) throws Exception {
        // The device as stored after activation; its primaryKey is kept encrypted.
        DigipassDevice dev = DeviceStore.load(staticVector, dynamicVector);
        byte[] userKey = KeyManager.deriveKey(null, 0, dev, KEY).key;
        // Decrypts primaryKey with the derived user key and no IV, giving the secret
        // ActivationCodeWriter produced when the two match.
        return StringUtils.decrypt((byte) 3, (byte) 2, userKey, null, dev.state.primaryKey).getOutput();
    }

    @Test
    public void activationWithCodeAndCounterCodeSetsSecretAndCounters() throws Exception {
        // Decimal, long code with check digit and activation password (version 8).
        byte[] staticVector = EngineFixtures.staticVector(8, false, true, true);
        // Written with activation password 7391 and an initial event counter of 0x1234 carried by
        // the counter code.
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(staticVector, EngineFixtures.SERIAL, "7391", null, new long[]{0x1234});
        ActivationResponse response = activate(staticVector, codes.activationCode, codes.erc, "7391", null);
        assertEquals(0, response.getReturnCode());
        // The static vector comes back unchanged; only the dynamic vector is new.
        assertArrayEquals(staticVector, response.getStaticVector());
        assertArrayEquals(codes.secret, secret(staticVector, response.getDynamicVector()));
        assertEquals(0x1234, DeviceStore.load(staticVector, response.getDynamicVector()).findChannel(1).eventCounter);
    }

    @Test
    public void parsedActivationDataActivatesTheShortForm() throws Exception {
        // Hex, short code, serial inside the activation data, password in two parts (version 7).
        byte[] staticVector = EngineFixtures.staticVector(7, true, false, false);
        // The password is given in two parts, challenge and nonce, and the event counter starts at
        // 77.
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(staticVector, EngineFixtures.SERIAL, "challenge", "nonce", new long[]{77});
        // Bundles static vector, serial and code into one string, so activateParsed needs no
        // separate serial.
        String data = ActivationCodeWriter.activationData(staticVector, EngineFixtures.SERIAL, codes.activationCode);
        ActivationResponse response = DigipassDevice.activateParsed(data, codes.erc, "challenge", "nonce", null, 0, null, false, false, KEY, null);
        assertEquals(0, response.getReturnCode());
        assertArrayEquals(codes.secret, secret(staticVector, response.getDynamicVector()));
        DigipassDevice dev = DeviceStore.load(staticVector, response.getDynamicVector());
        // The short static vector holds only "ABC", so the full serial must have come from the
        // parsed data.
        assertEquals(EngineFixtures.SERIAL, dev.settings.serialNumber);
        assertEquals(77, dev.findChannel(1).eventCounter);
    }

    @Test
    public void secondaryActivationTakesTheLongSecondaryCode() throws Exception {
        // Version 7 with a password and disableLCD: a long secondary code (here the only long one) is decrypted whole.
        DigipassDevice dev = EngineFixtures.device(7, true, false, false);
        // Only the device being activated sets longSecondaryCode. The code comes from a vector
        // with longCode set, so it succeeds only if the secondary path decrypts the long code
        // whole.
        dev.settings.longSecondaryCode = true;
        String code = ActivationCodeWriter.write(EngineFixtures.staticVector(7, true, false, true), EngineFixtures.SERIAL, "7391", null, null).activationCode;
        assertEquals(0, DigipassDevice.activate(StringUtils.bytesToHex(EngineFixtures.saveStatic(dev)), EngineFixtures.SERIAL, code, null, "7391",
                null, 0, null, false, true, KEY, null).getReturnCode());
    }

    @Test
    public void badCodesGiveTheEngineCodesAndExhaustedAttemptsLock() throws Exception {
        byte[] decimal = EngineFixtures.staticVector(8, false, true, false);
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(decimal, EngineFixtures.SERIAL, null, null, new long[]{5});
        String code = codes.activationCode;
        // Flips the last digit to 1 if it was 0, otherwise to 0, so the result always differs from
        // code.
        String lastDigitChanged = code.substring(0, code.length() - 1) + (code.endsWith("0") ? "1" : "0");
        // One character short gives a wrong-length code (-4012).
        assertEquals(-4012, activate(decimal, code.substring(1), null, null, null).getReturnCode());
        // A letter in a decimal code gives -4013.
        assertEquals(-4013, activate(decimal, "A" + code.substring(1), null, null, null).getReturnCode());
        assertEquals(-4023, activate(decimal, lastDigitChanged, null, null, null).getReturnCode());
        String erc = codes.erc;
        // The activation code is right, but the counter code has its last digit changed, which
        // gives -4016.
        assertEquals(-4016, activate(decimal, code, erc.substring(0, erc.length() - 1) + (erc.endsWith("0") ? "1" : "0"), null, null).getReturnCode());

        // Version 7 checks the MAC: a block without odd parity is refused, counted once the device
        // has been activated, and locks it when the attempts (2) are used up.
        byte[] hex = EngineFixtures.staticVector(7, true, false, false);
        byte[] serial = EngineFixtures.SERIAL.getBytes();
        // The IV is built from the serial: its first three bytes, then sums of bytes 3+4, 5+6 and
        // 7+8, then bytes 8 and 9 (for "ABC1234567", '1'+'2' = 49+50 = 99).
        byte[] iv = {serial[0], serial[1], serial[2], (byte) (serial[3] + serial[4]), (byte) (serial[5] + serial[6]), (byte) (serial[7] + serial[8]), serial[8], serial[9]};
        // A block of zero bytes has no odd parity, so once encrypted under the static key it
        // decrypts to a block the MAC check refuses.
        String badCode = StringUtils.bytesToHex(StringUtils.encrypt((byte) 2, (byte) 2, EngineFixtures.STATIC_KEY, iv, new byte[8]).getOutput());
        ActivationResponse fresh = activate(hex, badCode, null, null, null);
        assertEquals(-4023, fresh.getReturnCode());
        // Before any activation a failure leaves no dynamic vector to count against.
        assertNull(fresh.getDynamicVector());
        byte[] dynamicVector = activate(hex, ActivationCodeWriter.write(hex, EngineFixtures.SERIAL, null, null, null).activationCode, null, null, null).getDynamicVector();
        // With two attempts allowed, the first two wrong codes leave 1 and then 0. Each retry uses
        // the vector returned by the last one.
        for (int left = 1; left >= 0; left--) {
            ActivationResponse wrong = activate(hex, badCode, null, null, dynamicVector);
            assertEquals(-4023, wrong.getReturnCode());
            assertEquals(left, wrong.getAttemptsLeft());
            dynamicVector = wrong.getDynamicVector();
        }
        // With no attempts left the device locks: -4024 and status 2, and the status is stored in
        // the dynamic vector.
        ActivationResponse locked = activate(hex, badCode, null, null, dynamicVector);
        assertEquals(-4024, locked.getReturnCode());
        assertEquals(2, locked.getStatus());
        assertEquals(2, DeviceStore.load(hex, locked.getDynamicVector()).state.status);
    }

    @Test
    public void passwordRulesTriesAndLockOut() throws Exception {
        byte[] staticVector = EngineFixtures.staticVector(8, true, false, false);
        byte[] dynamicVector = activate(staticVector, ActivationCodeWriter.write(staticVector, EngineFixtures.SERIAL, null, null, null).activationCode, null, null, null).getDynamicVector();
        DigipassDevice dev = DeviceStore.load(staticVector, dynamicVector);
        byte[] userKey = KeyManager.deriveKey(null, 0, dev, KEY).key;
        // Empty, shorter than 4, and longer than 8 characters give -4025, -4026 and -4027. These
        // follow pinMinLength and pinMaxLength in the fixture.
        assertEquals(-4025, DevicePassword.set(dev, "", userKey));
        assertEquals(-4026, DevicePassword.set(dev, "258", userKey));
        assertEquals(-4027, DevicePassword.set(dev, "258025802", userKey));
        // A run of consecutive digits is refused with weakPinCheck set; in the next test 1111 gets
        // the same -4028.
        assertEquals(-4028, DevicePassword.set(dev, "4567", userKey));
        assertEquals(0, DevicePassword.set(dev, "2580", userKey));

        // The tries are counted in the dynamic vector: each check starts from the saved state.
        int[] expected = {-4029, -4029, -4030};
        for (int i = 0; i < expected.length; i++) {
            // Each check starts from a reloaded copy, so the count must persist through save and
            // load.
            dev = DeviceStore.load(staticVector, DeviceStore.save(dev));
            assertEquals(expected[i], DevicePassword.verify(dev, "1111", userKey));
            assertEquals(2 - i, dev.state.pinAttemptsLeft);
        }
        dev = DeviceStore.load(staticVector, DeviceStore.save(dev));
        // Once locked, even the right password gives -4030.
        assertEquals(-4030, DevicePassword.verify(dev, "2580", userKey));
    }

    @Test
    public void changeOfPasswordKeepsTheTokenWorking() throws Exception {
        byte[] staticVector = EngineFixtures.staticVector(8, true, false, false);
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(staticVector, EngineFixtures.SERIAL, null, null, null);
        DigipassDevice dev = DeviceStore.load(staticVector, activate(staticVector, codes.activationCode, null, null, null).getDynamicVector());
        byte[] userKey = KeyManager.deriveKey(null, 0, dev, KEY).key;
        DevicePassword.set(dev, "2580", userKey);
        // A weak new password is refused before the old one is checked, so no attempt is used up.
        assertEquals(-4028, DevicePassword.change(dev, "1111", "1111", userKey));
        assertEquals(3, dev.state.pinAttemptsLeft);
        // A wrong old password costs an attempt; the correct change on the next line brings the
        // count back to 3.
        assertEquals(-4029, DevicePassword.change(dev, "1111", "1470", userKey));
        assertEquals(0, DevicePassword.change(dev, "2580", "1470", userKey));
        assertEquals(3, dev.state.pinAttemptsLeft);

        byte[] saved = DeviceStore.save(dev);
        dev = DeviceStore.load(staticVector, saved);
        assertEquals(-4029, DevicePassword.verify(dev, "2580", userKey));
        assertEquals(0, DevicePassword.verify(dev, "1470", userKey));
        // Changing the password leaves the token secret unchanged.
        assertArrayEquals(codes.secret, secret(staticVector, saved));
    }
}
