/*
 * Builds activation material with ActivationCodeWriter and SdkFixtures, feeds it to DigipassSdk's
 * activation calls, and reads the resulting dynamic vector back through getDeviceInfo and
 * validatePassword. The tests cover offline activation from a code, activation from serialized
 * activation data with and without a device id, and the licence-then-instance sequence. In that
 * sequence, each instance activation takes the dynamic vector that activateLicense returned.
 */
package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;

import org.junit.Test;

import java.util.Arrays;

import static com.cyvevex.digipass.sdk.SdkFixtures.KEY;
import static com.cyvevex.digipass.sdk.SdkFixtures.PASSWORD;
import static com.cyvevex.digipass.sdk.SdkFixtures.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DigipassSdk's activations on activation data made by the project's own writer.
 */
public class DigipassSdkActivationTest {

    @Test
    public void offlineActivationGivesADeviceWhoseInfoReadsBack() throws Exception {
        byte[] sv = SdkFixtures.staticVector(false);
        // The array {41} presets the event counter, which is read back as 41 from the first
        // application.
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(sv, SERIAL, null, null, new long[]{41});

        ActivationResponse response = DigipassSdk.activate(sv, SERIAL, codes.activationCode, codes.erc, null, PASSWORD, KEY, null);

        assertEquals(0, response.getReturnCode());
        DeviceInfoResponse info = DigipassSdk.getDeviceInfo(sv, response.getDynamicVector());
        assertEquals(0, info.getReturnCode());
        assertEquals(SERIAL, info.getSerialNumber());
        assertEquals(1, info.getStatus());
        assertEquals(41, info.getApplications()[0].getEventCounter());
        assertEquals(0, DigipassSdk.validatePassword(sv, response.getDynamicVector(), PASSWORD, KEY).getReturnCode());
    }

    @Test
    public void activationDataWithPasswordPartsActivatesAndTheNewPasswordFollowsTheRules() throws Exception {
        byte[] sv = SdkFixtures.staticVector(false);
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(sv, SERIAL, "challenge", "nonce", null);
        // Serializes the static vector, serial and code into the string form that this activate
        // overload takes.
        String data = ActivationCodeWriter.activationData(sv, SERIAL, codes.activationCode);

        // The same data is refused with -4026 for the password 25 but accepted with PASSWORD, so
        // only the password differs.
        assertEquals(-4026, DigipassSdk.activate(data, null, "challenge", "nonce", "25", KEY, (byte[]) null).getReturnCode());
        ActivationResponse withVector = DigipassSdk.activate(data, null, "challenge", "nonce", PASSWORD, KEY, (byte[]) null);
        // The last argument picks the overload, a null byte array or a device-id string; both have
        // to succeed on the same data.
        ActivationResponse withDeviceId = DigipassSdk.activate(data, null, "challenge", "nonce", PASSWORD, KEY, "device-id");

        assertEquals(0, withVector.getReturnCode());
        assertEquals(0, withDeviceId.getReturnCode());
        assertEquals(SERIAL, DigipassSdk.getDeviceInfo(sv, withDeviceId.getDynamicVector()).getSerialNumber());
        assertEquals(0, DigipassSdk.validatePassword(sv, withDeviceId.getDynamicVector(), PASSWORD, KEY).getReturnCode());
    }

    @Test
    public void licenceThenInstanceActivationGivesASecondInstance() throws Exception {
        byte[] sv = SdkFixtures.staticVector(true);
        // Sixteen bytes of 7 serve as the secret for both the licence and the instance messages.
        byte[] secret = new byte[16];
        Arrays.fill(secret, (byte) 7);
        byte[][] instances = new byte[2][];
        // Indices 1 and 2 each go through licence activation and then instance activation; each
        // instance's dynamic vector is stored at index minus one.
        for (int index = 1; index <= 2; index++) {
            ActivationMessage licence = DigipassSdk.parseResponse(SdkFixtures.licence(secret, index)).getMessage();
            ActivationResponse first = DigipassSdk.activateLicense(licence, sv, KEY, (byte) 1, null);
            assertEquals(0, first.getReturnCode());
            // The server's own copy, under another platform key, gives the same derivation code.
            assertEquals(DigipassSdk.activateLicense(licence, sv, "server", (byte) 1, null).getDerivationCode(), first.getDerivationCode());

            ActivationMessage instance = DigipassSdk.parseResponse(SdkFixtures.message(1, index, false, "", secret)).getMessage();
            ActivationResponse second = DigipassSdk.activateInstance(sv, first.getDynamicVector(), instance, PASSWORD, KEY);
            assertEquals(0, second.getReturnCode());
            instances[index - 1] = second.getDynamicVector();
        }

        DeviceInfoResponse info = DigipassSdk.getDeviceInfo(sv, instances[1]);
        assertTrue(info.hasSequenceNumber());
        // The vector from the second round carries sequence number 2, its index.
        assertEquals(2, info.getSequenceNumber());
        ActivationMessage otherInstance = DigipassSdk.parseResponse(SdkFixtures.message(1, 2, false, "", secret)).getMessage();
        ActivationMessage forged = DigipassSdk.parseResponse(SdkFixtures.message(1, 1, false, "", new byte[16])).getMessage();
        // On instance 1's vector, a message made for index 2 returns -4077, and one built with a
        // secret other than the licence's returns -4071.
        assertEquals(-4077, DigipassSdk.activateInstance(sv, instances[0], otherInstance, PASSWORD, KEY).getReturnCode());
        assertEquals(-4071, DigipassSdk.activateInstance(sv, instances[0], forged, PASSWORD, KEY).getReturnCode());
    }
}
