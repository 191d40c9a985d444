/*
 * Collects a stored device's settings, state and per-application details in plain fields that are
 * filled one by one through setters and read back through getters. Both constructors pass only the
 * return code (and error) to SdkStatus, so each field keeps its Java default (0, false or null)
 * until its setter runs. Most numeric setters take a long and narrow it to int, and some getters
 * narrow further to byte. Applications are kept as SdkApplication entries, each a similar holder
 * of one channel's settings.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * What DigipassDevice.getDeviceInfo reads from a stored device: its settings, state and one
 * entry per application.
 */
public class DeviceInfoResponse extends SdkStatus {
   private int version;
   private int status;
   private String serialNumber;
   private String productName;
   private boolean platformBound;
   private boolean pinSupported;
   private int pinMinLength;
   private int pinMaxLength;
   private boolean weakPinCheck;
   private boolean lockOnFailure;
   private int maxPinAttempts;
   private int pinAttemptsLeft;
   private int maxActivationAttempts;
   private int activationAttemptsLeft;
   private boolean eventModeAvailable;
   private boolean longCode;
   private boolean longSecondaryCode;
   private boolean hexadecimal;
   private boolean checkDigit;
   private long timestamp;
   private byte[] staticKey;
   private int protectionLevel;
   private int passwordPolicy;
   private boolean bindingRequired;
   private int storageVersion;
   private int storageRevision;
   private int keyVersion;
   private boolean eventMode;
   private long counterLimit;
   private boolean multiDevice;
   private SdkApplication specialChannel;
   private int outputBitLength;
   private int deviceIndex;
   private long lastActivation;
   private boolean passwordProtected;
   private long pinCheck;
   private SdkApplication[] channels;


   /**
    * Used alone, this constructor leaves every field at its default, so a 0 or false read later
    * may mean the setter never ran rather than a real value.
    */
   public DeviceInfoResponse(int returnCode) {
      super(returnCode);
   }

   public DeviceInfoResponse(int returnCode, Throwable error) {
      super(returnCode, error);
   }

   public int getVersion() {
      return this.version;
   }

   /**
    * The cast keeps only the low 32 bits: 4294967297L is stored as 1, while values from 0 up to
    * Integer.MAX_VALUE pass unchanged. The other long setters that narrow to int behave the same
    * way.
    */
   public void setVersion(long version) {
      this.version = (int)version;
   }

   /**
    * 0 new, 1 or 3 awaiting an activation response, 2 locked.
    */
   public int getStatus() {
      return this.status;
   }

   /**
    * Narrowed like setVersion. getStatus then returns the stored int as is, so a code outside the
    * documented 0 to 3 passes through unchanged.
    */
   public void setStatus(long status) {
      this.status = (int)status;
   }

   public String getSerialNumber() {
      return this.serialNumber;
   }

   public void setSerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public void setProductName(String productName) {
      this.productName = productName;
   }

   public boolean isPlatformBound() {
      return this.platformBound;
   }

   public void setPlatformBound(boolean platformBound) {
      this.platformBound = platformBound;
   }

   public boolean isPinSupported() {
      return this.pinSupported;
   }

   public void setPinSupported(boolean pinSupported) {
      this.pinSupported = pinSupported;
   }

   public int getPinMinLength() {
      return this.pinMinLength;
   }

   public void setPinMinLength(long pinMinLength) {
      this.pinMinLength = (int)pinMinLength;
   }

   public int getPinMaxLength() {
      return this.pinMaxLength;
   }

   public void setPinMaxLength(long pinMaxLength) {
      this.pinMaxLength = (int)pinMaxLength;
   }

   public void setWeakPinCheck(boolean weakPinCheck) {
      this.weakPinCheck = weakPinCheck;
   }

   public boolean isLockOnFailure() {
      return this.lockOnFailure;
   }

   public void setLockOnFailure(boolean lockOnFailure) {
      this.lockOnFailure = lockOnFailure;
   }

   public void setMaxPinAttempts(long maxPinAttempts) {
      this.maxPinAttempts = (int)maxPinAttempts;
   }

   /**
    * The stored int is cut to a byte on the way out, so a stored 200 reads as -56. Counts from 0
    * to 127 come back unchanged.
    */
   public byte getPinAttemptsLeft() {
      return (byte)this.pinAttemptsLeft;
   }

