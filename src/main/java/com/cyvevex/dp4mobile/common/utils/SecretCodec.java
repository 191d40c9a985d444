/*
 * Decrypts a hex-encoded value with a hex-encoded password through StringUtils.decrypt and returns
 * the output as hex, turning any nonzero return code into a CodedException built by
 * PasswordManager.
 */
package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;

public class SecretCodec {

    public static String process(String value, String password) throws CodedException {
        byte[] data = StringUtils.hexToBytes(value);
        byte[] passwordB = StringUtils.hexToBytes(password);

        CryptoResult result = StringUtils.decrypt(data, passwordB);

        // Only a zero return code counts as success; otherwise the output is never read.
        if (result.getReturnCode() != 0) {
            throw new CodedException(PasswordManager.createErrorResultForCode(result.getReturnCode()));
        } else {
            return StringUtils.bytesToHex(result.getOutput());
        }
    }

}
