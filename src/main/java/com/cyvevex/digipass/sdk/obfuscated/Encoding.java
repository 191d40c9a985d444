package com.cyvevex.digipass.sdk.obfuscated;

/**
 * Digit and byte conversions of the engine.
 */
public final class Encoding {

   private Encoding() {
   }

   /**
    * Decimal codes stand for hex: each group of 5 decimal digits is a number below 65536 written
    * as 4 hex digits, so 20 digits give 16 hex digits (one 8-byte block). A last group of k < 5
    * digits gives max(1, k - 1) hex digits. hexToDecimal is the writer's inverse.
    */
   public static final class Digits {

      private Digits() {
      }

      public static String decimalToHex(String decimal) {
         StringBuilder hex = new StringBuilder();
         for(int start = 0; start < decimal.length(); start += 5) {
            String group = decimal.substring(start, Math.min(start + 5, decimal.length()));
            int width = group.length() == 5?4:Math.max(1, group.length() - 1);
            String digits = Integer.toHexString(Integer.parseInt(group)).toUpperCase();
            // A group too large for its width keeps its low digits: the code is then simply wrong.
            digits = digits.length() > width?digits.substring(digits.length() - width):digits;
            for(int i = digits.length(); i < width; ++i) {
               hex.append('0');
            }

            hex.append(digits);
         }

         return hex.toString();
      }

      public static String hexToDecimal(String hex) {
         StringBuilder decimal = new StringBuilder();
         for(int start = 0; start < hex.length(); start += 4) {
            String group = hex.substring(start, Math.min(start + 4, hex.length()));
            int width = group.length() == 4?5:group.length() + 1;
            String digits = Integer.toString(Integer.parseInt(group, 16));
            for(int i = digits.length(); i < width; ++i) {
               decimal.append('0');
            }

            decimal.append(digits);
         }

         return decimal.toString();
      }

      /**
       * Value of an ASCII hex or decimal digit, or -1.
       */
      public static byte digitValue(byte ascii) {
         int value = Character.digit((char)ascii, 16);
         return (byte)value;
      }

      public static byte[] extract(byte[] src, int offset, int length) {
         byte[] out = new byte[length];
         System.arraycopy(src, offset, out, 0, length);
         return out;
      }

      /**
       * Big-endian value of up to 8 bytes; null or empty gives 0.
       */
      public static long toLong(byte[] bytes) {
         long value = 0L;
         if(bytes != null) {
            for(byte b : bytes) {
               value = value << 8 | (long)(b & 255);
            }
         }

         return value;
      }

      /**
       * The 8 big-endian bytes of a value.
       */
      public static byte[] toBytes(long value) {
         byte[] out = new byte[8];
         for(int i = 7; i >= 0; --i) {
            out[i] = (byte)value;
            value >>>= 8;
         }

         return out;
      }
   }
}
