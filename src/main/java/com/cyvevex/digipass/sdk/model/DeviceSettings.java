package com.cyvevex.digipass.sdk.model;

/**
 * The device's fixed settings, read from the static vector (DeviceStore).
 */
public class DeviceSettings {
   /** Format version: 7 and lower is the short form. */
   public byte version;
   /** Ten characters once activated; the static vector may hold only the 3-character prefix. */
   public String serialNumber;
   public String productName;
   /** 16-byte 3DES key of the activation MACs. */
   public byte[] staticKey;
   public boolean hexadecimal;
   public boolean checkDigit;
   public boolean longCode;
   public boolean longSecondaryCode;
   public boolean multiDevice;
   public boolean eventModeAllowed;
   public boolean pinSupported;
   public boolean weakPinCheck;
   public boolean bindingRequired;
   public int maxPinAttempts;
   public int maxActivationAttempts;
   /** 0 locks and wipes the device when the activation attempts run out. */
   public int recoveryMode;
   public int outputDigits;
   public int outputBitLength;
   public int pinMinLength;
   public int pinMaxLength;
   public int protectionLevel;
   public int passwordPolicy;
}
