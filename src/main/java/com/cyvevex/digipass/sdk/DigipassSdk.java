package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.obfuscated.DevicePassword;
import com.cyvevex.digipass.sdk.obfuscated.DigipassDevice;
import com.cyvevex.digipass.sdk.obfuscated.Encoding;
import com.cyvevex.digipass.sdk.obfuscated.KeyManager;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.ActivationResult;
import com.cyvevex.digipass.sdk.responses.CredentialPair;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import com.cyvevex.digipass.sdk.responses.ReturnResult;
import com.cyvevex.digipass.sdk.responses.SdkResponse;
import com.cyvevex.digipass.sdk.responses.SdkStatus;
import com.cyvevex.digipass.sdk.responses.ValueResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.messages.RawMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BiFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK as the app calls it: each call takes the stored static and dynamic vectors, runs on the
 * engine (obfuscated.DigipassDevice, DeviceStore, KeyManager, DevicePassword) and hands back the
 * new dynamic vector with its return code.
 * <p>
 * Platform key: the key string the app passes becomes the engine's platform data (its bytes),
 * device id 0, no chip seed. Every call passes the same key string, so every call derives the same
 * user key (KeyManager.deriveKey).
 * <p>
 * Codes (one-time password, response, signature, message response, licence derivation code):
 * <ul>
 * <li>Token secret: the 16 bytes the activation wraps into state.primaryKey (secondaryKey for a
 * secondary application) under the user key of KeyManager.deriveKey; opened with AES-CBC and a
 * zero IV. It does not depend on the platform key, so another activation of the same data (the
 * stand-in server's) computes the same codes.</li>
 * <li>Moving factor: an application with a counter (config.counterEnabled) uses its event
 * counter, which goes up by one after each code and is saved in the dynamic vector. Any other
 * application uses the time step number floor((now + timeShift) / step), with step = 8 &lt;&lt; e,
 * or 15 &lt;&lt; (e % 8) with extended time and e &gt; 7 (e = config.timeStepExponent).</li>
 * <li>MAC = HMAC-SHA256(secret, factor as 8 big-endian bytes | application index | 0 for the code,
 * 1 for the host code | security level byte when one is given | data). Data: each data field as
 * its length byte then its UTF-8 bytes (signature; the challenge is the one field of a one-time
 * password), nothing (response), the message text (message response), the licence nonce
 * (derivation code).</li>
 * <li>Output: DigipassDevice.computeOutput over the MAC's upper-case hex (first 4 bytes of the
 * engine hash, outputBitLength bits or modulo 10^outputDigits, the device index appended for a
 * multi-device instance), written in decimal, zero-padded to outputDigits, then the mod-10 check
 * digit when settings.checkDigit is set.</li>
 * <li>Host code (CredentialPair.getSecond): the same with 1 in place of 0, only for applications
 * whose config.keyed is set; otherwise null.</li>
 * <li>Data fields: the first field is needed when its minimum length is above 0, a field may not
 * follow an empty one (-4065), each is decimal (hex on a hexadecimal device; -4044) and at least
 * its minimum length (-4035).</li>
 * <li>Checks, in this order: a locked device (-4030), one not activated (-4031), an unknown or
 * disabled application (-4032), the data fields, then the password (DevicePassword: -4029 with a
 * try counted, -4030 at the last), the message's mac; a failed password try still hands back the
 * dynamic vector.</li>
 * </ul>
 * Secure messages (format: RawMessage): their mac is the first 8 bytes of HMAC-SHA256(key, the
 * message bytes before it), the key being the static key for a licence message (kind 0) and the
 * token secret otherwise (-4071 when it differs). A licence message (kind 0, encrypted) carries the
 * instance's token secret encrypted with AES-ECB under the static key, and its sequence is the
 * instance's device index (0..31). An encrypted body of another message is AES-CTR under the token
 * secret, counter block = nonce (8 bytes) then 8 zero bytes. signMessage and licencePayload
 * are the writer's side of these (the stand-in server's).
 */
public final class DigipassSdk {

   private DigipassSdk() {
   }

   /**
    * Seconds to add to the device clock to get the server's.
    */
   public static long computeTimeShift(long serverTimeInSeconds) {
      return DigipassDevice.secondsUntil(serverTimeInSeconds);
   }

