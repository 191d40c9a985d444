/*
 * Keeps a return code and an optional ActivationMessage; the one-argument constructor leaves the
 * message null, so getActivationMessage returns null unless the two-argument constructor was used.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.model.ActivationMessage;

/**
 * Result of a key derivation: a message carrying what was derived.
 */
public class ActivationResult extends SdkStatus {
   private ActivationMessage activationMessage;


   public ActivationResult(int returnCode) {
      super(returnCode);
   }

   public ActivationResult(int returnCode, ActivationMessage activationMessage) {
      super(returnCode);
      this.activationMessage = activationMessage;
   }

   public ActivationMessage getActivationMessage() {
      return this.activationMessage;
   }
}
