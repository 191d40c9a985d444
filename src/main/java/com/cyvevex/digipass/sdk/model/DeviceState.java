package com.cyvevex.digipass.sdk.model;

/**
 * The device's changing state, kept in the dynamic vector (DeviceStore).
 */
public class DeviceState {
   /** 0 new, 1 or 3 awaiting an activation response, 2 locked. */
   public int status;
   public int storageVersion;
   public int storageRevision;
   public int keyVersion;
   /** 16 bytes each: the token secrets wrapped under the user key. */
   public byte[] primaryKey = new byte[16];
   public byte[] secondaryKey = new byte[16];
   public byte[] primarySecret;
   public byte[] secondarySecret;
   /** 8-byte password verifier, zero when no password is set (DevicePassword). */
   public byte[] encryptedPin = new byte[8];
   public byte[] storageKey;
   public byte[] sessionKey;
   public byte[] deviceKey;
   public int pinAttemptsLeft;
   public int activationAttemptsLeft;
   public boolean platformBound;
   public boolean eventMode;
   public boolean passwordProtected;
   public int counterLimit;
   /** Instance number of a multi-device instance (5 bits). */
   public int deviceIndex;
   public long lastActivation;
   /** Time in seconds of the last password check that passed. */
   public long pinCheck;
}
