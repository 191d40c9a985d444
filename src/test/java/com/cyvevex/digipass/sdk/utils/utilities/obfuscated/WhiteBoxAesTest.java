/*
 * Checks that WhiteBoxAes, fed the ByteTableCache tables, encrypts a block exactly as
 * BouncyCastle's AES does under ByteTableCache.KEY, and that StringUtils.decrypt(counter, data)
 * matches BouncyCastle's CTR stream. The block helper lets a test swap the input-encoding tables,
 * so the second test can pass malformed tables as well as bad counters, data and mechanism codes
 * and check each return code.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.whitebox.WhiteBoxAes;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CTRModeCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class WhiteBoxAesTest {

    /**
     * Builds a ByteTableCache before reading the static table getters, though the instance itself
     * is not used; only the input-encoding tables come from the caller.
     */
    private static CryptoResult block(byte[][][][] blockCache, byte[] input) {
        new ByteTableCache();
        return WhiteBoxAes.encryptBlock(ByteTableCache.getInputMatrix(), blockCache,
                ByteTableCache.getFirstOuterTables(), ByteTableCache.getFirstOuterXorTables(), ByteTableCache.getMixRoundTables(),
                ByteTableCache.getMixRoundXorTables(), ByteTableCache.getKeyRoundTables(),
                ByteTableCache.getKeyRoundXorTables(), ByteTableCache.getLastOuterTables(), ByteTableCache.getLastOuterXorTables(),
                ByteTableCache.getOutputMatrix(), ByteTableCache.getOutputEncodings(), input);
    }

    @Test
    public void blockAndCtrEqualBouncyCastleAesUnderTheProjectKey() {
        byte[] input = StringUtils.hexToBytes("00112233445566778899AABBCCDDEEFF");
        CryptoResult one = block(ByteTableCache.getInputEncodings(), input);
        assertEquals(0, one.getReturnCode());
        BlockCipher aes = AESEngine.newInstance();
        aes.init(true, new KeyParameter(ByteTableCache.KEY));
        byte[] expected = new byte[16];
        aes.processBlock(input, 0, expected, 0);
        // The table-driven block output must equal the reference AES output for the same 16 input
        // bytes.
        assertArrayEquals(expected, one.getOutput());

        // The counter's low bytes FFFE advance through FFFF to ...0E0000 and ...0E0001 across the
        // four blocks, so the test covers a carry into byte 13.
        byte[] counter = StringUtils.hexToBytes("000102030405060708090A0B0C0DFFFE");
        // 53 bytes are three full blocks plus 5, so the last keystream block is used only in part.
        byte[] data = new byte[16 * 3 + 5];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 13);
        }
        CTRModeCipher ctr = SICBlockCipher.newInstance(AESEngine.newInstance());
        ctr.init(true, new ParametersWithIV(new KeyParameter(ByteTableCache.KEY), counter));
        byte[] stream = new byte[data.length];
        ctr.processBytes(data, 0, data.length, stream, 0);
        // decrypt serves as encrypt because CTR applies the same keystream both ways; applying it
        // twice below restores data.
        CryptoResult viaSdk = StringUtils.decrypt(counter, data);
        assertArrayEquals(stream, viaSdk.getOutput());
        assertArrayEquals(data, StringUtils.decrypt(counter, viaSdk.getOutput()).getOutput());
    }

    @Test
    public void badInputAndBadTablesGiveTheirCodes() {
        byte[] counter = new byte[16];
        assertEquals(-4205, WhiteBoxAes.encrypt(counter, null).getReturnCode());
        assertEquals(-4206, WhiteBoxAes.encrypt(counter, new byte[0]).getReturnCode());
        assertEquals(-4232, WhiteBoxAes.encrypt(null, new byte[4]).getReturnCode());
        assertEquals(-4207, WhiteBoxAes.encrypt(new byte[8], new byte[4]).getReturnCode());
        assertEquals(-4206, block(ByteTableCache.getInputEncodings(), new byte[15]).getReturnCode());
        // A table of the wrong shape yields -4231, the same as a null table.
        assertEquals(-4231, block(new byte[4][4][2][8], new byte[16]).getReturnCode());
        assertEquals(-4231, block(null, new byte[16]).getReturnCode());
        // All tables are null, yet the codes concern only mechanism and mode, so these are checked
        // before any table is read.
        assertEquals(-4201, WhiteBoxAes.ctrCrypt((byte) 2, (byte) 4, null, null, null, null, null, null, null, null,
                null, null, null, null, counter, new byte[4]).getReturnCode());
        assertEquals(-4202, WhiteBoxAes.ctrCrypt((byte) 3, (byte) 3, null, null, null, null, null, null, null, null,
                null, null, null, null, counter, new byte[4]).getReturnCode());
    }
}
