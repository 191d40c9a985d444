package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a password check: the tries left after it.
 */
public class ReturnResult extends SdkStatus {
   private final int remainingTries;


   public ReturnResult(int returnCode, byte[] dynamicVector, int remainingTries) {
      super(returnCode, dynamicVector);
      this.remainingTries = remainingTries;
   }

   public int getRemainingTries() {
      return this.remainingTries;
   }
}
