/*
 * Checks that DeviceStore reads back what EngineFixtures.saveStatic and DeviceStore.save write, in
 * the long form (version 8) and the short 56-byte form (version 7). It also checks the error codes
 * that DeviceStore and the DigipassDevice entry points return for vectors of the wrong size,
 * content or pairing. A further test reads device info either from both vectors or from raw
 * activation data. longDevice supplies a device whose second channel sets many non-default fields,
 * so that a single round trip covers most of the channel entries.
 */
package com.cyvevex.digipass.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.obfuscated.EngineFixtures;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import java.util.Arrays;
import org.junit.Test;

public class DeviceStoreTest {

    /**
     * A version 8 long-code device with a check digit and two channels. The second channel sets a
     * label, field lengths and limits, options, a time step, a limit above 65535 and the challenge
     * flag, so each of these has to survive the static vector.
     */
    private static DigipassDevice longDevice() {
        DigipassDevice dev = EngineFixtures.device(8, false, true, true);
        dev.settings.productName = "TOKEN";
        Channel second = new Channel();
        second.index = 2;
        second.label = "SIGN";
        second.secondary = true;
        second.kind = 3;
        second.fieldCount = 2;
        second.fieldLengths = new byte[]{1, 2};
        second.fieldLimits = new byte[]{8, 9};
        second.mode = 4;
        second.config.options = new byte[]{1, 0, 0};
        second.config.timeStepExponent = 2;
        second.config.limit = 70000L;
        second.config.challengeRequired = true;
        dev.getChannels()[1] = second;
        dev.channelCount = 2;
        // saveStatic writes the special channel only when its index is 100, so this line is what
        // puts it into the static vector.
        dev.specialChannel.index = 100;
        dev.specialChannel.kind = 4;
        return dev;
    }

