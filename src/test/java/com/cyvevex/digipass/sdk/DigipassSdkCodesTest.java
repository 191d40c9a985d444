/*
 * Activates one token before each test and checks the codes DigipassSdk derives from it:
 * time-based and event-based one-time passwords, signatures over data fields, challenge responses,
 * and opening and answering an encrypted message. Every code call passes the static vector
 * together with the latest dynamic vector and gets a new dynamic vector back. A test that needs
 * counter state carried forward must pass the returned vector on, and one that reuses the original
 * dv starts from the activated state.
 */
package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.obfuscated.ActivationCodeWriter;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.SdkResponse;

import org.junit.Before;
import org.junit.Test;

import static com.cyvevex.digipass.sdk.SdkFixtures.KEY;
import static com.cyvevex.digipass.sdk.SdkFixtures.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/**
 * DigipassSdk's codes (the algorithm in its top comment) on an activated token.
 */
public class DigipassSdkCodesTest {
    /**
     * Static vector from SdkFixtures.staticVector(false): application 1 counts events, 2 follows
     * the clock, and 3 takes three data fields.
     */
    private byte[] sv;
    /**
     * Dynamic vector right after activation; the tests branch from it rather than from each
     * other's results.
     */
    private byte[] dv;
    /** The token secret, as the server knows it. */
    private byte[] secret;
    /** A time shift that puts the server clock at the start of a 32-second step. */
    private long shift;

    /**
     * Runs before each test, so every test starts from a freshly activated token and its own
     * secret and shift.
     */
    @Before
    public void activate() throws Exception {
        sv = SdkFixtures.staticVector(false);
        ActivationCodeWriter.Codes codes = ActivationCodeWriter.write(sv, SdkFixtures.SERIAL, null, null, null);
        // Activation also sets PASSWORD, so the later code calls must give the same password and
        // platform key.
        dv = DigipassSdk.activate(sv, SdkFixtures.SERIAL, codes.activationCode, null, null, PASSWORD, KEY, null).getDynamicVector();
        secret = codes.secret;
        long now = System.currentTimeMillis() / 1000L;
        // Distance to the next multiple of 32 seconds, for example now=100 gives (3+1)*32-100=28,
        // so now+shift=128 starts a step; when now=96 the shift is a full 32, still landing on
        // 128.
        shift = (now / 32 + 1) * 32 - now;
    }

    @Test
    public void timeBasedCodeIsStableWithinItsStepAndChangesWithTheNext() {
        SdkResponse first = DigipassSdk.generateOtp(sv, dv, PASSWORD, shift, 2, KEY, null);
        // An offset of 28 seconds stays in the same 32-second step (128..159 in the example), as
        // long as the clock does not move more than 3 seconds during the test.
        SdkResponse same = DigipassSdk.generateOtp(sv, first.getDynamicVector(), PASSWORD, shift + 28, 2, KEY, null);
        // An offset of 32 seconds lands at the start of the next step (160), so the code must
        // differ.
        SdkResponse next = DigipassSdk.generateOtp(sv, same.getDynamicVector(), PASSWORD, shift + 32, 2, KEY, null);

        assertEquals(0, first.getReturnCode());
        // 6 digits and the check digit
        assertEquals(7, first.getResponse().length());
        assertEquals(first.getResponse(), same.getResponse());
        assertNotEquals(first.getResponse(), next.getResponse());
    }

    @Test
    public void eventBasedCodeFollowsTheStoredCounter() {
        SdkResponse first = DigipassSdk.generateOtp(sv, dv, PASSWORD, 0, 1, KEY, null);
        // Reuses the original dv, so the stored counter is the same as for the first call and the
        // code repeats.
        SdkResponse fromSameVector = DigipassSdk.generateOtp(sv, dv, PASSWORD, 0, 1, KEY, null);
        // Starts from the vector the first call returned, whose event counter has moved on.
        SdkResponse next = DigipassSdk.generateOtp(sv, first.getDynamicVector(), PASSWORD, 0, 1, KEY, null);

        assertEquals(first.getResponse(), fromSameVector.getResponse());
        assertNotEquals(first.getResponse(), next.getResponse());
        assertEquals(1, DigipassSdk.getDeviceInfo(sv, first.getDynamicVector()).getApplications()[0].getEventCounter());
    }

