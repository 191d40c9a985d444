package com.cyvevex.digipass.sdk.responses;

/**
 * Result of opening a message body.
 */
public class ValueResult extends SdkStatus {
   private String result;


   public ValueResult(int returnCode) {
      super(returnCode);
   }

   public ValueResult(int returnCode, String result) {
      super(returnCode);
      this.result = result;
   }

   public String getResult() {
      return this.result;
   }
}
