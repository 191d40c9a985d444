package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.nio.charset.StandardCharsets;

/**
 * The user's password on a loaded device. Only a verifier is kept (DeviceState.encryptedPin):
 * the first 8 bytes of AES-ECB under the user key (KeyManager.deriveKey) of the first 16 bytes
 * of hash 2 of the password. Wrong tries are counted in pinAttemptsLeft, which the caller saves
 * with DeviceStore.save; the try that uses up the last one locks the device (status 2) until it
 * is activated again. A maximum of 0 tries counts nothing.
 */
public final class DevicePassword {

   private DevicePassword() {
   }

   /**
    * -4025 empty, -4026 shorter than the minimum, -4027 longer than a non-zero maximum, -4028
    * weak when the device checks it (one repeated character, or a run going up or down by one).
    */
   public static int checkRules(DigipassDevice dev, String password) {
      if(StringUtils.isNullOrEmpty(password)) {
         return -4025;
      } else if(password.length() < dev.settings.pinMinLength) {
         return -4026;
      } else if(dev.settings.pinMaxLength > 0 && password.length() > dev.settings.pinMaxLength) {
         return -4027;
      } else if(dev.settings.weakPinCheck && isWeak(password)) {
         return -4028;
      }

      return 0;
   }

   /**
    * Sets a new password after the rules pass and refills the tries.
    */
   public static int set(DigipassDevice dev, String password, byte[] userKey) {
      int errCode = checkRules(dev, password);
      if(errCode != 0) {
         return errCode;
      }

      byte[] verifier = verifier(password, userKey);
      System.arraycopy(verifier, 0, dev.state.encryptedPin, 0, 8);
      StringUtils.wipe(verifier);
      dev.state.passwordProtected = true;
      dev.state.pinAttemptsLeft = dev.settings.maxPinAttempts;
      return 0;
   }

   /**
    * 0 and the tries refilled when the password matches (or none is set); -4029 and one try
    * less when it does not; -4030 when that was the last try or the device is already locked.
    */
   public static int verify(DigipassDevice dev, String password, byte[] userKey) {
      if(!dev.state.passwordProtected) {
         return 0;
      }

      boolean counted = dev.settings.maxPinAttempts > 0;
      if(dev.state.status == 2 || counted && dev.state.pinAttemptsLeft <= 0) {
         return -4030;
      }

      byte[] verifier = verifier(password == null?"":password, userKey);
      boolean match = true;
      for(int i = 0; i < 8; ++i) {
         match &= verifier[i] == dev.state.encryptedPin[i];
      }

      StringUtils.wipe(verifier);
      if(match) {
         dev.state.pinAttemptsLeft = dev.settings.maxPinAttempts;
         dev.state.pinCheck = System.currentTimeMillis() / 1000L;
         return 0;
      } else if(!counted) {
         return -4029;
      }

      if(--dev.state.pinAttemptsLeft > 0) {
         return -4029;
      }

      dev.state.status = 2;
      return -4030;
   }

   /**
    * The new password's rules first (no try is used), then the old password, then the change.
    */
   public static int change(DigipassDevice dev, String oldPassword, String newPassword, byte[] userKey) {
      int errCode = checkRules(dev, newPassword);
      if(errCode == 0) {
         errCode = verify(dev, oldPassword, userKey);
      }

      return errCode != 0?errCode:set(dev, newPassword, userKey);
   }

   private static boolean isWeak(String password) {
      boolean same = true;
      boolean up = true;
      boolean down = true;
      for(int i = 1; i < password.length(); ++i) {
         int step = password.charAt(i) - password.charAt(i - 1);
         same &= step == 0;
         up &= step == 1;
         down &= step == -1;
      }

      return same || up || down;
   }

   private static byte[] verifier(String password, byte[] userKey) {
      byte[] digest = StringUtils.hash((byte)2, password.getBytes(StandardCharsets.UTF_8)).getOutput();
      byte[] block = new byte[16];
      System.arraycopy(digest, 0, block, 0, 16);
      byte[] encrypted = StringUtils.encrypt((byte)3, (byte)1, userKey, null, block).getOutput();
      StringUtils.wipe(digest);
      StringUtils.wipe(block);
      return encrypted;
   }
}