    @Test
    public void responsesAndSignaturesDependOnTheirInputs() {
        CredentialPair signature = DigipassSdk.generateSignature(sv, dv, new String[]{"12345", "99", ""}, PASSWORD, shift, 3, KEY);
        CredentialPair otherField = DigipassSdk.generateSignature(sv, dv, new String[]{"12345", "98", ""}, PASSWORD, shift, 3, KEY);
        // Same fields, but through the overload that takes an extra byte argument; a different
        // value there must change the signature.
        CredentialPair otherLevel = DigipassSdk.generateSignature(sv, dv, new String[]{"12345", "99", ""}, PASSWORD, shift, 3, KEY, (byte) 5);
        // Application 2 with a challenge: a change in one digit of the challenge must change the
        // response.
        SdkResponse challenge = DigipassSdk.generateOtp(sv, dv, PASSWORD, shift, 2, KEY, "1234");
        SdkResponse otherChallenge = DigipassSdk.generateOtp(sv, dv, PASSWORD, shift, 2, KEY, "1235");

        assertEquals(0, signature.getReturnCode());
        assertNotNull(signature.getSecond());
        assertNotEquals(signature.getFirst(), otherField.getFirst());
        assertNotEquals(signature.getFirst(), otherLevel.getFirst());
        assertNotEquals(challenge.getResponse(), otherChallenge.getResponse());
    }

    @Test
    public void anEncryptedMessageOpensAndItsResponseDependsOnIt() throws Exception {
        String body = SdkFixtures.encryptBody(secret, SdkFixtures.NONCE, "AMOUNT=100");
        ActivationMessage message = DigipassSdk.parseResponse(SdkFixtures.message(3, 0, true, body, secret)).getMessage();
        ActivationMessage other = DigipassSdk.parseResponse(SdkFixtures.message(3, 1, true, body, secret)).getMessage();
        // Same body but signed with a key other than the token secret, so processMessage must
        // refuse it with -4071.
        ActivationMessage forged = DigipassSdk.parseResponse(SdkFixtures.message(3, 0, true, body, new byte[16])).getMessage();

        assertEquals("AMOUNT=100", DigipassSdk.processMessage(sv, dv, message, KEY).getResult());
        assertEquals(-4071, DigipassSdk.processMessage(sv, dv, forged, KEY).getReturnCode());
        CredentialPair response = DigipassSdk.generateMessageResponse(sv, dv, message, PASSWORD, shift, 2, KEY);
        assertEquals(0, response.getReturnCode());
        // The message response depends on the message itself, here only on its sequence number.
        assertNotEquals(response.getFirst(), DigipassSdk.generateMessageResponse(sv, dv, other, PASSWORD, shift, 2, KEY).getFirst());
    }

    @Test
    public void dataFieldErrorsComeBackWithTheirCodes() {
        // The first field holds a non-digit character.
        assertEquals(-4044, DigipassSdk.generateSignature(sv, dv, new String[]{"12a45", "", ""}, PASSWORD, shift, 3, KEY).getReturnCode());
        // Three digits, under the first field's minimum length of 4 set in the fixture.
        assertEquals(-4035, DigipassSdk.generateSignature(sv, dv, new String[]{"123", "", ""}, PASSWORD, shift, 3, KEY).getReturnCode());
        // A valid first field with the third field set; the engine returns -4065 for this
        // combination.
        assertEquals(-4065, DigipassSdk.generateSignature(sv, dv, new String[]{"12345", "", "7"}, PASSWORD, shift, 3, KEY).getReturnCode());
    }
}
