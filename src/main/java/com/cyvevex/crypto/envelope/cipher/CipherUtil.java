package com.cyvevex.crypto.envelope.cipher;

import com.cyvevex.crypto.envelope.exception.EnvelopeException;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.utils.RandomSource;
import com.cyvevex.dp4mobile.common.utils.crypto.Pbkdf2;
import com.cyvevex.dp4mobile.common.utils.crypto.Pbkdf2Legacy;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * The ciphers of the crypto envelope.
 * <ul>
 * <li>cryptNoPadding: AES-CTR (any length; the same call both ways);</li>
 * <li>cryptPadded: AES-CBC with PKCS#7 padding; a failure is -4501;</li>
 * <li>agree: ECDH; the shared value, as many bytes as the field, is hashed with SHA-256 and the
 * first 16 bytes are the key;</li>
 * <li>generateKeyPair: an EC key pair on the curve CryptoEnvelope names (a hidden name, looked up
 * as it is);</li>
 * <li>deriveKey: 16 bytes of PBKDF2-HMAC-SHA256 ({@link Pbkdf2}, or {@link Pbkdf2Legacy} for the
 * legacy format) of the input's UTF-8 bytes (none for a null input), with the salt {@link #SALT}
 * and {@link #ITERATIONS} iterations.</li>
 * </ul>
 */
public final class CipherUtil {

    static final byte[] SALT = "envelope-session".getBytes(StandardCharsets.UTF_8);
    static final int ITERATIONS = 1000;
    private static final String CURVE = "1DA42178614F791A8412";
    private static final SecureRandom random = new SecureRandom();

    private CipherUtil() {
    }

    public static byte[] cryptNoPadding(boolean encrypt, byte[] key, byte[] data, byte[] iv) {
        CryptoResult result = encrypt ? StringUtils.encrypt((byte) 3, (byte) 3, key, iv, data)
                : StringUtils.decrypt((byte) 3, (byte) 3, key, iv, data);
        if (result.getReturnCode() != 0) {
            throw new IllegalArgumentException("AES-CTR failed: " + result.getReturnCode());
        }
        return result.getOutput();
    }

    public static byte[] cryptPadded(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws EnvelopeException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new EnvelopeException(-4501, e);
        }
    }

    public static byte[] agree(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(privateKey);
        BigInteger shared = agreement.calculateAgreement(publicKey);
        byte[] sharedBytes = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), shared);
        byte[] digest = StringUtils.hash((byte) 2, sharedBytes).getOutput();
        StringUtils.wipe(sharedBytes);
        return Arrays.copyOf(digest, 16);
    }

    public static byte[] randomBytes(int count) {
        return RandomSource.randomBytes(count);
    }

    public static AsymmetricCipherKeyPair generateKeyPair() {
        X9ECParameters curve = ECNamedCurveTable.getByName(StringUtils.decode(CURVE));
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, random));
        return generator.generateKeyPair();
    }

    public static byte[] deriveKey(String input, boolean currentFormat) {
        byte[] passPhrase = input == null ? new byte[0] : input.getBytes(StandardCharsets.UTF_8);
        return currentFormat ? Pbkdf2.deriveKey(passPhrase, SALT, ITERATIONS, 16)
                : Pbkdf2Legacy.deriveKey(passPhrase, SALT, ITERATIONS, 16);
    }
}