   public void setPinAttemptsLeft(long pinAttemptsLeft) {
      this.pinAttemptsLeft = (int)pinAttemptsLeft;
   }

   public void setMaxActivationAttempts(long maxActivationAttempts) {
      this.maxActivationAttempts = (int)maxActivationAttempts;
   }

   public void setActivationAttemptsLeft(long activationAttemptsLeft) {
      this.activationAttemptsLeft = (int)activationAttemptsLeft;
   }

   public boolean isEventModeAvailable() {
      return this.eventModeAvailable;
   }

   public void setEventModeAvailable(boolean eventModeAvailable) {
      this.eventModeAvailable = eventModeAvailable;
   }

   public boolean isLongCode() {
      return this.longCode;
   }

   public void setLongCode(boolean longCode) {
      this.longCode = longCode;
   }

   public boolean isLongSecondaryCode() {
      return this.longSecondaryCode;
   }

   public void setLongSecondaryCode(boolean longSecondaryCode) {
      this.longSecondaryCode = longSecondaryCode;
   }

   public boolean isHexadecimal() {
      return this.hexadecimal;
   }

   public void setHexadecimal(boolean hexadecimal) {
      this.hexadecimal = hexadecimal;
   }

   public boolean isCheckDigit() {
      return this.checkDigit;
   }

   public void setCheckDigit(boolean checkDigit) {
      this.checkDigit = checkDigit;
   }

