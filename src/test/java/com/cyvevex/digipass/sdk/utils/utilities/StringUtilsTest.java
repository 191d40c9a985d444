/*
 * Checks StringUtils' character-class predicates, hex conversion and in-place wiping, then its
 * encrypt and decrypt against the JDK's Cipher. Mechanism 2 is compared with DESede and mechanism
 * 3 with AES, each in modes 1 to 3 as ECB, CBC and CTR without padding. A last test maps bad
 * mechanism, mode, data, IV and key lengths to their return codes.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void hexAndDigitRules() {
        assertTrue(StringUtils.isHex("09afAF"));
        assertFalse(StringUtils.isHex("0G"));
        assertFalse(StringUtils.isHex(""));
        assertTrue(StringUtils.isDecimal("0123456789"));
        assertFalse(StringUtils.isDecimal("12a"));
        assertFalse(StringUtils.isNumeric(null));
        assertTrue(StringUtils.isAlphanumeric("ab12"));
        assertFalse(StringUtils.isAlphanumeric("ab 12"));
        assertTrue(StringUtils.isBlank(" \t"));
        // A single space is not empty although isBlank accepts whitespace, so isEmpty counts
        // characters, not content.
        assertFalse(StringUtils.isEmpty(" "));
        byte[] bytes = StringUtils.hexToBytes("00ff7Fa0");
        assertArrayEquals(new byte[]{0, (byte) 0xFF, 0x7F, (byte) 0xA0}, bytes);
        // Hex input may mix cases but bytesToHex writes uppercase, so "00ff7Fa0" comes back as
        // "00FF7FA0".
        assertEquals("00FF7FA0", StringUtils.bytesToHex(bytes));
        StringUtils.wipe(bytes);
        assertArrayEquals(new byte[4], bytes);
    }

    @Test
    public void eachMechanismAndModeRoundTripsAndMatchesTheJdk() throws Exception {
        // StringUtils gets the 16-byte key for both mechanisms; the JDK's DESede needs 24 bytes,
        // so desKey repeats the first 8 bytes at the end (K1 K2 K1), matching the two-key triple
        // DES that mechanism 2 is expected to produce.
        byte[] key16 = StringUtils.hexToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] desKey = new byte[24];
        System.arraycopy(key16, 0, desKey, 0, 16);
        System.arraycopy(key16, 0, desKey, 16, 8);
        for (byte mech = 2; mech <= 3; mech++) {
            int block = mech == 2 ? 8 : 16;
            byte[] iv = new byte[block];
            // The IV is zero except its last byte, and is passed only for CBC and CTR; ECB gets
            // null.
            iv[block - 1] = 5;
            for (byte mode = 1; mode <= 3; mode++) {
                // Without padding, ECB and CBC get exactly two blocks, while CTR gets three blocks
                // plus 3 bytes (27 for DESede, 51 for AES) to cover a partial last block.
                byte[] data = new byte[mode == 3 ? 3 * block + 3 : 2 * block];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (31 * i + mech);
                }
                CryptoResult enc = StringUtils.encrypt(mech, mode, key16, mode == 1 ? null : iv, data);
                assertEquals(0, enc.getReturnCode());
                String name = mech == 2 ? "DESede" : "AES";
                Cipher jdk = Cipher.getInstance(name + (mode == 1 ? "/ECB" : mode == 2 ? "/CBC" : "/CTR") + "/NoPadding");
                SecretKeySpec spec = new SecretKeySpec(mech == 2 ? desKey : key16, name);
                if (mode == 1) {
                    jdk.init(Cipher.ENCRYPT_MODE, spec);
                } else {
                    jdk.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
                }
                // Ciphertext must equal the JDK's byte for byte, and the decrypt below must
                // restore the plaintext.
                assertArrayEquals(name + " mode " + mode, jdk.doFinal(data), enc.getOutput());
                CryptoResult dec = StringUtils.decrypt(mech, mode, key16, mode == 1 ? null : iv, enc.getOutput());
                assertArrayEquals(data, dec.getOutput());
            }
        }
    }

    @Test
    public void badInputGivesItsCode() {
        byte[] key = new byte[16];
        byte[] data = new byte[16];
        // An unknown mode yields -4201 and an unknown mechanism -4202.
        assertEquals(-4201, StringUtils.encrypt((byte) 2, (byte) 4, key, null, data).getReturnCode());
        assertEquals(-4202, StringUtils.encrypt((byte) 1, (byte) 1, key, null, data).getReturnCode());
        assertEquals(-4205, StringUtils.decrypt((byte) 3, (byte) 2, key, null, null).getReturnCode());
        // 15 bytes is no whole AES block, and -4206 is reported even though the IV is also null,
        // so data length is checked before the IV.
        assertEquals(-4206, StringUtils.encrypt((byte) 3, (byte) 2, key, null, new byte[15]).getReturnCode());
        assertEquals(-4207, StringUtils.encrypt((byte) 3, (byte) 2, key, new byte[8], data).getReturnCode());
        // An 8-byte IV for AES and a 10-byte AES key both yield -4207, so one code covers IV and
        // key lengths.
        assertEquals(-4207, StringUtils.encrypt((byte) 3, (byte) 1, new byte[10], null, data).getReturnCode());
    }
}
