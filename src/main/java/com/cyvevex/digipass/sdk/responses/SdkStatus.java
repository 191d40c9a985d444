package com.cyvevex.digipass.sdk.responses;

/**
 * Base of every SDK result: a return code (0 on success, a negative SDK code otherwise) and,
 * when the call changed the device state, the new dynamic vector, which callers store before
 * they look at the code.
 */
public class SdkStatus {
   private final int returnCode;
   private final Throwable error;
   protected byte[] dynamicVector;


   public SdkStatus(int returnCode) {
      this(returnCode, (Throwable)null);
   }

   public SdkStatus(int returnCode, Throwable error) {
      this.returnCode = returnCode;
      this.error = error;
   }

   public SdkStatus(int returnCode, byte[] dynamicVector) {
      this(returnCode, (Throwable)null);
      this.dynamicVector = dynamicVector;
   }

   public int getReturnCode() {
      return this.returnCode;
   }

   /**
    * Null when the call left no device state behind.
    */
   public byte[] getDynamicVector() {
      return this.dynamicVector;
   }

   /**
    * The unexpected failure behind a -4999 code, or null.
    */
   public Throwable getError() {
      return this.error;
   }
}
