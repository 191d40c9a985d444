package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import org.bouncycastle.crypto.params.DESParameters;

import java.security.SecureRandom;

/**
 * The server side of DigipassDevice.activate and activateParsed: the one writer of activation
 * codes, event reactivation codes (ERC) and activation data, and of the token secret they give.
 * <p>
 * Activation code: 8 random bytes with odd DES parity (16 for a long code), each 8-byte block
 * 3DES-CBC encrypted under the static key with the serial-number vector as IV. With an activation
 * password the static key of version 7 and lower is first replaced by its 3DES-ECB decryption
 * under the password key (the first 16 bytes of hash 2 of password2 + password1), and the code is
 * then 3DES encrypted under the password key (ECB up to version 7, CBC after). Decimal devices
 * write it with Encoding.Digits.hexToDecimal; a check digit over the last 7 serial characters and
 * the code ends it when the device has one.
 * <p>
 * ERC: one hex digit per counting channel (enabled, primary, with a counter) giving the length of
 * its new counter value, then the values in hex; with a password the values are encrypted under
 * the password key (version 7 and lower: padded to 32 bytes, 3DES-CBC; later: 3DES-CTR). A check
 * digit ends it (on the hex form up to version 7, on the text as written after).
 * <p>
 * Token secret: the first block as the device decrypts it, followed by the device's second MAC
 * when a channel is pending (8 zero bytes otherwise). The device keeps it under its user key in
 * DeviceState.primaryKey.
 */
public final class ActivationCodeWriter {
   private static final SecureRandom RANDOM = new SecureRandom();

   private ActivationCodeWriter() {
   }

   public static final class Codes {
      public String activationCode;
      public String erc;
      public byte[] secret;
   }

   /**
    * Codes for the device of this static vector and 10-character serial number. counters holds
    * the new counter of each counting channel, or is null for no ERC.
    */
   public static Codes write(byte[] staticVector, String serial, String password1, String password2, long[] counters) throws DigipassException {
      DigipassDevice dev = DeviceStore.loadStatic(staticVector);
      dev.settings.serialNumber = serial;
      boolean shortForm = dev.settings.version <= 7;
      boolean usePassword = !(StringUtils.isNullOrEmpty(password1) && StringUtils.isNullOrEmpty(password2));
      byte[] passwordKey = null;
      byte[] staticKey = dev.settings.staticKey;
      if(usePassword) {
         String text = (password2 == null?"":password2) + (password1 == null?"":password1);
         passwordKey = new byte[16];
         System.arraycopy(StringUtils.hash((byte)2, text.getBytes()).getOutput(), 0, passwordKey, 0, 16);
         if(shortForm) {
            staticKey = StringUtils.decrypt((byte)2, (byte)1, passwordKey, null, staticKey).getOutput();
         }
      }

      byte[] devSerial = serial.getBytes();
      byte[] iv = new byte[]{devSerial[0], devSerial[1], devSerial[2], (byte)(devSerial[3] + devSerial[4]), (byte)(devSerial[5] + devSerial[6]), (byte)(devSerial[7] + devSerial[8]), devSerial[8], devSerial[9]};
      int blocks = dev.settings.longCode?2:1;
      byte[] plain = new byte[8 * blocks];
      RANDOM.nextBytes(plain);
      DESParameters.setOddParity(plain);
      byte[] code = new byte[plain.length];
      for(int i = 0; i < blocks; ++i) {
         byte[] block = Encoding.Digits.extract(plain, 8 * i, 8);
         System.arraycopy(StringUtils.encrypt((byte)2, (byte)2, staticKey, iv, block).getOutput(), 0, code, 8 * i, 8);
      }

      Codes codes = new Codes();
      codes.secret = new byte[16];
      System.arraycopy(plain, 0, codes.secret, 0, 8);
      boolean pending = false;
      for(int i = 0; i < dev.channelCount; ++i) {
         pending |= dev.getChannels()[i].pending;
      }

      if(pending && blocks == 2) {
         System.arraycopy(plain, 8, codes.secret, 8, 8);
      } else if(pending) {
         byte[] second = StringUtils.encrypt((byte)2, (byte)2, staticKey, iv, Encoding.Digits.extract(code, 0, 8)).getOutput();
         if(shortForm) {
            DESParameters.setOddParity(second);
         }

         System.arraycopy(second, 0, codes.secret, 8, 8);
      }

      if(usePassword) {
         code = StringUtils.encrypt((byte)2, shortForm?(byte)1:(byte)2, passwordKey, null, code).getOutput();
      }

      String text = toText(dev, StringUtils.bytesToHex(code));
      if(dev.settings.checkDigit) {
         text += checkDigit(serial.substring(3) + text, dev.settings.hexadecimal);
      }

      codes.activationCode = text;
      if(counters != null) {
         codes.erc = erc(dev, counters, passwordKey);
      }

      return codes;
   }

   /**
    * The activation data that activateParsed reads: the static vector, the last 7 serial
    * characters (up to version 7 each one after a '0'), then the activation code.
    */
   public static String activationData(byte[] staticVector, String serial, String activationCode) {
      StringBuilder data = new StringBuilder(StringUtils.bytesToHex(staticVector));
      for(char c : serial.substring(3).toCharArray()) {
         data.append(staticVector[1] <= 7?"0":"").append(c);
      }

      return data.append(activationCode).toString();
   }

   private static String erc(DigipassDevice dev, long[] counters, byte[] passwordKey) {
      StringBuilder lengths = new StringBuilder();
      StringBuilder values = new StringBuilder();
      int counter = 0;
      for(int i = 0; i < dev.channelCount; ++i) {
         Channel channel = dev.getChannels()[i];
         if(channel.enabled && !channel.secondary && channel.config.counterEnabled) {
            String value = Long.toHexString(counters[counter++]).toUpperCase();
            lengths.append(Integer.toHexString(value.length()).toUpperCase());
            values.append(value);
         }
      }

      String body = values.toString();
      boolean shortForm = dev.settings.version <= 7;
      if(passwordKey != null) {
         if(shortForm) {
            while(body.length() < 64) {
               body += "0";
            }

            body = StringUtils.bytesToHex(StringUtils.encrypt((byte)2, (byte)2, passwordKey, null, StringUtils.hexToBytes(body)).getOutput());
         } else {
            boolean odd = body.length() % 2 != 0;
            body = StringUtils.bytesToHex(StringUtils.encrypt((byte)2, (byte)3, passwordKey, null, StringUtils.hexToBytes(odd?body + "0":body)).getOutput());
            body = odd?body.substring(0, body.length() - 1):body;
         }
      }

      String hex = lengths + body;
      if(shortForm) {
         return toText(dev, hex + checkDigit(hex, true));
      }

      String text = toText(dev, hex);
      return text + checkDigit(text, dev.settings.hexadecimal);
   }

   private static String toText(DigipassDevice dev, String hex) {
      return dev.settings.hexadecimal?hex:Encoding.Digits.hexToDecimal(hex);
   }

   private static char checkDigit(String text, boolean hexadecimal) {
      return (char)DigipassDevice.computeCheckDigit(text.getBytes(), text.length(), !hexadecimal);
   }
}