   public static DeviceInfoResponse getDeviceInfo(byte[] staticVector, byte[] dynamicVector) {
      return DigipassDevice.getDeviceInfo(staticVector, dynamicVector, null);
   }

   public static MessageResponse parseResponse(String message) {
      MessageResponse response = DigipassDevice.parseMessage(message);
      if(response.getReturnCode() == 0) {
         response.getMessage().encrypted = (response.getMessage().flags & RawMessage.ENCRYPTED) != 0;
      }

      return response;
   }

   /**
    * Offline activation with a serial number and an activation code (and an event reactivation
    * counter and activation password when the profile has them); newPassword becomes the
    * device's password.
    */
   public static ActivationResponse activate(byte[] staticVector, String serialNumber, String activationCode, String erc, String activationPassword, String newPassword, String key, byte[] dynamicVector) {
      byte[] card = platformData(key);
      ActivationResponse response = DigipassDevice.activate(staticVector == null?null:StringUtils.bytesToHex(staticVector), serialNumber, activationCode, erc, activationPassword, card, 0, null, false, false, key, dynamicVector);
      return setNewPassword(response, newPassword, card, key);
   }

   /**
    * Activation from activation data that carries the static vector, serial and activation code;
    * the two password parts open it.
    */
   public static ActivationResponse activate(String activationData, String erc, String passwordPart1, String passwordPart2, String newPassword, String key, byte[] dynamicVector) {
      byte[] card = platformData(key);
      ActivationResponse response = DigipassDevice.activateParsed(activationData, erc, passwordPart1, passwordPart2, card, 0, null, false, false, key, dynamicVector);
      return setNewPassword(response, newPassword, card, key);
   }

   /**
    * As the activation above for a first activation (no dynamic vector yet). The device
    * identifier is what the app's platform key is made from; the user key takes the key string
    * alone, as every later call passes only that.
    */
   public static ActivationResponse activate(String activationData, String erc, String passwordPart1, String passwordPart2, String newPassword, String key, String deviceId) {
      byte[] card = platformData(key);
      ActivationResponse response = DigipassDevice.activateParsed(activationData, erc, passwordPart1, passwordPart2, card, 0, null, false, false, key, null);
      return setNewPassword(response, newPassword, card, key);
   }

   private static ActivationResponse setNewPassword(ActivationResponse response, String newPassword, byte[] card, String key) {
      if(response.getReturnCode() != 0) {
         return response;
      }

      return withDevice(() -> DeviceStore.load(response.getStaticVector(), response.getDynamicVector()), (code, exception) -> exception == null ? new ActivationResponse(code) : new ActivationResponse(code, exception), dev -> {
         if(dev.settings.pinSupported) {
            byte[] userKey = userKey(dev, card, key);
            int code = DevicePassword.set(dev, newPassword, userKey);
            StringUtils.wipe(userKey);
            if(code != 0) {
               return new ActivationResponse(code);
            }
         }

         ActivationResponse result = new ActivationResponse(0, dev.state.status, DeviceStore.save(dev), response.getAttemptsLeft());
         result.setStaticVector(response.getStaticVector());
         return result;
      });
   }

