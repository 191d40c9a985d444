package com.cyvevex.digipass.sdk.utils.utilities.messages;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.parsing.MessageParseResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A secure message as it travels (scanned or sent by the server): the hex text of
 * header(1) = 0x01, kind(1) (0 licence activation or signature, 1 instance activation,
 * 2 deactivation, 3 transaction), flags(1) (bit 0: the payload is encrypted), sequence(2),
 * identifier length(1) and identifier (ASCII serial or licence name), nonce(8), payload
 * length(2) and payload, then a MAC(8): the first 8 bytes of HMAC-SHA256 over all the bytes
 * before it, under the message key (the static key for kind 0, the token secret for the other
 * kinds), computed and checked by DigipassSdk. parse is the one reader and format the one
 * writer. The payload is read as UTF-8 text, or as hex when encrypted.
 * <p>
 * Parser codes: -4213 no message, -4214 not an even-length hex text, -4215 a layout that does
 * not add up (bad header, lengths past the end, bytes left over); -4299 anything unexpected.
 */
public class RawMessage {
   public static final int ENCRYPTED = 1;

   public String raw;
   public String identifier;
   /** Hex of the 8 MAC bytes. */
   public String mac;
   public int kind;
   public String payload;
   public int flags;
   /** Hex of the header byte. */
   public String header;
   /** Hex of the 8 nonce bytes. */
   public String nonce;
   public int sequence;


   public static MessageParseResult parse(String text) {
      try {
         if(StringUtils.isNullOrEmpty(text)) {
            return new MessageParseResult(-4213, null, null);
         } else if(text.length() % 2 != 0 || !StringUtils.isHex(text)) {
            return new MessageParseResult(-4214, null, null);
         }

         byte[] bytes = StringUtils.hexToBytes(text);
         // header, kind, flags, sequence, identifier length: 6 bytes; nonce 8, payload length 2,
         // MAC 8.
         if(bytes.length < 24 || bytes[0] != 1) {
            return new MessageParseResult(-4215, null, null);
         }

         RawMessage message = new RawMessage();
         message.raw = text;
         message.header = text.substring(0, 2);
         message.kind = bytes[1] & 255;
         message.flags = bytes[2] & 255;
         message.sequence = (bytes[3] & 255) << 8 | bytes[4] & 255;
         int idLength = bytes[5] & 255;
         int pos = 6 + idLength;
         if(pos + 10 > bytes.length) {
            return new MessageParseResult(-4215, null, null);
         }

         message.identifier = new String(bytes, 6, idLength, StandardCharsets.US_ASCII);
         message.nonce = text.substring(pos * 2, (pos + 8) * 2);
         pos += 8;
         int payloadLength = (bytes[pos] & 255) << 8 | bytes[pos + 1] & 255;
         pos += 2;
         if(pos + payloadLength + 8 != bytes.length) {
            return new MessageParseResult(-4215, null, null);
         }

         message.payload = (message.flags & ENCRYPTED) != 0?text.substring(pos * 2, (pos + payloadLength) * 2):new String(bytes, pos, payloadLength, StandardCharsets.UTF_8);
         message.mac = text.substring((pos + payloadLength) * 2);
         return new MessageParseResult(0, message, null);
      } catch (RuntimeException exception) {
         return new MessageParseResult(-4299, null, exception);
      }
   }

   /**
    * The bytes the MAC covers, as the hex text they travel in.
    */
   public String formatBody() {
      byte[] id = this.identifier.getBytes(StandardCharsets.US_ASCII);
      byte[] body = (this.flags & ENCRYPTED) != 0?StringUtils.hexToBytes(this.payload):this.payload.getBytes(StandardCharsets.UTF_8);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(1);
      out.write(this.kind);
      out.write(this.flags);
      out.write(this.sequence >> 8);
      out.write(this.sequence);
      out.write(id.length);
      out.write(id, 0, id.length);
      byte[] nonceBytes = StringUtils.hexToBytes(this.nonce);
      out.write(nonceBytes, 0, 8);
      out.write(body.length >> 8);
      out.write(body.length);
      out.write(body, 0, body.length);
      return StringUtils.bytesToHex(out.toByteArray());
   }

   /**
    * The message text: formatBody followed by the MAC (16 hex characters) set in mac
    * (DigipassSdk.signMessage computes it).
    */
   public String format() {
      return formatBody() + this.mac;
   }
}
