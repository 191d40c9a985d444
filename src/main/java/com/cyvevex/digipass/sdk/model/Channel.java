package com.cyvevex.digipass.sdk.model;

/**
 * One application (channel) of a device: its settings from the static vector and its enabled,
 * pending and counter state from the dynamic vector.
 */
public class Channel {
   public byte index;
   public String label;
   public boolean enabled;
   public boolean secondary;
   public boolean pending;
   public long eventCounter;
   public byte fieldCount;
   /** Minimum length of each data field. */
   public byte[] fieldLengths = new byte[0];
   /** Maximum length of each data field. */
   public byte[] fieldLimits = new byte[0];
   /** 1 to 4. */
   public int kind;
   public byte mode;
   public byte level;
   public byte format;
   public byte offset;
   public byte algorithm;
   public Config config = new Config();


   public static class Config {
      public boolean visible;
      public boolean counterEnabled;
      public boolean extendedTime;
      public boolean keyed;
      public boolean responseOnly;
      public boolean custom;
      public boolean challengeRequired;
      public boolean supported;
      public byte[] options = new byte[0];
      /** The time step is 8 << exponent (15 << (exponent % 8) with extended time above 7). */
      public int timeStepExponent;
      public long limit;
   }
}
