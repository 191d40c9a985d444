package com.cyvevex.digipass.sdk.model;

import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;

import java.nio.charset.StandardCharsets;

/**
 * Reads the two vectors of a device and writes its dynamic vector (the static vector comes from
 * the profile or the server). Each format has this one reader.
 * <p>
 * Static vector (the activation data, the same for every device of a profile):
 * byte 0 = 0x01, byte 1 = version (7 and lower is the short form), bytes 2-3 = the length N of
 * the entries that follow (big-endian). Version 7 and lower is exactly 56 bytes (N = 52); later
 * versions are 4 + N bytes, 91 to 958. From byte 4 come entries tag(1) length(1) value, until N
 * is used up or a tag 0x00 starts the padding:
 * 0x01 serial number (ASCII; the short form keeps the 3-character prefix), 0x02 static key (16
 * bytes), 0x03 [recoveryMode], 0x04 [pinMinLength, pinMaxLength], 0x05 [flags high, flags low,
 * outputDigits, outputBitLength] with flag bits 0 hexadecimal, 1 checkDigit, 2 longCode,
 * 3 longSecondaryCode, 4 multiDevice, 5 eventModeAllowed, 6 pinSupported, 7 weakPinCheck,
 * 8 bindingRequired, 0x06 product name, 0x08 [maxPinAttempts, maxActivationAttempts] (at most
 * 15 each), 0x0b [protectionLevel, passwordPolicy], and 0x11 one channel: [index][config bits
 * 0 visible, 1 counterEnabled, 2 extendedTime, 3 keyed, 4 responseOnly, 5 custom,
 * 6 challengeRequired, 7 supported] followed by nested entries 0x12 label, 0x13 [kind],
 * 0x14 [fieldCount, minimum lengths, maximum lengths], 0x15 [timeStepExponent], 0x16 options,
 * 0x17 [algorithm], 0x18 [mode], 0x19 [level], 0x1a [format], 0x1b [offset], 0x1c limit
 * (big-endian), 0x1d [bits 0 secondary, 1 enabled, 2 pending] (absent: enabled and pending, as a channel
 * awaiting its activation). Index 100 is
 * the special channel; at most 8 others. Absent entries leave 0, false or empty.
 * <p>
 * Dynamic vector (one device's state): byte 0 = status (bits 0-1) | 0x04 platformBound |
 * 0x08 eventMode | 0x10 passwordProtected, and in the short form 0x20 / 0x40 the enabled /
 * pending flags of its one channel; byte 1 = pinAttemptsLeft << 4 | activationAttemptsLeft;
 * bytes 2-11 the serial number (ASCII, 0-padded); 12-27 primaryKey; 28-43 secondaryKey;
 * 44-51 encryptedPin. Short form: bytes 52-55 the channel's event counter, 56 bytes in all.
 * Long form: 52 storageVersion, 53 storageRevision, 54 keyVersion, 55 deviceIndex,
 * 56-59 counterLimit, 60-67 lastActivation, 68-75 pinCheck, 76 the number n of channel records,
 * then n records (the channels in order, then the special channel when the static vector has one)
 * of flags (0x01 enabled, 0x02 pending) and an 8-byte event counter; zero-padded to 80 bytes at
 * least (at most 306).
 */
public final class DeviceStore {
   private static final int SHORT_LENGTH = 56;
   private static final int LONG_MIN = 91;
   private static final int LONG_MAX = 958;
   private static final int DYNAMIC_MIN = 80;
   private static final int DYNAMIC_MAX = 306;
   private static final int SPECIAL_INDEX = 100;

   private DeviceStore() {
   }

   /**
    * A device built from the static vector alone. -4001 for null, -4002 for a bad length or
    * layout.
    */
   public static DigipassDevice loadStatic(byte[] staticVector) throws DigipassException {
      if(staticVector == null) {
         throw new DigipassException(-4001);
      }

      if(staticVector.length < 4) {
         throw new DigipassException(-4002);
      }

      byte version = staticVector[1];
      int declared = ((staticVector[2] & 255) << 8) + (staticVector[3] & 255) + 4;
      if(version <= 7?staticVector.length != SHORT_LENGTH:staticVector.length < LONG_MIN || staticVector.length > LONG_MAX || declared != staticVector.length) {
         throw new DigipassException(-4002);
      }

      DigipassDevice dev = new DigipassDevice();
      dev.settings.version = version;
      dev.settings.serialNumber = "";
      dev.settings.staticKey = new byte[16];
      int end = Math.min(declared, staticVector.length);
      int pos = 4;
      try {
         while(pos + 1 < end && staticVector[pos] != 0) {
            int tag = staticVector[pos];
            int length = staticVector[pos + 1] & 255;
            byte[] value = new byte[length];
            System.arraycopy(staticVector, pos + 2, value, 0, length);
            readSetting(dev, tag, value);
            pos += 2 + length;
         }
      } catch (IndexOutOfBoundsException | NegativeArraySizeException exception) {
         throw new DigipassException(-4002);
      }

      if(pos > end) {
         throw new DigipassException(-4002);
      }

      return dev;
   }

