package com.cyvevex.digipass.sdk.utils.utilities.parsing;

import com.cyvevex.digipass.sdk.utils.utilities.messages.RawMessage;

/**
 * Outcome of StringUtils.parseMessage: 0 and the message, or the parser's error code.
 */
public final class MessageParseResult {
   private final int errorCode;
   private final RawMessage message;
   private final Throwable error;


   public MessageParseResult(int errorCode, RawMessage message, Throwable error) {
      this.errorCode = errorCode;
      this.message = message;
      this.error = error;
   }

   public int getErrorCode() {
      return this.errorCode;
   }

   public RawMessage getMessage() {
      return this.message;
   }

   /**
    * The unexpected failure behind a code outside -4213 to -4215, or null.
    */
   public Throwable getError() {
      return this.error;
   }
}