    /**
     * Turns the DigipassException from DeviceStore into its error code, or 0 on success. A null
     * dynamic vector means only the static vector is loaded.
     */
    private static int code(byte[] staticVector, byte[] dynamicVector) {
        try {
            if (dynamicVector == null) {
                DeviceStore.loadStatic(staticVector);
            } else {
                DeviceStore.load(staticVector, dynamicVector);
            }
            return 0;
        } catch (DigipassException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void staticAndDynamicVectorsRoundTripInBothForms() throws Exception {
        DigipassDevice dev = longDevice();
        byte[] staticVector = EngineFixtures.saveStatic(dev);
        // Byte 1 of the header is the version.
        assertEquals(8, staticVector[1]);
        // Bytes 2 and 3 hold the body length big-endian, which is the total length less the 4
        // header bytes.
        assertEquals(staticVector.length - 4, ((staticVector[2] & 255) << 8) + (staticVector[3] & 255));
        dev.state.status = 1;
        dev.state.pinAttemptsLeft = 2;
        dev.state.passwordProtected = true;
        dev.state.deviceIndex = 5;
        dev.state.primaryKey[0] = 7;
        dev.state.encryptedPin[7] = 9;
        // A counter that needs five bytes checks that counters wider than an int survive the
        // dynamic vector.
        dev.getChannels()[1].eventCounter = 0x123456789AL;
        dev.specialChannel.eventCounter = 3;

        // The state set above exists only on dev, so every state value read back here came through
        // the dynamic vector.
        DigipassDevice back = DeviceStore.load(staticVector, DeviceStore.save(dev));
        assertEquals("TOKEN", back.settings.productName);
        assertArrayEquals(EngineFixtures.STATIC_KEY, back.settings.staticKey);
        assertTrue(back.settings.checkDigit && back.settings.longCode && !back.settings.hexadecimal);
        assertEquals(3, back.settings.maxPinAttempts);
        assertEquals(2, back.channelCount);
        Channel second = back.findChannel(2);
        assertEquals("SIGN", second.label);
        assertTrue(second.secondary && second.config.challengeRequired && !second.pending);
        assertArrayEquals(new byte[]{8, 9}, second.fieldLimits);
        assertEquals(70000L, second.config.limit);
        assertEquals(0x123456789AL, second.eventCounter);
        assertEquals(3, back.findChannel(100).eventCounter);
        assertEquals(EngineFixtures.SERIAL, back.settings.serialNumber);
        assertEquals(1, back.state.status);
        assertEquals(2, back.state.pinAttemptsLeft);
        assertEquals(5, back.state.deviceIndex);
        assertTrue(back.state.passwordProtected);
        assertArrayEquals(dev.state.encryptedPin, back.state.encryptedPin);
        // Saving the loaded device gives the same bytes as saving the original, so load followed
        // by save loses nothing.
        assertArrayEquals(DeviceStore.save(dev), DeviceStore.save(back));

        // The short form: 56 bytes each, the serial prefix kept in the static vector, the full
        // serial and the one channel's counter in the dynamic one.
        DigipassDevice small = EngineFixtures.device(7, true, false, false);
        // The version 7 device with hex and no check digit or long code fits in the fixed 56-byte
        // short form.
        byte[] shortStatic = EngineFixtures.saveStatic(small);
        assertEquals(56, shortStatic.length);
        // On its own, the short static vector only yields the three-character serial prefix.
        assertEquals("ABC", DeviceStore.loadStatic(shortStatic).settings.serialNumber);
        small.getChannels()[0].eventCounter = 41;
        // Changed after the static vector was written, so if it reads back as false the dynamic
        // vector must carry it.
        small.getChannels()[0].enabled = false;
        byte[] shortDynamic = DeviceStore.save(small);
        assertEquals(56, shortDynamic.length);
        DigipassDevice smallBack = DeviceStore.load(shortStatic, shortDynamic);
        // With the dynamic vector, the full serial comes back.
        assertEquals(EngineFixtures.SERIAL, smallBack.settings.serialNumber);
        assertEquals(41, smallBack.findChannel(1).eventCounter);
        assertFalse(smallBack.findChannel(1).enabled);
        assertTrue(smallBack.findChannel(1).pending);
    }

    @Test
    public void sizeAndVersionRulesRejectBadVectors() {
        byte[] longStatic = EngineFixtures.saveStatic(longDevice());
        byte[] longDynamic = DeviceStore.save(longDevice());
        byte[] shortStatic = EngineFixtures.staticVector(7, true, false, false);
        // With no static vector at all, the code is -4001.
        assertEquals(-4001, code(null, null));
        // A short static vector must be exactly 56 bytes, so 57 is refused.
        assertEquals(-4002, code(Arrays.copyOf(shortStatic, 57), null));
        // A long vector with an extra byte no longer matches the length in its header.
        assertEquals(-4002, code(Arrays.copyOf(longStatic, longStatic.length + 1), null));
        // A dynamic vector of the wrong size for its form is refused with -4005, here 57 bytes for
        // the short form and 79 for the long one.
        assertEquals(-4005, code(shortStatic, new byte[57]));
        assertEquals(-4005, code(longStatic, new byte[79]));
        // A dynamic vector saved from a different device (two channels, other flags) than the
        // static one gives -4006.
        assertEquals(-4006, code(EngineFixtures.staticVector(8, true, false, false), longDynamic));

        // The engine's own checks on the vectors it is given.
        String shortHex = StringUtils.bytesToHex(shortStatic);
        // The engine takes the static vector as hex: two extra characters make its length wrong
        // (-4002).
        assertEquals(-4002, DigipassDevice.activate(shortHex + "00", EngineFixtures.SERIAL, "0", null, null, null, 0, null, false, false, null, null).getReturnCode());
        // Non-hex characters in the static vector give -4003.
        assertEquals(-4003, DigipassDevice.activate(shortHex.replace('0', 'G'), EngineFixtures.SERIAL, "0", null, null, null, 0, null, false, false, null, null).getReturnCode());
        assertEquals(-4005, DigipassDevice.activate(shortHex, EngineFixtures.SERIAL, "0", null, null, null, 0, null, false, false, null, new byte[80]).getReturnCode());
        // getDeviceInfo makes the same dynamic-vector size check as activate.
        assertEquals(-4005, DigipassDevice.getDeviceInfo(shortStatic, new byte[80], null).getReturnCode());
    }

    @Test
    public void deviceInfoReadsWhatTheWriterWrote() throws Exception {
        DigipassDevice dev = longDevice();
        byte[] staticVector = EngineFixtures.saveStatic(dev);
        dev.state.pinAttemptsLeft = 2;
        dev.getChannels()[0].eventCounter = 12;
        // Reads info from both vectors. The attempts and counter set after saveStatic can only
        // come from the dynamic vector.
        DeviceInfoResponse info = DigipassDevice.getDeviceInfo(staticVector, DeviceStore.save(dev), null);
        assertEquals(0, info.getReturnCode());
        assertEquals(8, info.getVersion());
        assertEquals(EngineFixtures.SERIAL, info.getSerialNumber());
        // 4 is the pinMinLength set in EngineFixtures.device.
        assertEquals(4, info.getPinMinLength());
        assertEquals(2, info.getPinAttemptsLeft());
        assertEquals(2, info.getApplications().length);
        assertEquals(12, info.getApplications()[0].getEventCounter());
        assertEquals(2, info.getApplications()[1].getIndex());

        // Without vectors the header of the activation data is read.
        String data = StringUtils.bytesToHex(staticVector) + "1234567" + "0123456789012345678901234567890123456789";
        DeviceInfoResponse fromData = DigipassDevice.getDeviceInfo(null, null, data);
        assertEquals(0, fromData.getReturnCode());
        assertEquals(EngineFixtures.SERIAL, fromData.getSerialNumber());
        // Activation data cut to 100 hex characters is too short to read, which gives -4018.
        assertEquals(-4018, DigipassDevice.getDeviceInfo(null, null, StringUtils.bytesToHex(staticVector).substring(0, 100)).getReturnCode());
    }
}