   /**
    * A device built from both vectors. The dynamic vector must have the length of its version:
    * -4004 when null, -4005 for another length, -4006 when its channel records do not match the
    * static vector.
    */
   public static DigipassDevice load(byte[] staticVector, byte[] dynamicVector) throws DigipassException {
      DigipassDevice dev = loadStatic(staticVector);
      if(dynamicVector == null) {
         throw new DigipassException(-4004);
      }

      boolean shortForm = dev.settings.version <= 7;
      if(shortForm?dynamicVector.length != SHORT_LENGTH:dynamicVector.length < DYNAMIC_MIN || dynamicVector.length > DYNAMIC_MAX) {
         throw new DigipassException(-4005);
      }

      DeviceState state = dev.state;
      int flags = dynamicVector[0] & 255;
      state.status = flags & 3;
      state.platformBound = (flags & 4) != 0;
      state.eventMode = (flags & 8) != 0;
      state.passwordProtected = (flags & 16) != 0;
      state.pinAttemptsLeft = (dynamicVector[1] & 255) >> 4;
      state.activationAttemptsLeft = dynamicVector[1] & 15;
      String serial = new String(dynamicVector, 2, 10, StandardCharsets.US_ASCII);
      int zero = serial.indexOf(0);
      serial = zero < 0?serial:serial.substring(0, zero);
      if(serial.length() > 0) {
         dev.settings.serialNumber = serial;
      }

      System.arraycopy(dynamicVector, 12, state.primaryKey, 0, 16);
      System.arraycopy(dynamicVector, 28, state.secondaryKey, 0, 16);
      System.arraycopy(dynamicVector, 44, state.encryptedPin, 0, 8);
      Channel[] channels = dev.getChannels();
      if(shortForm) {
         state.storageVersion = 7;
         state.storageRevision = 7;
         state.keyVersion = 0;
         if(dev.channelCount > 0) {
            channels[0].enabled = (flags & 32) != 0;
            channels[0].pending = (flags & 64) != 0;
            channels[0].eventCounter = readNumber(dynamicVector, 52, 4);
         }
      } else {
         state.storageVersion = dynamicVector[52] & 255;
         state.storageRevision = dynamicVector[53] & 255;
         state.keyVersion = dynamicVector[54] & 255;
         state.deviceIndex = dynamicVector[55] & 255;
         state.counterLimit = (int)readNumber(dynamicVector, 56, 4);
         state.lastActivation = readNumber(dynamicVector, 60, 8);
         state.pinCheck = readNumber(dynamicVector, 68, 8);
         int records = dynamicVector[76] & 255;
         if(records != recordCount(dev) || 77 + records * 9 > dynamicVector.length) {
            throw new DigipassException(-4006);
         }

         for(int i = 0; i < records; ++i) {
            Channel channel = i < dev.channelCount?channels[i]:dev.specialChannel;
            int offset = 77 + i * 9;
            channel.enabled = (dynamicVector[offset] & 1) != 0;
            channel.pending = (dynamicVector[offset] & 2) != 0;
            channel.eventCounter = readNumber(dynamicVector, offset + 1, 8);
         }
      }

      return dev;
   }

   /**
    * The dynamic vector of the device's current state.
    */
   public static byte[] save(DigipassDevice dev) {
      DeviceState state = dev.state;
      boolean shortForm = dev.settings.version <= 7;
      Channel[] channels = dev.getChannels();
      int records = recordCount(dev);
      byte[] out = new byte[shortForm?SHORT_LENGTH:Math.max(DYNAMIC_MIN, 77 + records * 9)];
      int flags = state.status & 3 | (state.platformBound?4:0) | (state.eventMode?8:0) | (state.passwordProtected?16:0);
      if(shortForm && dev.channelCount > 0) {
         flags |= (channels[0].enabled?32:0) | (channels[0].pending?64:0);
         writeNumber(out, 52, 4, channels[0].eventCounter);
      }

      out[0] = (byte)flags;
      out[1] = (byte)((state.pinAttemptsLeft & 15) << 4 | state.activationAttemptsLeft & 15);
      byte[] serial = dev.settings.serialNumber == null?new byte[0]:dev.settings.serialNumber.getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(serial, 0, out, 2, Math.min(10, serial.length));
      System.arraycopy(state.primaryKey, 0, out, 12, 16);
      System.arraycopy(state.secondaryKey, 0, out, 28, 16);
      System.arraycopy(state.encryptedPin, 0, out, 44, 8);
      if(!shortForm) {
         out[52] = (byte)state.storageVersion;
         out[53] = (byte)state.storageRevision;
         out[54] = (byte)state.keyVersion;
         out[55] = (byte)state.deviceIndex;
         writeNumber(out, 56, 4, state.counterLimit);
         writeNumber(out, 60, 8, state.lastActivation);
         writeNumber(out, 68, 8, state.pinCheck);
         out[76] = (byte)records;
         for(int i = 0; i < records; ++i) {
            Channel channel = i < dev.channelCount?channels[i]:dev.specialChannel;
            int offset = 77 + i * 9;
            out[offset] = (byte)((channel.enabled?1:0) | (channel.pending?2:0));
            writeNumber(out, offset + 1, 8, channel.eventCounter);
         }
      }

      return out;
   }

