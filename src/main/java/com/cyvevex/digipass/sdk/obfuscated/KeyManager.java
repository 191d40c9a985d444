package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The user key that wraps a device's secrets: the first 16 bytes of hash 2 over the platform
 * data (card bytes, then the 4-byte device id), the serial number and the platform key string,
 * absent parts taken as empty. The same inputs always give the same key.
 */
public final class KeyManager {

   private KeyManager() {
   }

   /**
    * A device id is an index into the platform's devices and cannot be negative.
    */
   static void validatePlatformData(byte[] card, int devId) throws DigipassException {
      if(devId < 0) {
         throw new DigipassException(-4079);
      }
   }

   public static KeyResult deriveKey(byte[] card, int devId, DigipassDevice dev, String key) {
      ByteArrayOutputStream input = new ByteArrayOutputStream();
      if(card != null) {
         input.write(card, 0, card.length);
      }

      input.write(devId >> 24);
      input.write(devId >> 16);
      input.write(devId >> 8);
      input.write(devId);
      byte[] serial = (dev.settings.serialNumber == null?"":dev.settings.serialNumber).getBytes(StandardCharsets.US_ASCII);
      input.write(serial, 0, serial.length);
      byte[] keyBytes = (key == null?"":key).getBytes(StandardCharsets.UTF_8);
      input.write(keyBytes, 0, keyBytes.length);
      byte[] data = input.toByteArray();
      byte[] digest = StringUtils.hash((byte)2, data).getOutput();
      byte[] userKey = new byte[16];
      System.arraycopy(digest, 0, userKey, 0, 16);
      StringUtils.wipe(digest);
      StringUtils.wipe(data);
      return new KeyResult(0, userKey);
   }

   /**
    * Keeps the device key in the device's state: the first 16 bytes of the seed when one is
    * given, else 16 bytes of the chip data from chipOffset, else the key derived from the card
    * data.
    */
   static void setupKey(DigipassDevice dev, byte[] card, int devId, byte[] chip, int chipOffset, byte[] seed, String key) {
      byte[] deviceKey = new byte[16];
      if(seed != null) {
         System.arraycopy(seed, 0, deviceKey, 0, 16);
      } else if(chip != null) {
         System.arraycopy(chip, chipOffset, deviceKey, 0, 16);
      } else {
         deviceKey = deriveKey(card, devId, dev, key).key;
      }

      StringUtils.wipe(dev.state.deviceKey);
      dev.state.deviceKey = deviceKey;
   }

   public static final class KeyResult {
      private final int returnCode;
      public byte[] key;


      public KeyResult(int returnCode, byte[] key) {
         this.returnCode = returnCode;
         this.key = key;
      }

      public int getReturnCode() {
         return this.returnCode;
      }
   }
}
