package com.cyvevex.digipass.sdk.responses;

/**
 * Result of an activation: the new dynamic vector and, for a multi-device licence activation,
 * the derivation code the instance produced.
 */
public class ActivationResponse extends SdkStatus {
   private int status;
   private int attemptsLeft;
   private byte[] staticVector;
   private String derivationCode;


   public ActivationResponse(int returnCode) {
      super(returnCode);
   }

   public ActivationResponse(int returnCode, Throwable error) {
      super(returnCode, error);
   }

   public ActivationResponse(int returnCode, int status, byte[] dynamicVector, int attemptsLeft) {
      super(returnCode, dynamicVector);
      this.status = status;
      this.attemptsLeft = attemptsLeft;
   }

   public ActivationResponse(int returnCode, byte[] dynamicVector, String derivationCode) {
      super(returnCode, dynamicVector);
      this.derivationCode = derivationCode;
   }

   /**
    * Device status after the call (0 new, 1 or 3 awaiting a response, 2 locked).
    */
   public int getStatus() {
      return this.status;
   }

   /**
    * Activation attempts left after a failed activation code.
    */
   public int getAttemptsLeft() {
      return this.attemptsLeft;
   }

   public byte[] getStaticVector() {
      return this.staticVector;
   }

   public void setStaticVector(byte[] staticVector) {
      this.staticVector = staticVector;
   }

   public String getDerivationCode() {
      return this.derivationCode;
   }
}