   /**
    * Multi-device licence activation: a new instance of the licence in the static vector (a stored
    * dynamic vector is not carried over, as the server's copy starts fresh too) gets the token
    * secret and device index of the licence message, and status 2 (licence only) until
    * activateInstance. The result holds the instance's dynamic vector and its derivation code (its
    * first code over the message nonce, with the root status as security level), which the server
    * checks before it sends the instance activation message.
    */
   public static ActivationResponse activateLicense(ActivationMessage message, byte[] staticVector, String key, byte rootStatus, byte[] dynamicVector) {
      return withDevice(() -> DeviceStore.loadStatic(staticVector), (code, exception) -> exception == null ? new ActivationResponse(code) : new ActivationResponse(code, exception), dev -> {
         int code;
         if(message == null || message.kind != 0 || !message.encrypted || message.payload == null || message.payload.length() != 32) {
            code = -4070;
         } else if(!dev.settings.multiDevice) {
            code = -4074;
         } else if(!dev.settings.serialNumber.equals(message.identifier)) {
            code = -4076;
         } else if(!macValid(message, dev.settings.staticKey)) {
            code = -4071;
         } else if(message.sequence < 0 || message.sequence > 31) {
            code = -4077;
         } else {
            code = 0;
         }

         if(code != 0) {
            return new ActivationResponse(code);
         }

         byte[] secret = output(StringUtils.decrypt((byte)3, (byte)1, dev.settings.staticKey, null, StringUtils.hexToBytes(message.payload)));
         dev.clearSecrets();
         dev = DigipassDevice.createDevice(staticVector, null, message.identifier);
         dev.state.deviceIndex = message.sequence;
         byte[] card = platformData(key);
         byte[] userKey = userKey(dev, card, key);
         System.arraycopy(output(StringUtils.encrypt((byte)3, (byte)2, userKey, null, secret)), 0, dev.state.primaryKey, 0, 16);
         StringUtils.wipe(userKey);
         dev.state.platformBound = card != null;
         dev.state.pinAttemptsLeft = dev.settings.maxPinAttempts;
         dev.state.activationAttemptsLeft = dev.settings.maxActivationAttempts;
         dev.state.status = 2;
         Channel channel = firstChannel(dev);
         if(channel == null) {
            StringUtils.wipe(secret);
            return new ActivationResponse(-4032);
         }

         String derivationCode = code(dev, channel, secret, movingFactor(channel, 0L), 0, rootStatus, bytes(message.nonce));
         StringUtils.wipe(secret);
         if(channel.config.counterEnabled) {
            ++channel.eventCounter;
         }

         return new ActivationResponse(0, DeviceStore.save(dev), derivationCode);
      });
   }

   /**
    * Multi-device instance activation: the server's instance activation message for this
    * instance completes it, and password becomes its password.
    */
   public static ActivationResponse activateInstance(byte[] staticVector, byte[] dynamicVector, ActivationMessage message, String password, String key) {
      return withDevice(() -> DeviceStore.load(staticVector, dynamicVector), (code, exception) -> exception == null ? new ActivationResponse(code) : new ActivationResponse(code, exception), dev -> {
         int code;
         if(message == null || message.kind != 1) {
            code = -4070;
         } else if(!dev.settings.serialNumber.equals(message.identifier)) {
            code = -4076;
         } else if(message.sequence != dev.state.deviceIndex) {
            code = -4077;
         } else {
            code = 0;
         }

         if(code != 0) {
            return new ActivationResponse(code);
         }

         byte[] card = platformData(key);
         byte[] userKey = userKey(dev, card, key);
         byte[] secret = secret(dev, false, userKey);
         boolean valid = macValid(message, secret);
         StringUtils.wipe(secret);
         if(!valid) {
            StringUtils.wipe(userKey);
            return new ActivationResponse(-4071);
         }

         code = dev.settings.pinSupported?DevicePassword.set(dev, password, userKey):0;
         StringUtils.wipe(userKey);
         if(code != 0) {
            return new ActivationResponse(code);
         }

         dev.state.status = 1;
         return new ActivationResponse(0, dev.state.status, DeviceStore.save(dev), dev.state.activationAttemptsLeft);
      });
   }

