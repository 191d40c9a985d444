package com.cyvevex.digipass.sdk.model;

/**
 * An SDK failure carrying its negative return code.
 */
public class DigipassException extends Exception {
   private final int errorCode;


   public DigipassException(int errorCode) {
      super("SDK error " + errorCode);
      this.errorCode = errorCode;
   }

   public int getErrorCode() {
      return this.errorCode;
   }
}
