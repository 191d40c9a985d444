package com.cyvevex.digipass.sdk.model;

/**
 * A parsed secure message (licence or instance activation, deactivation, transaction), as
 * DigipassDevice.parseMessage builds it from the parser's raw message.
 */
public class ActivationMessage {
   /** Whole message text. */
   public String raw;
   /** Serial number (licence name) the message is meant for. */
   public String identifier;
   public String mac;
   /** Message type: 0 licence activation, 1 instance activation, 2 deactivation, 3 transaction. */
   public int kind;
   /** Body text. */
   public String payload;
   public int flags;
   public String header;
   public String nonce;
   public int sequence;
   /** The body must be opened with DigipassSdk.processMessage before use. */
   public boolean encrypted;
   /** Application the message is signed with. */
   public int applicationIndex;
   /** Set by DigipassSdk.deriveKey. */
   public String notificationIdentifier;
}
