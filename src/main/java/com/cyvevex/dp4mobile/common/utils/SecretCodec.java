package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.digipass.sdk.utils.utilities.c_2;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.managers.PasswordManager;

public class SecretCodec {

    public static String process(String value, String password) throws CodedException {
        byte[] data = b_2.e(value);
        byte[] passwordB = b_2.e(password);

        c_2 result = b_2.a(data, passwordB);

        // Any non-zero status from the result is raised as a CodedException built from that code;
        // output is converted only on status 0.
        if (result.a() != 0) {
            throw new CodedException(PasswordManager.createErrorResultForCode(result.a()));
        } else {
            return b_2.c(result.b());
        }
    }

}
