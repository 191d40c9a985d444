package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a one-time password computation.
 */
public class SdkResponse extends SdkStatus {
   private String response;


   public SdkResponse(int returnCode, byte[] dynamicVector) {
      super(returnCode, dynamicVector);
   }

   public SdkResponse(int returnCode, String response, byte[] dynamicVector) {
      super(returnCode, dynamicVector);
      this.response = response;
   }

   public String getResponse() {
      return this.response;
   }
}