   /**
    * Device clock in seconds when the information was read.
    */
   public long getGmtTime() {
      // Returns the value given to setTimestamp; the getter and setter name the same field
      // differently.
      return this.timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public byte[] getStaticKey() {
      return this.staticKey;
   }

   public void setStaticKey(byte[] staticKey) {
      this.staticKey = staticKey;
   }

   public void setProtectionLevel(long protectionLevel) {
      this.protectionLevel = (int)protectionLevel;
   }

   public void setPasswordPolicy(long passwordPolicy) {
      this.passwordPolicy = (int)passwordPolicy;
   }

   public boolean isBindingRequired() {
      return this.bindingRequired;
   }

   public void setBindingRequired(boolean bindingRequired) {
      this.bindingRequired = bindingRequired;
   }

   /**
    * Narrowed to byte like getPinAttemptsLeft, so only the low 8 bits of the int kept by
    * setStorageVersion come back.
    */
   public byte getStorageVersion() {
      return (byte)this.storageVersion;
   }

   public void setStorageVersion(long storageVersion) {
      this.storageVersion = (int)storageVersion;
   }

   public void setStorageRevision(long storageRevision) {
      this.storageRevision = (int)storageRevision;
   }

   public void setKeyVersion(long keyVersion) {
      this.keyVersion = (int)keyVersion;
   }

   public void setEventMode(boolean eventMode) {
      this.eventMode = eventMode;
   }

   public void setCounterLimit(long counterLimit) {
      this.counterLimit = counterLimit;
   }

   /**
    * A multi-device instance carries a sequence number (its device index).
    */
   public boolean hasSequenceNumber() {
      // Reads the flag set by setMultiDevice. When it is false, getSequenceNumber still returns
      // whatever deviceIndex holds, which is 0 if setDeviceIndex never ran.
      return this.multiDevice;
   }

   public void setMultiDevice(boolean multiDevice) {
      this.multiDevice = multiDevice;
   }

   public void setSpecialChannel(SdkApplication specialChannel) {
      this.specialChannel = specialChannel;
   }

   public void setOutputBitLength(long outputBitLength) {
      this.outputBitLength = (int)outputBitLength;
   }

   /**
    * deviceIndex is narrowed twice, from long to int in setDeviceIndex and from int to byte here,
    * so an index of 300 reads as 44.
    */
   public byte getSequenceNumber() {
      return (byte)this.deviceIndex;
   }

   public void setDeviceIndex(long deviceIndex) {
      this.deviceIndex = (int)deviceIndex;
   }

   public void setLastActivation(long lastActivation) {
      this.lastActivation = lastActivation;
   }

   public void setPasswordProtected(boolean passwordProtected) {
      this.passwordProtected = passwordProtected;
   }

   public void setPinCheck(long pinCheck) {
      this.pinCheck = pinCheck;
   }

   /**
    * Returns the very array passed to setChannels, not a copy, so changes made to it or to its
    * entries show through this response.
    */
   public SdkApplication[] getApplications() {
      return this.channels;
   }

   public void setChannels(SdkApplication[] channels) {
      this.channels = channels;
   }

   /**
    * One application (channel) of the device.
    */
   public static class SdkApplication {
      private byte index;
      private String label;
      private boolean enabled;
      private boolean secondary;
      private long mode;
      private long level;
      private long format;
      private byte fieldCount;
      private byte[] fieldLengths;
      private byte[] fieldLimits;
      private long eventCounter;
      private long offset;
      private boolean visible;
      private boolean counterEnabled;
      private long algorithm;
      private byte[] options;
      private int timeStep;
      private String kindName;
      private boolean keyed;


      public byte getIndex() {
         return this.index;
      }

      /**
       * The long is cast straight to byte, so only its low 8 bits survive: 257 is stored as 1, and
       * 128 reads back from getIndex as -128.
       */
      public void setIndex(long index) {
         this.index = (byte)index;
      }

      public void setLabel(String label) {
         this.label = label;
      }

      /**
       * Reports the enabled flag set through setEnabled.
       */
      public boolean isActive() {
         return this.enabled;
      }

      public void setEnabled(boolean enabled) {
         this.enabled = enabled;
      }

      public void setSecondary(boolean secondary) {
         this.secondary = secondary;
      }

      public void setMode(long mode) {
         this.mode = mode;
      }

      public void setLevel(long level) {
         this.level = level;
      }

      public void setFormat(long format) {
         this.format = format;
      }

      public byte getDataFieldCount() {
         return this.fieldCount;
      }

      /**
       * Narrowed to byte like setIndex. The count is stored separately from the two length arrays,
       * which have their own setters.
       */
      public void setFieldCount(long fieldCount) {
         this.fieldCount = (byte)fieldCount;
      }

      /**
       * Minimum length of each data field.
       */
      public byte[] getDataFieldMinLengths() {
         return this.fieldLengths;
      }

      /**
       * The array is stored and returned by getDataFieldMinLengths as the same object, without a
       * copy; setFieldLimits handles the maximum lengths the same way.
       */
      public void setFieldLengths(byte[] fieldLengths) {
         this.fieldLengths = fieldLengths;
      }

      /**
       * Maximum length of each data field.
       */
      public byte[] getDataFieldMaxLengths() {
         return this.fieldLimits;
      }

      public void setFieldLimits(byte[] fieldLimits) {
         this.fieldLimits = fieldLimits;
      }

      /**
       * The counter keeps the full long as given, unlike index and fieldCount, which are narrowed
       * to byte.
       */
      public long getEventCounter() {
         return this.eventCounter;
      }

      public void setEventCounter(long eventCounter) {
         this.eventCounter = eventCounter;
      }

      public void setOffset(long offset) {
         this.offset = offset;
      }

      public boolean isVisible() {
         return this.visible;
      }

      public void setVisible(boolean visible) {
         this.visible = visible;
      }

      /**
       * An application with a counter computes event-based codes (DigipassSdk).
       */
      public boolean isEventBased() {
         return this.counterEnabled;
      }

      /**
       * Without a counter the codes follow the clock (DigipassSdk).
       */
      public boolean isTimeBased() {
         // This is the exact negation of isEventBased, so each application reports exactly one of
         // the two modes. An entry whose setCounterEnabled never ran counts as time-based.
         return !this.counterEnabled;
      }

      public void setCounterEnabled(boolean counterEnabled) {
         this.counterEnabled = counterEnabled;
      }

      public void setAlgorithm(long algorithm) {
         this.algorithm = algorithm;
      }

      public void setOptions(byte[] options) {
         this.options = options;
      }

      public void setTimeStep(int timeStep) {
         this.timeStep = timeStep;
      }

      public void setKindName(String kindName) {
         this.kindName = kindName;
      }

      public void setKeyed(boolean keyed) {
         this.keyed = keyed;
      }
   }
}