   private static void readSetting(DigipassDevice dev, int tag, byte[] v) throws DigipassException {
      DeviceSettings s = dev.settings;
      switch(tag) {
      case 1:
         s.serialNumber = new String(v, StandardCharsets.US_ASCII);
         break;
      case 2:
         if(v.length != 16) {
            throw new DigipassException(-4002);
         }

         s.staticKey = v;
         break;
      case 3:
         s.recoveryMode = v[0] & 255;
         break;
      case 4:
         s.pinMinLength = v[0] & 255;
         s.pinMaxLength = v[1] & 255;
         break;
      case 5:
         int flags = (v[0] & 255) << 8 | v[1] & 255;
         s.hexadecimal = (flags & 1) != 0;
         s.checkDigit = (flags & 2) != 0;
         s.longCode = (flags & 4) != 0;
         s.longSecondaryCode = (flags & 8) != 0;
         s.multiDevice = (flags & 16) != 0;
         s.eventModeAllowed = (flags & 32) != 0;
         s.pinSupported = (flags & 64) != 0;
         s.weakPinCheck = (flags & 128) != 0;
         s.bindingRequired = (flags & 256) != 0;
         s.outputDigits = v[2] & 255;
         s.outputBitLength = v[3] & 255;
         break;
      case 6:
         s.productName = new String(v, StandardCharsets.US_ASCII);
         break;
      case 8:
         s.maxPinAttempts = v[0] & 255;
         s.maxActivationAttempts = v[1] & 255;
         break;
      case 11:
         s.protectionLevel = v[0] & 255;
         s.passwordPolicy = v[1] & 255;
         break;
      case 17:
         Channel channel = new Channel();
         channel.enabled = true;
         channel.pending = true;
         readChannel(channel, v);
         if(channel.index == SPECIAL_INDEX) {
            dev.specialChannel = channel;
         } else if(dev.channelCount < dev.getChannels().length) {
            dev.getChannels()[dev.channelCount++] = channel;
         } else {
            throw new DigipassException(-4002);
         }

         break;
      default:
         break;
      }
   }

   private static void readChannel(Channel channel, byte[] v) {
      Channel.Config c = channel.config;
      channel.index = v[0];
      int bits = v[1] & 255;
      c.visible = (bits & 1) != 0;
      c.counterEnabled = (bits & 2) != 0;
      c.extendedTime = (bits & 4) != 0;
      c.keyed = (bits & 8) != 0;
      c.responseOnly = (bits & 16) != 0;
      c.custom = (bits & 32) != 0;
      c.challengeRequired = (bits & 64) != 0;
      c.supported = (bits & 128) != 0;
      int pos = 2;
      while(pos + 1 < v.length) {
         int tag = v[pos];
         byte[] value = new byte[v[pos + 1] & 255];
         System.arraycopy(v, pos + 2, value, 0, value.length);
         pos += 2 + value.length;
         switch(tag) {
         case 18:
            channel.label = new String(value, StandardCharsets.US_ASCII);
            break;
         case 19:
            channel.kind = value[0] & 255;
            break;
         case 20:
            channel.fieldCount = value[0];
            channel.fieldLengths = new byte[channel.fieldCount];
            channel.fieldLimits = new byte[channel.fieldCount];
            System.arraycopy(value, 1, channel.fieldLengths, 0, channel.fieldCount);
            System.arraycopy(value, 1 + channel.fieldCount, channel.fieldLimits, 0, channel.fieldCount);
            break;
         case 21:
            c.timeStepExponent = value[0] & 255;
            break;
         case 22:
            c.options = value;
            break;
         case 23:
            channel.algorithm = value[0];
            break;
         case 24:
            channel.mode = value[0];
            break;
         case 25:
            channel.level = value[0];
            break;
         case 26:
            channel.format = value[0];
            break;
         case 27:
            channel.offset = value[0];
            break;
         case 28:
            c.limit = readNumber(value, 0, value.length);
            break;
         case 29:
            channel.secondary = (value[0] & 1) != 0;
            channel.enabled = (value[0] & 2) != 0;
            channel.pending = (value[0] & 4) != 0;
            break;
         default:
            break;
         }
      }
   }

   private static int recordCount(DigipassDevice dev) {
      return dev.channelCount + (dev.specialChannel.index == SPECIAL_INDEX?1:0);
   }

   private static long readNumber(byte[] src, int offset, int length) {
      long value = 0L;
      for(int i = 0; i < length; ++i) {
         value = value << 8 | (long)(src[offset + i] & 255);
      }

      return value;
   }

   private static void writeNumber(byte[] out, int offset, int length, long value) {
      for(int i = length - 1; i >= 0; --i) {
         out[offset + i] = (byte)value;
         value >>>= 8;
      }
   }
}
