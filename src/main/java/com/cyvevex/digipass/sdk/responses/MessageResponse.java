package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.model.ActivationMessage;

/**
 * Result of parsing a secure message.
 */
public class MessageResponse extends SdkStatus {
   private ActivationMessage message;


   public MessageResponse(int returnCode) {
      super(returnCode);
   }

   public MessageResponse(int returnCode, Throwable error) {
      super(returnCode, error);
   }

   public MessageResponse(int returnCode, ActivationMessage message) {
      super(returnCode);
      this.message = message;
   }

   public ActivationMessage getMessage() {
      return this.message;
   }
}