   /**
    * One-time password of an application, over the challenge when one is given.
    */
   public static SdkResponse generateOtp(byte[] staticVector, byte[] dynamicVector, String password, long timeShift, int applicationIndex, String key, String challenge) {
      String[] fields = StringUtils.isEmpty(challenge)?new String[0]:new String[]{challenge};
      CredentialPair pair = compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, -1, fields, null);
      return new SdkResponse(pair.getReturnCode(), pair.getFirst(), pair.getDynamicVector());
   }

   public static CredentialPair generateResponse(byte[] staticVector, byte[] dynamicVector, String password, long timeShift, int applicationIndex, String key) {
      return compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, -1, null, null);
   }

   public static CredentialPair generateResponse(byte[] staticVector, byte[] dynamicVector, String password, long timeShift, int applicationIndex, String key, byte securityLevel) {
      return compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, securityLevel & 255, null, null);
   }

   public static CredentialPair generateSignature(byte[] staticVector, byte[] dynamicVector, String[] dataFields, String password, long timeShift, int applicationIndex, String key) {
      return compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, -1, dataFields, null);
   }

   public static CredentialPair generateSignature(byte[] staticVector, byte[] dynamicVector, String[] dataFields, String password, long timeShift, int applicationIndex, String key, byte securityLevel) {
      return compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, securityLevel & 255, dataFields, null);
   }

   public static CredentialPair generateMessageResponse(byte[] staticVector, byte[] dynamicVector, ActivationMessage message, String password, long timeShift, int applicationIndex, String key) {
      return compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, -1, null, message);
   }

   public static CredentialPair generateMessageResponse(byte[] staticVector, byte[] dynamicVector, ActivationMessage message, String password, long timeShift, int applicationIndex, String key, byte securityLevel) {
      return compute(staticVector, dynamicVector, password, timeShift, applicationIndex, key, securityLevel & 255, null, message);
   }

   /**
    * Checks the fields, the password, the message's mac when there is a message, then computes
    * the code (and host code) and moves the event counter on. A level below 0 means none.
    */
   private static CredentialPair compute(byte[] staticVector, byte[] dynamicVector, String password, long timeShift, int applicationIndex, String key, int level, String[] fields, ActivationMessage message) {
      return withDevice(() -> DeviceStore.load(staticVector, dynamicVector), (code, exception) -> new CredentialPair(code, null), dev -> {
         Channel channel = dev.findChannel(applicationIndex);
         int code;
         if(dev.state.status == 2) {
            code = -4030;
         } else if(!dev.needsResponse()) {
            code = -4031;
         } else if(channel == null || !channel.enabled) {
            code = -4032;
         } else {
            code = checkFields(dev, channel, fields == null?new String[0]:fields);
         }

         if(code != 0) {
            return new CredentialPair(code, null);
         }

         byte[] userKey = userKey(dev, platformData(key), key);
         code = DevicePassword.verify(dev, password, userKey);
         if(code != 0) {
            StringUtils.wipe(userKey);
            return new CredentialPair(code, DeviceStore.save(dev));
         }

         byte[] data;
         if(message != null) {
            byte[] messageSecret = secret(dev, false, userKey);
            boolean valid = macValid(message, messageSecret);
            StringUtils.wipe(messageSecret);
            if(!valid) {
               StringUtils.wipe(userKey);
               return new CredentialPair(-4071, DeviceStore.save(dev));
            }

            data = bytes(message.raw);
         } else {
            data = fieldData(fields);
         }

         byte[] secret = secret(dev, channel.secondary, userKey);
         StringUtils.wipe(userKey);
         long factor = movingFactor(channel, timeShift);
         String first = code(dev, channel, secret, factor, 0, level, data);
         String second = channel.config.keyed?code(dev, channel, secret, factor, 1, level, data):null;
         StringUtils.wipe(secret);
         if(channel.config.counterEnabled) {
            ++channel.eventCounter;
         }

         return new CredentialPair(0, first, second, DeviceStore.save(dev));
      });
   }

   public static ReturnResult validatePassword(byte[] staticVector, byte[] dynamicVector, String password, String key) {
      return withDevice(() -> DeviceStore.load(staticVector, dynamicVector), (code, exception) -> new ReturnResult(code, null, 0), dev -> {
         byte[] userKey = userKey(dev, platformData(key), key);
         int code = DevicePassword.verify(dev, password, userKey);
         StringUtils.wipe(userKey);
         return new ReturnResult(code, DeviceStore.save(dev), dev.state.pinAttemptsLeft);
      });
   }

   public static SdkStatus changePassword(byte[] staticVector, byte[] dynamicVector, String oldPassword, String newPassword, String key) {
      return withDevice(() -> DeviceStore.load(staticVector, dynamicVector), (code, exception) -> exception == null ? new SdkStatus(code) : new SdkStatus(code, exception), dev -> {
         byte[] userKey = userKey(dev, platformData(key), key);
         int code = DevicePassword.change(dev, oldPassword, newPassword, userKey);
         StringUtils.wipe(userKey);
         return new SdkStatus(code, DeviceStore.save(dev));
      });
   }

   /**
    * The body of a message: its payload, opened with the token secret when it is encrypted.
    */
   public static ValueResult processMessage(byte[] staticVector, byte[] dynamicVector, ActivationMessage message, String key) {
      return withDevice(() -> DeviceStore.load(staticVector, dynamicVector), (code, exception) -> new ValueResult(code), dev -> {
         byte[] userKey = userKey(dev, platformData(key), key);
         byte[] secret = secret(dev, false, userKey);
         StringUtils.wipe(userKey);
         try {
            if(!macValid(message, secret)) {
               return new ValueResult(-4071);
            }

            if(!message.encrypted) {
               return new ValueResult(0, message.payload);
            }

            CryptoResult body = StringUtils.decrypt((byte)3, (byte)3, secret, counterBlock(message.nonce), StringUtils.hexToBytes(message.payload));
            if(body.getReturnCode() != 0) {
               return new ValueResult(body.getReturnCode());
            }

            return new ValueResult(0, new String(body.getOutput(), StandardCharsets.UTF_8));
         } finally {
            StringUtils.wipe(secret);
         }
      });
   }

   /**
    * Derives this device's notification identifier from the registration identifier: the upper-case
    * hex of the first 16 bytes of HMAC-SHA256(token secret, identifier). Mode 1 is the only one.
    */
   public static ActivationResult deriveKey(byte[] staticVector, byte[] dynamicVector, String identifier, byte mode, String key) {
      if(mode != 1) {
         return new ActivationResult(-4063);
      }

      return withDevice(() -> DeviceStore.load(staticVector, dynamicVector), (code, exception) -> new ActivationResult(code), dev -> {
         byte[] userKey = userKey(dev, platformData(key), key);
         byte[] secret = secret(dev, false, userKey);
         StringUtils.wipe(userKey);
         byte[] mac = hmac(secret, bytes(identifier));
         StringUtils.wipe(secret);
         ActivationMessage message = new ActivationMessage();
         message.identifier = dev.settings.serialNumber;
         message.sequence = dev.state.deviceIndex;
         message.notificationIdentifier = StringUtils.bytesToHex(Arrays.copyOf(mac, 16));
         return new ActivationResult(0, message);
      });
   }

   /** Loads a device, works on it and clears its secrets; a failure gives failed's result for its code (-4999 for an unexpected one, with its exception). */
   private static <R> R withDevice(Loader loader, BiFunction<Integer, Exception, R> failed, Work<R> work) {
      DigipassDevice dev = null;
      try {
         dev = loader.load();
         return work.run(dev);
      } catch (DigipassException exception) {
         return failed.apply(exception.getErrorCode(), null);
      } catch (Exception exception) {
         return failed.apply(-4999, exception);
      } finally {
         if(dev != null) {
            dev.clearSecrets();
         }
      }
   }

   private interface Loader {
      DigipassDevice load() throws Exception;
   }

   private interface Work<R> {
      R run(DigipassDevice dev) throws Exception;
   }

   public static CryptoResult decrypt(byte mechanism, byte mode, byte[] key, byte[] iv, byte[] data) {
      return StringUtils.decrypt(mechanism, mode, key, iv, data);
   }

   private static byte[] platformData(String key) {
      return StringUtils.isEmpty(key)?null:key.getBytes(StandardCharsets.UTF_8);
   }

   private static byte[] userKey(DigipassDevice dev, byte[] card, String key) throws DigipassException {
      KeyManager.KeyResult result = KeyManager.deriveKey(card, 0, dev, key);
      if(result.getReturnCode() != 0) {
         throw new DigipassException(result.getReturnCode());
      }

      return result.key;
   }

   private static byte[] secret(DigipassDevice dev, boolean secondary, byte[] userKey) throws DigipassException {
      return output(StringUtils.decrypt((byte)3, (byte)2, userKey, null, secondary?dev.state.secondaryKey:dev.state.primaryKey));
   }

   private static byte[] output(CryptoResult result) throws DigipassException {
      if(result.getReturnCode() != 0) {
         throw new DigipassException(result.getReturnCode());
      }

      return result.getOutput();
   }

   private static Channel firstChannel(DigipassDevice dev) {
      Channel[] channels = dev.getChannels();
      for(int i = 0; i < dev.channelCount; ++i) {
         if(channels[i].enabled && !channels[i].secondary) {
            return channels[i];
         }
      }

      return null;
   }

   private static long movingFactor(Channel channel, long timeShift) {
      if(channel.config.counterEnabled) {
         return channel.eventCounter;
      }

      long exponent = channel.config.timeStepExponent;
      long step = channel.config.extendedTime && exponent > 7L?15 << (int)(exponent % 8L):8 << (int)exponent;
      return Math.floorDiv(System.currentTimeMillis() / 1000L + timeShift, step);
   }

   private static int checkFields(DigipassDevice dev, Channel channel, String[] fields) {
      boolean gap = false;
      for(int i = 0; i < channel.fieldCount; ++i) {
         String field = i < fields.length?fields[i]:null;
         if(StringUtils.isEmpty(field)) {
            if(i == 0 && channel.fieldLengths[0] > 0) {
               return -4035;
            }

            gap = true;
         } else if(gap) {
            return -4065;
         } else if(dev.settings.hexadecimal?!StringUtils.isHex(field):!StringUtils.isDecimal(field)) {
            return -4044;
         } else if(field.length() < channel.fieldLengths[i]) {
            return -4035;
         }
      }

      return 0;
   }

   private static byte[] fieldData(String[] fields) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if(fields != null) {
         for(String field : fields) {
            byte[] bytes = bytes(field);
            data.write(bytes.length);
            data.write(bytes, 0, bytes.length);
         }
      }

      return data.toByteArray();
   }

   private static String code(DigipassDevice dev, Channel channel, byte[] secret, long factor, int kind, int level, byte[] data) throws Exception {
      byte[] input = new byte[10 + (level < 0?0:1) + data.length];
      System.arraycopy(Encoding.Digits.toBytes(factor), 0, input, 0, 8);
      input[8] = channel.index;
      input[9] = (byte)kind;
      if(level >= 0) {
         input[10] = (byte)level;
      }

      System.arraycopy(data, 0, input, input.length - data.length, data.length);
      long number = Encoding.Digits.toLong(DigipassDevice.computeOutput(dev, channel, StringUtils.bytesToHex(hmac(secret, input)), true));
      StringBuilder text = new StringBuilder(Long.toString(number));
      while(text.length() < dev.settings.outputDigits) {
         text.insert(0, '0');
      }

      if(dev.settings.checkDigit) {
         text.append((char)DigipassDevice.computeCheckDigit(text.toString().getBytes(), text.length(), true));
      }

      return text.toString();
   }

   /**
    * The writer's side of a secure message: sets its mac for the given key (the static key for a
    * licence message, the token secret otherwise) and returns the message text.
    */
   public static String signMessage(RawMessage message, byte[] key) throws Exception {
      String body = message.formatBody();
      message.mac = messageMac(body, key);
      return message.format();
   }

   /**
    * The writer's side of a licence message payload: the instance's token secret under the
    * static key.
    */
   public static String licencePayload(byte[] staticKey, byte[] secret) throws DigipassException {
      return StringUtils.bytesToHex(output(StringUtils.encrypt((byte)3, (byte)1, staticKey, null, secret)));
   }

   private static byte[] counterBlock(String nonce) {
      byte[] counter = new byte[16];
      byte[] nonceBytes = StringUtils.hexToBytes(nonce);
      System.arraycopy(nonceBytes, 0, counter, 0, Math.min(8, nonceBytes.length));
      return counter;
   }

   private static String messageMac(String body, byte[] key) throws Exception {
      return StringUtils.bytesToHex(Arrays.copyOf(hmac(key, StringUtils.hexToBytes(body)), 8));
   }

   private static boolean macValid(ActivationMessage message, byte[] key) throws Exception {
      if(message.raw == null || message.mac == null || message.raw.length() < 16) {
         return false;
      }

      String expected = messageMac(message.raw.substring(0, message.raw.length() - 16), key);
      return MessageDigest.isEqual(bytes(expected), bytes(message.mac.toUpperCase()));
   }

   private static byte[] hmac(byte[] key, byte[] data) throws Exception {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data);
   }

   private static byte[] bytes(String text) {
      return text == null?new byte[0]:text.getBytes(StandardCharsets.UTF_8);
   }
}
