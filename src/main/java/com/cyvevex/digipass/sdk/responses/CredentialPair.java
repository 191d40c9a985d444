package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a response or signature computation: the code shown to the user (first) and the
 * host code (second, null when the device has none).
 */
public class CredentialPair extends SdkStatus {
   private String first;
   private String second;


   public CredentialPair(int returnCode, byte[] dynamicVector) {
      super(returnCode, dynamicVector);
   }

   public CredentialPair(int returnCode, String first, String second, byte[] dynamicVector) {
      super(returnCode, dynamicVector);
      this.first = first;
      this.second = second;
   }

   public String getFirst() {
      return this.first;
   }

   public String getSecond() {
      return this.second;
   }
}
