/*
 * Builds DigipassDevice objects and their static vectors for the engine and SDK tests. device sets
 * the settings and one counting channel, and saveStatic writes them as a header followed by
 * tag-length-value entries, with each channel nested as an entry of its own sub-entries. The short
 * form (version 7 or lower) is fixed at 56 bytes, keeps only a serial prefix, and drops channel
 * values that hold their defaults. The long form is at least 91 bytes.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.model.DeviceSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static vectors for the engine tests, made by saveStatic below (the layout DeviceStore reads).
 */
public final class EngineFixtures {
    /**
     * The 16-byte static key; device gives each device its own clone, so tests that change a
     * device's key leave this array as it is.
     */
    public static final byte[] STATIC_KEY = {1, 35, 69, 103, -119, -85, -51, -17, -2, -36, -70, -104, 118, 84, 50, 16};
    /**
     * Ten characters; the short static form keeps only "ABC".
     */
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
        // The channel starts pending and enabled, which is the default flag value 6 that the short
        // form leaves out.
        channel.pending = true;
        channel.kind = 1;
        channel.config.counterEnabled = true;
        channel.config.supported = true;
        dev.getChannels()[0] = channel;
        dev.channelCount = 1;
        return dev;
    }

    public static byte[] staticVector(int version, boolean hexadecimal, boolean checkDigit, boolean longCode) {
        return saveStatic(device(version, hexadecimal, checkDigit, longCode));
    }

    /**
     * The static vector of the device's settings and channels, as DeviceStore's comment lays it
     * out. The short form keeps the 3-character serial prefix and leaves out the product name and
     * the channel entries that hold their default; it must fit in 56 bytes.
     */
    public static byte[] saveStatic(DigipassDevice dev) {
        DeviceSettings s = dev.settings;
        // Version 7 or lower selects the fixed 56-byte layout.
        boolean shortForm = s.version <= 7;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String serial = s.serialNumber == null ? "" : s.serialNumber;
        // In the short form the serial is cut to its first three characters; the rest has to come
        // from elsewhere (the dynamic vector or activation data).
        entry(body, 1, (shortForm && serial.length() > 3 ? serial.substring(0, 3) : serial).getBytes(StandardCharsets.US_ASCII));
        entry(body, 2, s.staticKey);
        // The eight booleans become bits 0 to 7 in argument order, and bindingRequired is bit 8.
        // For device(7, true, false, false), hexadecimal, pinSupported and weakPinCheck give
        // 1+64+128 = 193.
        int flags = bits(s.hexadecimal, s.checkDigit, s.longCode, s.longSecondaryCode, s.multiDevice, s.eventModeAllowed, s.pinSupported, s.weakPinCheck) | (s.bindingRequired ? 256 : 0);
        // The flags are written high byte first, followed by output digits and output bit length.
        entry(body, 5, new byte[]{(byte) (flags >> 8), (byte) flags, (byte) s.outputDigits, (byte) s.outputBitLength});
        entry(body, 3, new byte[]{(byte) s.recoveryMode});
        entry(body, 4, new byte[]{(byte) s.pinMinLength, (byte) s.pinMaxLength});
        entry(body, 8, new byte[]{(byte) s.maxPinAttempts, (byte) s.maxActivationAttempts});
        entry(body, 11, new byte[]{(byte) s.protectionLevel, (byte) s.passwordPolicy});
        if (!shortForm && s.productName != null) {
            entry(body, 6, s.productName.getBytes(StandardCharsets.US_ASCII));
        }
        // The extra pass after the last ordinary channel handles the special channel, which is
        // written only when its index is 100.
        for (int i = 0; i <= dev.channelCount; ++i) {
            Channel channel = i < dev.channelCount ? dev.getChannels()[i] : dev.specialChannel;
            if (i == dev.channelCount && channel.index != 100) {
                break;
            }
            entry(body, 17, channelEntry(channel, shortForm));
        }
        // For example, a 60-byte body in the long form gives max(91, 64) = 91 bytes, with zero
        // padding after the body.
        int length = shortForm ? 56 : Math.max(91, body.size() + 4);
        if (body.size() + 4 > length) {
            throw new IllegalArgumentException("settings do not fit the short form");
        }
        byte[] out = new byte[length];
        out[0] = 1;
        out[1] = s.version;
        // Bytes 2 and 3 hold length minus 4 big-endian, so a 91-byte vector stores 0x00 0x57.
        out[2] = (byte) (length - 4 >> 8);
        out[3] = (byte) (length - 4);
        System.arraycopy(body.toByteArray(), 0, out, 4, body.size());
        return out;
    }

    /**
     * Index byte, config flag byte, an optional label (tag 18, long form only), then values tagged
     * 19 to 29 in the order of the values array.
     */
    private static byte[] channelEntry(Channel channel, boolean shortForm) {
        Channel.Config c = channel.config;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(channel.index);
        out.write(bits(c.visible, c.counterEnabled, c.extendedTime, c.keyed, c.responseOnly, c.custom, c.challengeRequired, c.supported));
        if (channel.label != null && !shortForm) {
            entry(out, 18, channel.label.getBytes(StandardCharsets.US_ASCII));
        }
        // Count, then the field lengths, then the limits; {4,0,0} with {8,8,8} gives
        // 3,4,0,0,8,8,8.
        byte[] fields = new byte[1 + 2 * channel.fieldCount];
        fields[0] = channel.fieldCount;
        System.arraycopy(channel.fieldLengths, 0, fields, 1, channel.fieldCount);
        System.arraycopy(channel.fieldLimits, 0, fields, 1 + channel.fieldCount, channel.fieldCount);
        // Bit 0 is secondary, bit 1 enabled, and bit 2 pending.
        int channelFlags = bits(channel.secondary, channel.enabled, channel.pending);
        // A limit of 0 becomes an empty value, which counts as default. Any other limit uses as
        // few bytes as it needs (70000 takes 3).
        byte[][] values = {{(byte) channel.kind}, fields, {(byte) c.timeStepExponent}, c.options, {channel.algorithm}, {channel.mode}, {channel.level}, {channel.format}, {channel.offset}, c.limit == 0L ? new byte[0] : numberBytes(c.limit), {(byte) channelFlags}};
        for (int i = 0; i < values.length; ++i) {
            // The last value (the flags) is default at 6, meaning enabled and pending but not
            // secondary. The others are default when empty or a single zero byte.
            boolean isDefault = i == values.length - 1 ? channelFlags == 6 : values[i].length == 0 || values[i].length == 1 && values[i][0] == 0;
            if (!shortForm || !isDefault) {
                entry(out, 19 + i, values[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Argument i sets bit i.
     */
    private static int bits(boolean... flags) {
        int value = 0;
        for (int i = 0; i < flags.length; ++i) {
            value |= flags[i] ? 1 << i : 0;
        }
        return value;
    }

    /**
     * Tag byte, one length byte, then the value bytes.
     */
    private static void entry(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** The value big-endian in as few bytes as it needs (at least one). */
    private static byte[] numberBytes(long value) {
        int length = 8;
        // Drops leading zero bytes, keeping at least one. For 70000 = 0x011170, 70000 >>> 16 = 1
        // is non-zero, so the length stops at 3 and gives 01 11 70.
        while (length > 1 && value >>> (length - 1) * 8 == 0L) {
            --length;
        }
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; --i, value >>>= 8) {
            out[i] = (byte) value;
        }
        return out;
    }
}
