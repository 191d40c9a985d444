/*
 * Holds shared constants: two strings decoded at class initialisation, a single SecureRandom, the
 * BigInteger 2 and a large hexadecimal modulus.
 */
package com.cyvevex.crypto.params;

import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class KeyConstants {
    /**
     * Both strings are decoded once when the class is initialised, so a failure in
     * StringUtils.decode surfaces as an initialisation error of this class.
     */
    public static final String primaryValue = StringUtils.decode("2BE47A5746490F1FC067E1E03EA25535E0984E76D6BBA7E0FBD70A2D05B3004D");
    public static final String secondaryValue = StringUtils.decode("59EF0D22334A0A6FC662E3E63AA55244949D4D76A1BFA3E38DD50D5406BF773A");
    /**
     * One SecureRandom instance shared by every user of this class.
     */
    public static final SecureRandom random = new SecureRandom();
    public static final BigInteger two = BigInteger.valueOf(2);
    /**
     * Parsed with radix 16, so the literal must contain only hex digits.
     */
    public static final BigInteger modulus = new BigInteger("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
}
