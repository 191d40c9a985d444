package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.model.DeviceStore;

/**
 * Static vectors for the engine tests, made by the project's own writer (DeviceStore.saveStatic).
 */
public final class EngineFixtures {
    public static final byte[] STATIC_KEY = {1, 35, 69, 103, -119, -85, -51, -17, -2, -36, -70, -104, 118, 84, 50, 16};
    public static final String SERIAL = "ABC1234567";

    private EngineFixtures() {
    }

    /** A device with one pending, counting channel; version 7 or lower gives the short form. */
    public static DigipassDevice device(int version, boolean hexadecimal, boolean checkDigit, boolean longCode) {
        DigipassDevice dev = new DigipassDevice();
        dev.settings.version = (byte) version;
        dev.settings.serialNumber = SERIAL;
        dev.settings.staticKey = STATIC_KEY.clone();
        dev.settings.hexadecimal = hexadecimal;
        dev.settings.checkDigit = checkDigit;
        dev.settings.longCode = longCode;
        dev.settings.pinSupported = true;
        dev.settings.weakPinCheck = true;
        dev.settings.pinMinLength = 4;
        dev.settings.pinMaxLength = 8;
        dev.settings.maxPinAttempts = 3;
        dev.settings.maxActivationAttempts = 2;
        dev.settings.outputDigits = 6;
        Channel channel = new Channel();
        channel.index = 1;
        channel.enabled = true;
        channel.pending = true;
        channel.kind = 1;
        channel.config.counterEnabled = true;
        channel.config.supported = true;
        dev.getChannels()[0] = channel;
        dev.channelCount = 1;
        return dev;
    }

    public static byte[] staticVector(int version, boolean hexadecimal, boolean checkDigit, boolean longCode) {
        return DeviceStore.saveStatic(device(version, hexadecimal, checkDigit, longCode));
    }
}
