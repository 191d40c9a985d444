package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a change to the stored device: the new dynamic vector.
 */
public class UpdateResponse extends SdkStatus {

   public UpdateResponse(int returnCode) {
      super(returnCode);
   }

   public UpdateResponse(int returnCode, Throwable error) {
      super(returnCode, error);
   }

   public UpdateResponse(int returnCode, byte[] dynamicVector) {
      super(returnCode, dynamicVector);
   }
}
