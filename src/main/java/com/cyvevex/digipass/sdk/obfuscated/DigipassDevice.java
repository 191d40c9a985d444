/*
 * Activates a soft token from stored device data and an activation code. It also describes a
 * stored device, toggles a channel, computes check digits and one-time output, and parses
 * messages. Both activation entry points validate their input and then call prepareActivation.
 * That method loads the device, gets a user key, checks the code's format and check digits, and
 * can decrypt code and response with a password-derived key. It then checks MACs over the code
 * blocks, raises event counters and stores an encrypted key before saving the state. Failures
 * travel as negative int codes inside response objects: a DigipassException gives its own code and
 * any other exception gives -4999.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.model.ActivationMessage;
import com.cyvevex.digipass.sdk.model.Channel;
import com.cyvevex.digipass.sdk.model.Device;
import com.cyvevex.digipass.sdk.model.DeviceSettings;
import com.cyvevex.digipass.sdk.model.DeviceState;
import com.cyvevex.digipass.sdk.model.DeviceStore;
import com.cyvevex.digipass.sdk.model.DigipassException;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse;
import com.cyvevex.digipass.sdk.responses.DeviceInfoResponse.SdkApplication;
import com.cyvevex.digipass.sdk.responses.MessageResponse;
import com.cyvevex.digipass.sdk.responses.UpdateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.messages.RawMessage;
import com.cyvevex.digipass.sdk.utils.utilities.parsing.MessageParseResult;

import org.bouncycastle.crypto.params.DESParameters;

/**
 * Instances carry the loaded settings, mutable state and channels; the static methods build an
 * instance per call through DeviceStore, change it and save it back.
 */
public final class DigipassDevice implements Device {
   public DeviceSettings settings = new DeviceSettings();
   public DeviceState state = new DeviceState();
   /**
    * Fixed room for 8 channels; every loop here reads only the first channelCount slots, and
    * updateCounters collects channel indexes into an 8-byte array of the same size.
    */
   private Channel[] channels = new Channel[8];
   /**
    * Number of slots in channels that hold channels; every loop here and the range check in
    * setChannelFlag use it as the bound.
    */
   public int channelCount;
   /**
    * Returned by findChannel for index 100 instead of a search of the array, and reported on its
    * own by getDeviceInfo.
    */
   public Channel specialChannel = new Channel();


   /**
    * The checks run in a fixed order and the first failing one decides the code, so a static
    * vector of 4 characters with a null serial reports -4002, not -4009. The single password goes
    * on as the only password part.
    */
   public static ActivationResponse activate(String staticVectorHex, String serialNumber, String activationCode, String erc, String activationPassword, byte[] card, int devId, byte[] chip, boolean beta, boolean disableLCD, String key, byte[] dynamicVector) {
      // Upper-cased before any check, so the check digit and createDevice's serial comparison both
      // see the upper-case form.
      serialNumber = serialNumber == null?null:serialNumber.toUpperCase();

      try {
         // Throws DigipassException on bad platform data, which the first catch below turns into
         // that exception's code.
         KeyManager.validatePlatformData(card, devId);

         int errCode;
         if(staticVectorHex == null) {
            errCode = -4001;
         } else if(staticVectorHex.length() <= 4) {
            errCode = -4002;
         } else {
            // The fourth character selects the format as its char value minus '0': "0007..." gives
            // 7 and the old-format rules, while '8', '9' or a letter such as 'A' (value 17) select
            // the newer rules.
            byte digit = (byte)(staticVectorHex.charAt(3) - 48);
            // The old format needs exactly 112 hex characters (56 bytes); the newer one needs 182
            // to 1916. The length test above guarantees that the fourth character exists.
            if(digit <= 7?staticVectorHex.length() != 112:staticVectorHex.length() < 182 || staticVectorHex.length() > 1916) {
               errCode = -4002;
            } else if(digit <= 7?dynamicVector != null && dynamicVector.length != 56:dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 306)) {
               errCode = -4005;
            } else if(!StringUtils.isHex(staticVectorHex)) {
               errCode = -4003;
            } else if(serialNumber == null) {
               errCode = -4009;
            } else if(serialNumber.length() != 10 && serialNumber.length() != 7) {
               errCode = -4010;
            } else if(activationCode == null) {
               errCode = -4011;
            } else if((StringUtils.isNullOrEmpty(activationPassword)?0:activationPassword.length()) > 512) {
               errCode = -4022;
            } else {
               errCode = 0;
            }
         }

         // Holds either an error code or the decoded static vector, so the branch below decides in
         // one place.
         ByteResult bytes;
         if(errCode != 0) {
            bytes = new ByteResult(errCode);
         } else {
            byte[] staticVector = StringUtils.hexToBytes(staticVectorHex);
            bytes = new ByteResult(0, staticVector);
         }

         if(bytes.code != 0) {
            return errorResult(bytes.code);
         } else {
            // activationPassword becomes passwordPart1 and passwordPart2 is null, so the key hash
            // in prepareActivation sees just this password.
            return prepareActivation(serialNumber, activationCode, erc, activationPassword, null, card, devId, chip, beta, disableLCD, key, bytes.data, dynamicVector);
         }
      } catch (DigipassException exception) {
         return errorResult(exception.getErrorCode());
      } catch (Exception exception) {
         // Any unchecked failure becomes -4999, including a NumberFormatException from a non-hex
         // length digit in the response.
         return exceptionResult(exception);
      }
   }

   /**
    * Both activation paths end here with the static vector already decoded and a serial of 7 or 10
    * characters. The code is checked as typed, stripped of check digits, turned into hex and
    * decrypted if a password is given. It is then split into 8-byte blocks for the MAC checks, and
    * only after those pass does its response part raise counters.
    */
   private static ActivationResponse prepareActivation(String serialNumber, String activationCode, String erc, String passwordPart1, String passwordPart2, byte[] card, int devId, byte[] chip, boolean beta, boolean disableLCD, String key, byte[] staticVector, byte[] dynamicVector) throws DigipassException {
      DigipassDevice dev = createDevice(staticVector, dynamicVector, serialNumber);
      // Multi-device settings are refused with -4078 before any key is derived.
      if(dev.settings.multiDevice) {
         dev.clearSecrets();
         return errorResult(-4078);
      }

      // In beta mode the chip bytes become the key after checkSeed; otherwise KeyManager.deriveKey
      // produces it from card, devId and key.
      KeyManager.KeyResult keyResult = prepareKey(dev, card, devId, chip, beta, key);
      if(keyResult.getReturnCode() != 0) {
         dev.clearSecrets();
         return errorResult(keyResult.getReturnCode());
      }

      byte[] userKey = keyResult.key;
      // Also serves as the isMac1 flag of the second MAC: it stays true for a short code and turns
      // false for a long one.
      boolean mustUpdateCounter = true;
      // True when at least one password part is non-empty. It chooses between -4021 and -4015
      // below and lets updateCounters accept a truncated response on version 7 and lower.
      boolean passwordGiven = !(StringUtils.isNullOrEmpty(passwordPart1) && StringUtils.isNullOrEmpty(passwordPart2));
      // 16 hex or 20 decimal characters, doubled for a long code, plus 1 for a check digit. A
      // decimal long code with a check digit needs 20*2+1 = 41 characters; a hex short code
      // without one needs 16.
      int codeLength = (dev.settings.hexadecimal?16:20) * ((disableLCD?dev.settings.longSecondaryCode:dev.settings.longCode)?2:1) + (dev.settings.checkDigit?1:0);
      int errCode;
      if(activationCode.length() != codeLength) {
         errCode = -4012;
      } else if(dev.settings.hexadecimal?!StringUtils.isHex(activationCode):!StringUtils.isDecimal(activationCode)) {
         errCode = -4013;
      } else if(dev.settings.checkDigit && !verifyChecksum((serialNumber.length() == 10?serialNumber.substring(3):serialNumber) + activationCode, dev.settings.hexadecimal)) {
         errCode = -4023;
      } else if(!StringUtils.isNullOrEmpty(erc)) {
         if(dev.settings.hexadecimal?!StringUtils.isHex(erc):!StringUtils.isDecimal(erc)) {
            // A malformed erc reports -4021 when a password was given and -4015 otherwise.
            errCode = passwordGiven?-4021:-4015;
         } else if(dev.settings.version >= 8 || !passwordGiven) {
            boolean isHexadecimal = dev.settings.hexadecimal;
            String ercToCheck;
            // Old decimal erc values are checked in hex form, so their check digit is the last hex
            // character after conversion.
            if(dev.settings.version <= 7 && !isHexadecimal) {
               ercToCheck = Encoding.Digits.decimalToHex(erc);
               isHexadecimal = true;
            } else {
               ercToCheck = erc;
            }

            errCode = !verifyChecksum(ercToCheck, isHexadecimal)?-4016:0;
         } else {
            errCode = 0;
         }
      } else {
         errCode = 0;
      }

      if(errCode != 0) {
         dev.clearSecrets();
         StringUtils.wipe(userKey);
         return errorResult(errCode);
      }

      // The activation code's trailing check digit has been checked above and is not part of the
      // value that gets decrypted.
      if(dev.settings.checkDigit) {
         activationCode = activationCode.substring(0, activationCode.length() - 1);
      }

      // Version 8 and up drops the erc check digit while the erc still holds its original digits,
      // before any conversion.
      if(!StringUtils.isNullOrEmpty(erc) && dev.settings.version >= 8) {
         erc = erc.substring(0, erc.length() - 1);
      }

      // A decimal code and erc become hex here, so decryption and the MAC steps below always see
      // hex text.
      if(!dev.settings.hexadecimal) {
         activationCode = Encoding.Digits.decimalToHex(activationCode);
         if(!StringUtils.isNullOrEmpty(erc)) {
            erc = Encoding.Digits.decimalToHex(erc);
         }
      }

      // Version 7 and lower strips the erc's last character only after conversion, matching the
      // hex-form checksum done earlier for decimal erc values.
      if(!StringUtils.isNullOrEmpty(erc) && dev.settings.version <= 7) {
         erc = erc.substring(0, erc.length() - 1);
      }

      // Kept as a pair so its strings can be dropped at each exit.
      StringPair passwordPair = new StringPair(activationCode, erc);
      String encodedPassword = passwordPair.first;
      String encodedResponse = passwordPair.second;
      CodedPair decoded;
      // Any non-empty password part turns on decryption of both the code and the response.
      if((StringUtils.isNullOrEmpty(passwordPart1)?0:passwordPart1.length()) + (StringUtils.isNullOrEmpty(passwordPart2)?0:passwordPart2.length()) != 0) {
         String prefix = StringUtils.isNullOrEmpty(passwordPart2)?"":passwordPart2;
         // The key is the first 16 bytes of the hash of passwordPart2 followed by
         // passwordPart1, with missing parts taken as empty.
         byte[] digest = StringUtils.hash((byte)2, new StringBuilder().append(prefix).append(StringUtils.isNullOrEmpty(passwordPart1)?"":passwordPart1).toString().getBytes()).getOutput();
         byte[] passwordKey = new byte[16];
         System.arraycopy(digest, 0, passwordKey, 0, 16);
         StringUtils.wipe(digest);
         // The old format decrypts the device static key with the password key and writes it back
         // over the start of settings.staticKey, so computeMac later works with the decrypted key.
         if(dev.settings.version <= 7) {
            byte[] decryptedKey = StringUtils.decrypt((byte)2, (byte)1, passwordKey, null, dev.settings.staticKey).getOutput();
            System.arraycopy(decryptedKey, 0, dev.settings.staticKey, 0, decryptedKey.length);
            StringUtils.wipe(decryptedKey);
            // Version 7 and lower decrypts 16 hex characters (8 bytes) at a time, and the second
            // segment exists only for a long code (the secondary one when disableLCD is set).
            String firstSegment = digestSegment(encodedPassword, passwordKey, (byte)1, 0, 16);
            encodedPassword = (disableLCD?dev.settings.longSecondaryCode:dev.settings.longCode)?firstSegment + digestSegment(encodedPassword, passwordKey, (byte)1, 16, 16):firstSegment;
         } else {
            // Version 8 and up decrypts the whole code in one call with derivation 2, not in
            // 8-byte pieces.
            encodedPassword = digestSegment(encodedPassword, passwordKey, (byte)2, 0, encodedPassword.length());
         }

         // Uses the same password key; a failure carries -4020 from Result's default constructor.
         Result response = decodeResponse(dev, encodedResponse, passwordKey, disableLCD);
         StringUtils.wipe(passwordKey);
         if(response.code != 0) {
            StringUtils.wipe(passwordKey);
            decoded = new CodedPair(response.code);
         } else {
            encodedResponse = response.text;
            StringUtils.wipe(passwordKey);
            response.text = null;
            decoded = new CodedPair(0, encodedPassword, encodedResponse);
         }
      } else {
         // Without a password the code and response go on unchanged.
         decoded = new CodedPair(0, encodedPassword, encodedResponse);
      }

      if(decoded.code != 0) {
         dev.clearSecrets();
         StringUtils.wipe(userKey);
         passwordPair.first = null;
         passwordPair.second = null;
         return errorResult(decoded.code);
      }

      // Non-empty card data marks the stored key as platform bound on success.
      boolean newKey = !StringUtils.isEmpty(card);
      String macText = decoded.first;
      String responseToDecode = decoded.second;
      // The code is hex by now: its first 16 characters form the first 8-byte block, and a long
      // code carries a second block in bytes 8 to 15.
      byte[] bytesToDecodeMac = StringUtils.hexToBytes(macText);
      byte[] firstBlock = new byte[8];
      System.arraycopy(bytesToDecodeMac, 0, firstBlock, 0, 8);
      // The first MAC always takes the decrypt path (isMac1 false).
      byte[] firstMac = computeMac(dev, firstBlock, false);
      // Null means continue; a response means stop, and it may already hold a saved state with
      // fewer attempts left.
      ActivationResponse result = checkResponse(firstMac, dev);
      // On this failure path the buffers are wiped and result falls through unchanged to the final
      // cleanup.
      if(result != null) {
         StringUtils.wipe(bytesToDecodeMac);
         StringUtils.wipe(firstBlock);
         StringUtils.wipe(firstMac);
      } else {
         // The front half takes the first MAC; the back half stays zero unless a second MAC
         // succeeds.
         byte[] combinedMac = new byte[16];
         System.arraycopy(firstMac, 0, combinedMac, 0, firstMac.length);
         boolean secondMacFailed = false;
         // A second MAC is computed only when some channel is pending and checkResponse left the
         // status at 1. When the recovery path set it to 3, the second half of combinedMac
         // stays zero.
         if(dev.hasPendingChannel() && dev.state.status == 1) {
            // With a long code the activation code carries a second 8-byte block, which is MACed on
            // its own without the counter flag. With a short code the first block is MACed again
            // with isMac1 true.
            if(disableLCD?dev.settings.longSecondaryCode:dev.settings.longCode) {
               mustUpdateCounter = false;
            }

            // Stays zero for a short code, where firstBlock is MACed again instead.
            byte[] secondBlock = new byte[8];
            if(!mustUpdateCounter) {
               System.arraycopy(bytesToDecodeMac, 8, secondBlock, 0, 8);
            }

            byte[] secondMac = computeMac(dev, mustUpdateCounter?firstBlock:secondBlock, mustUpdateCounter);
            result = checkResponse(secondMac, dev);
            if(result != null) {
               StringUtils.wipe(bytesToDecodeMac);
               StringUtils.wipe(firstBlock);
               StringUtils.wipe(firstMac);
               StringUtils.wipe(combinedMac);
               StringUtils.wipe(secondBlock);
               StringUtils.wipe(secondMac);
               // Marks the stop, so no counters or keys are written; result already holds the
               // failure.
               secondMacFailed = true;
            } else {
               // combinedMac is 16 bytes: the first MAC fills the front half and the second
               // MAC the back half.
               System.arraycopy(secondMac, 0, combinedMac, firstMac.length, secondMac.length);
               StringUtils.wipe(secondBlock);
               StringUtils.wipe(secondMac);
            }
         }

         if(!secondMacFailed) {
            // Counters are raised before the key is stored; a failure here writes no key and
            // returns its code through errorResult, which saves nothing.
            int counterResult = updateCounters(responseToDecode, dev, passwordGiven, disableLCD);
            if(counterResult != 0) {
               StringUtils.wipe(bytesToDecodeMac);
               StringUtils.wipe(firstBlock);
               StringUtils.wipe(firstMac);
               StringUtils.wipe(combinedMac);
               result = errorResult(counterResult);
            } else {
               // The 16-byte combinedMac is encrypted under the user key and copied into the
               // secondary key slot when disableLCD is set, otherwise into the primary one.
               System.arraycopy(StringUtils.encrypt((byte)3, (byte)2, userKey, null, combinedMac).getOutput(), 0, disableLCD?dev.state.secondaryKey:dev.state.primaryKey, 0, 16);
               // A successful activation restores both attempt counters to their configured
               // maxima.
               dev.state.pinAttemptsLeft = dev.settings.maxPinAttempts;
               dev.state.activationAttemptsLeft = dev.settings.maxActivationAttempts;
               dev.state.platformBound = newKey;
               // resultWithState saves the device here, before clearSecrets at the end wipes the
               // key arrays of dev.
               result = resultWithState(0, dev, 0);
               StringUtils.wipe(bytesToDecodeMac);
               StringUtils.wipe(firstBlock);
               StringUtils.wipe(firstMac);
               StringUtils.wipe(combinedMac);
            }
         }
      }

      // Only a successful result carries the static vector back to the caller.
      if(result.getReturnCode() == 0) {
         result.setStaticVector(staticVector);
      }

      // Every outcome that reaches this point passes through here, including failures found by
      // checkResponse.
      dev.clearSecrets();
      StringUtils.wipe(userKey);
      passwordPair.first = null;
      passwordPair.second = null;
      decoded.first = null;
      decoded.second = null;
      return result;
   }

   /**
    * Without dynamic data, or with the dynamic data of another serial (a token of another serial
    * starts from its own fresh state), the device is built from static data alone and stamped with
    * storage version and revision 7. Key version is 0 for version 7 and lower, and 7 otherwise.
    */
   public static DigipassDevice createDevice(byte[] staticVector, byte[] dynamicVector, String serial) throws DigipassException {
      DigipassDevice device = dynamicVector == null ? null : DeviceStore.load(staticVector, dynamicVector);
      if(device == null || !device.settings.serialNumber.endsWith(serial)) {
         device = DeviceStore.loadStatic(staticVector);
         device.state.storageVersion = 7;
         if(device.settings.version <= 7) {
            device.state.keyVersion = 0;
         } else {
            device.state.keyVersion = 7;
         }

         device.state.storageRevision = 7;
      }

      // A 10-character serial replaces the stored one. A 7-character serial keeps the stored first
      // three characters, so "ABC0000000" and "1234567" give "ABC1234567"; computeMac reads ten
      // serial bytes.
      String storedSerial = device.settings.serialNumber;
      if(serial.length() == 10) {
         device.settings.serialNumber = serial;
      } else {
         device.settings.serialNumber = storedSerial.substring(0, 3) + serial;
      }

      return device;
   }

   /**
    * Returns code 0 with the user key, or the failing code with a null key. The beta path copies
    * the 16 chip bytes (checkSeed guarantees exactly 16) and also hands the chip to
    * KeyManager.setupKey for the device.
    */
   static KeyManager.KeyResult prepareKey(DigipassDevice dev, byte[] card, int devId, byte[] chip, boolean beta, String key) {
      byte[] userKey;
      if(beta) {
         int errCode = checkSeed(chip);
         if(errCode != 0) {
            return new KeyManager.KeyResult(errCode, null);
         }

         userKey = new byte[16];
         System.arraycopy(chip, 0, userKey, 0, 16);
         KeyManager.setupKey(dev, null, 0, null, 0, chip, null);
      } else {
         KeyManager.KeyResult derived = KeyManager.deriveKey(card, devId, dev, key);
         if(derived.getReturnCode() != 0) {
            return derived;
         }

         userKey = derived.key;
      }

      return new KeyManager.KeyResult(0, userKey);
   }

   /**
    * The flag is true for hexadecimal text: it is inverted into computeCheckDigit's mod10, so true
    * selects base 16 and false base 10. The last character is compared with the digit computed
    * over the rest, so the text must not be empty.
    */
   private static boolean verifyChecksum(String activationCode, boolean isDecimal) {
      char checkDigit = activationCode.charAt(activationCode.length() - 1);
      activationCode = activationCode.substring(0, activationCode.length() - 1);
      return checkDigit == (char)computeCheckDigit(activationCode.getBytes(), activationCode.length(), !isDecimal);
   }

   /**
    * Takes size hex characters from start, decrypts them with selector 2 and the given derivation,
    * and returns hex. Version 7 and lower passes 16 characters, which is one 8-byte block. The
    * byte arrays are wiped; the returned string cannot be.
    */
   private static String digestSegment(String hexText, byte[] passwordKey, byte derivation, int start, int size) {
      byte[] inputBytes = StringUtils.hexToBytes(hexText.substring(start, start + size));
      byte[] bytes = StringUtils.decrypt((byte)2, derivation, passwordKey, null, inputBytes).getOutput();
      String result = StringUtils.bytesToHex(bytes);
      StringUtils.wipe(inputBytes);
      StringUtils.wipe(bytes);
      return result;
   }

   /**
    * The response starts with one hex length digit per counter channel, followed by the encrypted
    * values. The decrypted values are cut by those lengths and rebuilt as the same digits followed
    * by the pieces, the layout updateCounters reads. Null or empty input gives code 0 with null
    * text.
    */
   private static Result decodeResponse(DigipassDevice dev, String macResponse, byte[] passwordKey, boolean disableLCD) {
      String macResponseDecoded = null;
      if(!StringUtils.isNullOrEmpty(macResponse)) {
         int nbChannelsFlags;
         // With disableLCD a single length digit is expected, whatever the channels are.
         if(disableLCD) {
            nbChannelsFlags = 1;
         } else {
            Channel[] channels = dev.channels;
            nbChannelsFlags = 0;

            for(int i = 0; i < dev.channelCount; ++i) {
               // Counts enabled primary channels with counters on.
               if(channels[i].enabled && !channels[i].secondary && channels[i].config.counterEnabled) {
                  ++nbChannelsFlags;
                  nbChannelsFlags = (byte)nbChannelsFlags;
               }
            }
         }

         // A response too short to hold its length digits gives -4020.
         if(macResponse.length() < nbChannelsFlags) {
            return new Result();
         }

         // one hex digit per channel gives the length of that channel's value
         String flags = macResponse.substring(0, nbChannelsFlags);
         String encryptedPart = macResponse.substring(nbChannelsFlags);
         // Hex needs an even count, so an odd tail gets a trailing "0" before conversion and loses
         // one character again after decryption.
         boolean odd = encryptedPart.length() % 2 != 0;
         byte[] bytes = StringUtils.hexToBytes(odd?encryptedPart + "0":encryptedPart);
         // Version 7 and lower needs exactly 32 encrypted bytes: 64 hex characters, or 63 plus the
         // padding.
         if(dev.settings.version <= 7 && bytes.length != 32) {
            StringUtils.wipe(bytes);
            return new Result();
         }

         byte[] bytesMacResponse = StringUtils.decrypt((byte)2, dev.settings.version <= 7?(byte)2:(byte)3, passwordKey, null, bytes).getOutput();
         String decryptedPart = StringUtils.bytesToHex(bytesMacResponse);
         if(odd) {
            decryptedPart = decryptedPart.substring(0, decryptedPart.length() - 1);
         }

         StringBuffer strBuff = new StringBuffer(flags);
         int pos = 0;
         int offset = 0;

         while(pos < nbChannelsFlags) {
            // With digits "23" and decrypted text "ABCDE" the buffer becomes "23AB" and then
            // "23ABCDE"; a digit that is not hex makes parseInt throw.
            int end = Integer.parseInt("" + flags.charAt(pos), 16) + offset;
            if(end > decryptedPart.length()) {
               StringUtils.wipe(bytes);
               StringUtils.wipe(bytesMacResponse);
               // On a length overrun the old format passes the response through undecrypted with
               // code 0, while the newer format fails with -4020.
               return dev.settings.version <= 7?new Result(0, macResponse):new Result();
            }

            strBuff.append(decryptedPart.substring(offset, end));
            ++pos;
            offset = end;
         }

         macResponseDecoded = strBuff.toString();
         StringUtils.wipe(bytes);
         StringUtils.wipe(bytesMacResponse);
      }

      return new Result(0, macResponseDecoded);
   }

   /**
    * Takes the encrypt path for isMac1 and the decrypt path otherwise, both keyed by the static
    * key, with an 8-byte value built from the serial as the fourth argument. The serial must be at
    * least 10 bytes long.
    */
   private static byte[] computeMac(DigipassDevice dev, byte[] challenge, boolean isMac1) {
      byte[] devSerial = dev.settings.serialNumber.getBytes();
      // Characters 0 to 2 are used as they are; then come the byte sums of characters 3+4, 5+6 and
      // 7+8, cut to a byte, and then characters 8 and 9, so character 8 is used twice.
      byte[] usedSerialForMac = new byte[]{devSerial[0], devSerial[1], devSerial[2], (byte)(devSerial[3] + devSerial[4]), (byte)(devSerial[5] + devSerial[6]), (byte)(devSerial[7] + devSerial[8]), devSerial[8], devSerial[9]};
      byte[] mac;
      if(isMac1) {
         mac = StringUtils.encrypt((byte)2, (byte)2, dev.settings.staticKey, usedSerialForMac, challenge).getOutput();
         // Only the isMac1 path of version 7 and lower sends its output through setOddParity.
         if(dev.settings.version <= 7) {
            // setOddParity sets the low bit of each byte so that every byte has an odd number of
            // one bits.
            DESParameters.setOddParity(mac);
         }
      } else {
         mac = StringUtils.decrypt((byte)2, (byte)2, dev.settings.staticKey, usedSerialForMac, challenge).getOutput();
      }

      return mac;
   }

   /**
    * Returns null to continue, with status 1 or with status 3 when recovery applies, or a finished
    * response that stops activation.
    */
   private static ActivationResponse checkResponse(byte[] mac, DigipassDevice dev) {
      // For version 7 and lower the MAC is accepted only if setOddParity leaves a copy of it
      // byte-for-byte unchanged.
      if(dev.settings.version < 8) {
         // Only the copy is changed, so mac stays as computed.
         byte[] macCopy = new byte[mac.length];
         System.arraycopy(mac, 0, macCopy, 0, mac.length);
         DESParameters.setOddParity(macCopy);
         boolean unchanged = true;

         for(int i = 0; i < mac.length; ++i) {
            if(mac[i] != macCopy[i]) {
               unchanged = false;
               break;
            }
         }

         StringUtils.wipe(macCopy);
         if(!unchanged) {
            // A device in status 0 fails at once with -4023, and nothing is saved.
            if(dev.state.status == 0) {
               return errorResult(-4023);
            }

            // With maxActivationAttempts 0 each bad MAC fails with -4023 and nothing is counted or
            // saved.
            if(dev.settings.maxActivationAttempts == 0) {
               return errorResult(-4023);
            }

            // Each bad MAC costs one attempt and saves the state. With 2 left, the first failure
            // reports 1 and the next reports 0; the failure after that reaches the lock or
            // recovery branch.
            if(dev.state.activationAttemptsLeft > 0) {
               dev.state.activationAttemptsLeft--;
               return resultWithState(-4023, dev, dev.state.activationAttemptsLeft);
            }

            // recoveryMode 0 locks the device: secrets are wiped, status 2 is saved and -4024 is
            // returned.
            if(dev.settings.recoveryMode == 0) {
               dev.clearSecrets();
               dev.state.status = 2;
               return resultWithState(-4024, dev, 0);
            }

            // Otherwise activation continues in status 3, in which prepareActivation skips the
            // second MAC.
            dev.state.status = 3;
            return null;
         }
      }

      // Version 8 and up skips the parity test and always continues in status 1.
      dev.state.status = 1;
      return null;
   }

   /**
    * Applies the decoded response to counter channels on the side chosen by disableLCD: secondary
    * channels when it is set, primary ones otherwise. The text holds one hex length digit per such
    * channel, then the hex values back to back. Counters only rise, and the result is 0 or -4014.
    */
   private static int updateCounters(String macResponseDecoded, DigipassDevice dev, boolean passwordGiven, boolean disableLCD) {
      if(!StringUtils.isNullOrEmpty(macResponseDecoded)) {
         byte[] indexesToUpdate = new byte[8];
         Channel[] channels = dev.channels;
         int nbLockedChannels = 0;

         for(int i = 0; i < dev.channelCount; ++i) {
            if(channels[i].enabled && channels[i].config.counterEnabled && (disableLCD && channels[i].secondary || !disableLCD && !channels[i].secondary)) {
               indexesToUpdate[nbLockedChannels] = channels[i].index;
               ++nbLockedChannels;
               nbLockedChannels = (byte)nbLockedChannels;
            }
         }

         // -4014 when the text is shorter than its length digits.
         if(macResponseDecoded.length() < nbLockedChannels) {
            return -4014;
         }

         String lengths = macResponseDecoded.substring(0, nbLockedChannels);
         String values = macResponseDecoded.substring(nbLockedChannels);
         int pos = 0;
         int offset = 0;

         while(pos < nbLockedChannels) {
            int end = Integer.parseInt("" + lengths.charAt(pos), 16) + offset;
            if(end > values.length()) {
               // Version 7 and lower with a password accepts a short response: values already
               // applied stay and 0 is returned.
               if(dev.settings.version <= 7 && passwordGiven) {
                  return 0;
               }

               return -4014;
            }

            // For two channels and "12A1F" the lengths are "12" and the values "A1F", so the
            // counters become at least 10 and 31. A length digit of 0 gives an empty value, which
            // Long.parseLong rejects with an exception.
            String counterValue = values.substring(offset, end);
            byte channelIndex = indexesToUpdate[pos];
            long givenTotal = Long.parseLong(counterValue, 16);
            // An equal or lower value leaves the counter unchanged.
            if(givenTotal > dev.findChannel(channelIndex).eventCounter) {
               dev.findChannel(channelIndex).eventCounter = givenTotal;
            }

            ++pos;
            offset = end;
         }
      }

      return 0;
   }

   /**
    * One activation string supplies the static vector (its header bytes), the serial (its
    * interleaved part) and the activation code (its tail); the password may come in two parts.
    */
   public static ActivationResponse activateParsed(String activationData, String erc, String passwordPart1, String passwordPart2, byte[] card, int devId, byte[] chip, boolean beta, boolean disableLCD, String key, byte[] dynamicVector) {
      ActivationResponse response;
      try {
         KeyManager.validatePlatformData(card, devId);
         ParseResult parsed = parseActivationCode(activationData, passwordPart1, passwordPart2, dynamicVector);
         if(parsed.code != 0) {
            return errorResult(parsed.code);
         }

         // parsed.body is the serial, parsed.tail the code, and parsed.data the header used as the
         // static vector.
         response = prepareActivation(parsed.body, parsed.tail, erc, passwordPart1, passwordPart2, card, devId, chip, beta, disableLCD, key, parsed.data, dynamicVector);
      } catch (DigipassException exception) {
         response = errorResult(exception.getErrorCode());
      } catch (Exception exception) {
         response = exceptionResult(exception);
      }

      return response;
   }

   /**
    * The code must pass the length rules and the checksum rules, and the two password parts
    * together may hold at most 512 characters.
    */
   private static ParseResult parseActivationCode(String activationData, String passwordPart1, String passwordPart2, byte[] dynamicVector) {
      // validateActivationCode also requires at least 5 characters, so charAt(3) exists.
      int errCode = validateActivationCode(activationData);
      if(errCode == 0) {
         byte digit = (byte)(activationData.charAt(3) - 48);
         if(digit <= 7?dynamicVector != null && dynamicVector.length != 56:dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 306)) {
            errCode = -4005;
         } else if((StringUtils.isNullOrEmpty(passwordPart1)?0:passwordPart1.length()) + (StringUtils.isNullOrEmpty(passwordPart2)?0:passwordPart2.length()) > 512) {
            errCode = -4022;
         } else {
            errCode = 0;
         }
      }

      if(errCode != 0) {
         return new ParseResult(errCode);
      } else {
         try {
            byte[] header = decodeHeader(activationData);
            byte headerVersion = header[1];
            // The old format spreads the serial over 14 characters and keeps every second one from
            // offset 1; the newer format reads 7 characters in a row.
            int indexOfStartingData = headerVersion <= 7?2:1;
            int indexOfStartingCheckDigit = headerVersion <= 7?1:0;
            // Each header byte takes two hex characters. For an old 56-byte header (112
            // characters) the serial comes from characters 113, 115, ..., 125 and the tail starts
            // at character 126.
            int start = header.length << 1;
            int interleavedLength = indexOfStartingData * 7;
            int end = start + interleavedLength;
            if(activationData.length() < end) {
               throw new DigipassException(-4018);
            }

            String interleaved = activationData.substring(start, end);
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < interleavedLength; i += indexOfStartingData) {
               buffer.append(interleaved.charAt(i + indexOfStartingCheckDigit));
            }

            String serial = buffer.toString();
            // Matches the length of the span read above, so the tail starts right after it.
            int serialLength = 7 * (header[1] > 7?1:2);
            int startingIndex = (header.length << 1) + serialLength;
            if(activationData.length() < startingIndex) {
               throw new DigipassException(-4018);
            }

            String tail = activationData.substring(startingIndex);
            return new ParseResult(errCode, header, serial, tail);
         } catch (DigipassException exception) {
            return new ParseResult(exception.getErrorCode());
         }
      }
   }

   private static ActivationResponse errorResult(int errCode) {
      return new ActivationResponse(errCode);
   }

   /**
    * -4999 with the exception kept in the response.
    */
   private static ActivationResponse exceptionResult(Throwable e) {
      return new ActivationResponse(-4999, e);
   }

   /**
    * Saves the device through DeviceStore.save and packs the status with the given count:
    * checkResponse passes the attempts left, the success path 0.
    */
   private static ActivationResponse resultWithState(int returnCode, DigipassDevice dev, int ctrDigits) {
      return new ActivationResponse(returnCode, dev.state.status, DeviceStore.save(dev), ctrDigits);
   }

   /**
    * Wipes each key and secret array of state and settings in place; prepareActivation calls it
    * after the success save.
    */
   public final void clearSecrets() {
      StringUtils.wipe(this.state.primarySecret);
      StringUtils.wipe(this.state.primaryKey);
      StringUtils.wipe(this.state.secondarySecret);
      StringUtils.wipe(this.state.secondaryKey);
      StringUtils.wipe(this.settings.staticKey);
      StringUtils.wipe(this.state.encryptedPin);
      StringUtils.wipe(this.state.storageKey);
      StringUtils.wipe(this.state.sessionKey);
      StringUtils.wipe(this.state.deviceKey);
   }

   /**
    * True in statuses 1 and 3, the two that checkResponse leaves for a continuing activation;
    * setChannelFlag refuses any other status.
    */
   public final boolean needsResponse() {
      return this.state.status == 1 || this.state.status == 3;
   }

   /**
    * A pending channel is what makes prepareActivation compute the second MAC.
    */
   private boolean hasPendingChannel() {
      for(int i = 0; i < this.channelCount; ++i) {
         if(this.channels[i].pending) {
            return true;
         }
      }

      return false;
   }

   /**
    * Index 100 is reserved for specialChannel. Other indexes are matched against each channel's
    * own index field, not its slot, and an unknown index gives null.
    */
   public final Channel findChannel(int index) {
      if(index == 100) {
         return this.specialChannel;
      } else {
         Channel[] channels = this.channels;

         for(int i = 0; i < this.channelCount; ++i) {
            if(channels[i].index == index) {
               return channels[i];
            }
         }

         return null;
      }
   }

   /**
    * Returns the internal array itself; only the first channelCount slots hold channels.
    */
   public final Channel[] getChannels() {
      return this.channels;
   }

   /**
    * Loads, changes and saves the device, and the -4031 and -4032 responses also carry the saved
    * data. index must lie in 1..channelCount and is then looked up by each channel's index field.
    */
   public static UpdateResponse setChannelFlag(byte[] staticVector, byte[] dynamicVector, int index, boolean enabled) {
      UpdateResponse response;
      try {
         DigipassDevice dev = DeviceStore.load(staticVector, dynamicVector);
         if(!dev.needsResponse()) {
            return new UpdateResponse(-4031, DeviceStore.save(dev));
         }

         if(index <= 0 || index > dev.channelCount) {
            return new UpdateResponse(-4032, DeviceStore.save(dev));
         }

         dev.findChannel(index).enabled = enabled;
         response = new UpdateResponse(0, DeviceStore.save(dev));
      } catch (DigipassException exception) {
         response = new UpdateResponse(exception.getErrorCode());
      } catch (Exception exception) {
         response = new UpdateResponse(-4999, exception);
      }

      return response;
   }

   /**
    * With no stored data the header of the activation data is used. With only a static vector a static
    * load is used. Otherwise the full stored device is loaded.
    */
   public static DeviceInfoResponse getDeviceInfo(byte[] staticVector, byte[] dynamicVector, String activationData) {
      DeviceInfoResponse info;
      try {
         DigipassDevice device;
         if(staticVector == null && dynamicVector == null) {
            int errCode = validateActivationCode(activationData);
            if(errCode != 0) {
               throw new DigipassException(errCode);
            }

            // The header bytes of the activation data serve as the static vector.
            device = DeviceStore.loadStatic(decodeHeader(activationData));
         } else if(dynamicVector == null) {
            device = DeviceStore.loadStatic(staticVector);
         } else {
            device = DeviceStore.load(staticVector, dynamicVector);
         }

         info = new DeviceInfoResponse(0);
         info.setVersion(device.settings.version);
         info.setStatus(device.state.status);
         info.setSerialNumber(device.settings.serialNumber);
         info.setProductName(device.settings.productName);
         info.setPlatformBound(device.state.platformBound);
         info.setPinSupported(device.settings.pinSupported);
         info.setPinMinLength(device.settings.pinMinLength);
         info.setPinMaxLength(device.settings.pinMaxLength);
         info.setWeakPinCheck(device.settings.weakPinCheck);
         info.setLockOnFailure(device.settings.recoveryMode == 0);
         info.setMaxPinAttempts(device.settings.maxPinAttempts);
         info.setPinAttemptsLeft(device.state.pinAttemptsLeft);
         info.setMaxActivationAttempts(device.settings.maxActivationAttempts);
         info.setActivationAttemptsLeft(device.state.activationAttemptsLeft);
         // Event mode counts as available only when allChannelsValid accepts the primary channels.
         info.setEventModeAvailable(allChannelsValid(device, false));
         info.setLongCode(device.settings.longCode);
         info.setLongSecondaryCode(device.settings.longSecondaryCode);
         info.setHexadecimal(device.settings.hexadecimal);
         info.setCheckDigit(device.settings.checkDigit);
         // Current Unix time in whole seconds.
         info.setTimestamp(System.currentTimeMillis() / 1000L);
         info.setStaticKey(device.settings.staticKey);
         info.setProtectionLevel(device.settings.protectionLevel);
         info.setPasswordPolicy(device.settings.passwordPolicy);
         info.setBindingRequired(device.settings.bindingRequired);
         info.setStorageVersion(device.state.storageVersion);
         info.setStorageRevision(device.state.storageRevision);
         info.setKeyVersion(device.state.keyVersion);
         info.setEventMode(device.state.eventMode);
         info.setCounterLimit(device.state.counterLimit);
         info.setMultiDevice(device.settings.multiDevice);
         info.setSpecialChannel(toChannelInfo(device.specialChannel));
         info.setOutputBitLength(device.settings.outputBitLength);
         info.setDeviceIndex(device.state.deviceIndex);
         info.setLastActivation(device.state.lastActivation);
         info.setPasswordProtected(device.state.passwordProtected);
         info.setPinCheck(device.state.pinCheck);
         // One entry per used channel slot, in slot order.
         SdkApplication[] applications = new SdkApplication[device.channelCount];
         Channel[] channels = device.channels;

         for(int i = 0; i < device.channelCount; ++i) {
            applications[i] = toChannelInfo(channels[i]);
         }

         info.setChannels(applications);
      } catch (DigipassException exception) {
         info = new DeviceInfoResponse(exception.getErrorCode());
      } catch (Exception exception) {
         info = new DeviceInfoResponse(-4999, exception);
      }

      return info;
   }

   /**
    * A null channel yields an empty info object.
    */
   private static SdkApplication toChannelInfo(Channel channel) {
      SdkApplication ci = new SdkApplication();
      if(channel != null) {
         ci.setIndex(channel.index);
         ci.setLabel(channel.label);
         ci.setEnabled(channel.enabled);
         ci.setSecondary(channel.secondary);
         ci.setMode(channel.mode);
         ci.setLevel(channel.level);
         ci.setFormat(channel.format);
         ci.setFieldCount(channel.fieldCount);
         ci.setFieldLengths(channel.fieldLengths);
         ci.setFieldLimits(channel.fieldLimits);
         ci.setEventCounter(channel.eventCounter);
         ci.setOffset(channel.offset);
         ci.setVisible(channel.config.visible);
         ci.setCounterEnabled(channel.config.counterEnabled);
         ci.setAlgorithm(channel.algorithm);
         ci.setOptions(channel.config.options);
         long exponent = channel.config.timeStepExponent;
         // The time step is normally 8 shifted left by the exponent, so exponent 2 gives 32. With
         // extendedTime and an exponent above 7 it is 15 shifted by the exponent mod 8, so
         // exponent 9 gives 30.
         ci.setTimeStep(channel.config.extendedTime && exponent > 7L?15 << (int)(exponent % 8L):8 << (int)exponent);
         // Kinds 1 to 4 get a name decoded from a fixed string; other kinds get none.
         switch(channel.kind) {
         case 1:
            ci.setKindName(StringUtils.decode("3F99")); //$NON-NLS-1$
            break;
         case 2:
            ci.setKindName(StringUtils.decode("2E84")); //$NON-NLS-1$
            break;
         case 3:
            ci.setKindName(StringUtils.decode("3E91")); //$NON-NLS-1$
            break;
         case 4:
            ci.setKindName(StringUtils.decode("209B")); //$NON-NLS-1$
            break;
         default:
            break;
         }

         ci.setKeyed(channel.config.keyed);
      }

      return ci;
   }

   /**
    * Each known code has a fixed encoded string, decoded by StringUtils.decode on return; unknown
    * codes share the default string.
    */
   public static String errorMessage(int code) {
      String message;
      switch(code) {
      case -4999:
         message = "38B8237B6B0A220C9751D7BF0EAB3769C0CF7E3593AD92CDDCFA1C745BA7331691D9A98E98849BE82BE16A89F7822F1E65B9D6453141EE195C9EF4"; //$NON-NLS-1$
         break;
      case -4059:
         message = "39BE2D356D1325589B42C9F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95"; //$NON-NLS-1$
         break;
      case 0:
         message = "22A62D67650925439C03D6A51FF27275D0CA7E2B"; //$NON-NLS-1$
         break;
      case -4087:
         message = "39BE2D35740F235A9B47C0B45CFD7268C4D863678FEBC5D1D1F11C6554F4350F93CAA3CF88899AA66EEB6C9CF593351465EDDA523152FC504EDBE3FEB4B13E35467FF89EF0D8A35281835DB5"; //$NON-NLS-1$
         break;
      case -4086:
         message = "39BE2D35740F235A9B47C0B45CFD7268C4D863678FEBC5D1D1F11C6554F4350F93CAA3CF88899AA66EEB6C9CF593351465EDDA523152FC504EDBE3FEB4B13E35467FF89EF0D8A3529E845CA002"; //$NON-NLS-1$
         break;
      case -4085:
         message = "39BE2D35740F23589740D1B913FF3772DADC6E6789FEC5CBD6E01C6640F736178ECCA28B"; //$NON-NLS-1$
         break;
      case -4084:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F589AD7B5829E95DFA13DB96082E49934036EFACB"; //$NON-NLS-1$
         break;
      case -4083:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5890DDA9888B89DFA13DB96082E49934036EFACB"; //$NON-NLS-1$
         break;
      case -4082:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5895CBE7818A8D93E821EB2989EA863208"; //$NON-NLS-1$
         break;
      case -4081:
         message = "39BE2D35771E235E9703D3B110E47226CED97833C0EF8085DBF1486250E22858CC98A6819BC1C8"; //$NON-NLS-1$
         break;
      case -4080:
         message = "39BE2D35471125499C5785831FFE656383CA6E2694F897C099FD4F3551EE35199ED4A28B"; //$NON-NLS-1$
         break;
      case -4079:
         message = "39BE2D3577182F59804685B314F07968C6C02B2E93AD81CCCAF55E7950E366119298B3879AC1BB8109D059ADD4A566026EEDCB5F7F54FC"; //$NON-NLS-1$
         break;
      case -4078:
         message = "39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661D92D9A5839A85DFA120B97D84E2D602384CD0EF774260AF034A8FE4E3A8BF23"; //$NON-NLS-1$
         break;
      case -4077:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A728178898A38A9B889CA93AFC6DCCF399660563FC9F556441FD15418FB0CE8F9F19022745D8"; //$NON-NLS-1$
         break;
      case -4076:
         message = "39BE2D3540340B65A262F6835CFD7E65C6C27822C0E49685D0FA5F7A47F5231B88"; //$NON-NLS-1$
         break;
      case -4075:
         message = "39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661C95CBA68D93849BE827F72998EF93663542DEF6665060DC505C9EE4FEAFB63721"; //$NON-NLS-1$
         break;
      case -4074:
         message = "39BE2D3574112D58944CD7BD5CF07472CADA6A3389E28B85D2F145355CF4661192CEA6839685DFAA2BFA6899F49366187FB9DC577F5DE0040F99F5AAB0B93C3B0277FFDBE097AD158C855DA10225DF0BC24C4DED69FA0FE458E6"; //$NON-NLS-1$
         break;
      case -4073:
         message = "39BE2D3577092D589B4085A619F26369D18C68288EF984CCD7F158355CE9660C94DDE79C9A828ABA2BB96A84E698281467B9D2536240EE174ADBF9F9E6B63F264673FACBE5DBEC0682CC47BA1325D911D44C5EF763EF0DF348EFFA13F2E60438CA5FE1E900823D"; //$NON-NLS-1$
         break;
      case -4072:
         message = "39BE2D356E1C25409051C0B117B16472C2D87E34C0E49685D0FA4A7459EE22"; //$NON-NLS-1$
         break;
      case -4071:
         message = "39BE2D3577142B429357D0A219B1786083D86322C0FE80C6CCE6593556EF271692DDABCF92848CBB2FFE6CCCEE85661865EFDE5A7857"; //$NON-NLS-1$
         break;
      case -4070:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C614CF7235895CBE786918290BA3CFC6A98"; //$NON-NLS-1$
         break;
      case -4069:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7950E9210C9498AE9CDF8891AB21EB7B89E482"; //$NON-NLS-1$
         break;
      case -4068:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C735AF52B198898AE9CDF8891AB21EB7B89E482"; //$NON-NLS-1$
         break;
      case -4067:
         message = "39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A7280D90D4"; //$NON-NLS-1$
         break;
      case -4066:
         message = "39BE2D3540340B65A262F6835CF86426CDC37F6790EC96D6CEFB4E7115F7341788DDA49B9A85"; //$NON-NLS-1$
         break;
      case -4065:
         message = "39BE2D35601C384DD245CCB510F56426C2DE6E678EE29185DAFB52615CE0331789CB"; //$NON-NLS-1$
         break;
      case -4064:
         message = "39BE2D3574112D58944CD7BD5CF77E68C4C9793792E48BD199FD4F355BE8325898DDA18691849B"; //$NON-NLS-1$
         break;
      case -4063:
         message = "39BE2D35701227499C03C1B50EF86167D7C56429C0E49685D7FB483546F2360893CAB38A9B"; //$NON-NLS-1$
         break;
      case -4056:
         message = "39BE2D356D133C598603C1B108F0376AC6C26C3388AD8CD699FD52765AF5341D9FCC"; //$NON-NLS-1$
         break;
      case -4055:
         message = "39BE2D356D133C598603C1B108F0376FD08C65328CE1"; //$NON-NLS-1$
         break;
      case -4054:
         message = "39BE2D356F18350C9E46CBB708F9376FD08C622983E297D7DCF748"; //$NON-NLS-1$
         break;
      case -4053:
         message = "39BE2D356F18350C9B5085BE09FD7B"; //$NON-NLS-1$
         break;
      case -4052:
         message = "39BE2D35670F355C864C85BD13F57226CADF2B2E8EFB84C9D0F0"; //$NON-NLS-1$
         break;
      case -4051:
         message = "39BE2D35670F355C864C85BD19F27F67CDC5782AC0E49685D0FA4A7459EE22"; //$NON-NLS-1$
         break;
      case -4045:
         message = "39BE2D3577183E5A975185A009F37B6FC08C602299AD89C0D7F3487D15EE355895D6A4808D939AAB3A"; //$NON-NLS-1$
         break;
      case -4044:
         message = "22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661B93D6B38E968F8CE827F77F8DEB9F225168F1DE447050FB155D88"; //$NON-NLS-1$
         break;
      case -4039:
         message = "22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661499D6A09B97C196BB6EF0678FE884341468ED"; //$NON-NLS-1$
         break;
      case -4038:
         message = "22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E966118F98A99A938D"; //$NON-NLS-1$
         break;
      case -4037:
         message = "39BE2D356A08214E975185BF1AB17367D7CD2B2189E889C1CAB4487A15F42F1F9298AE9CDF8891BE2FF56088"; //$NON-NLS-1$
         break;
      case -4036:
         message = "39BE2D35601C384DD245CCB510F56426C2DE792699AD8CD699FA497959"; //$NON-NLS-1$
         break;
      case -4035:
         message = "39BE2D3567152D409E46CBB719B17B63CDCB7F2FC0E49685D0FA5F7A47F5231B88"; //$NON-NLS-1$
         break;
      case -4034:
         message = "39BE2D3567152D409E46CBB719B17E7583C27E2B8C"; //$NON-NLS-1$
         break;
      case -4033:
         message = "39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCCAB4587C46E6241499DC"; //$NON-NLS-1$
         break;
      case -4032:
         message = "39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCD7F0596D15EE355895D6B18E93889B"; //$NON-NLS-1$
         break;
      case -4031:
         message = "39BE2D3540340B65A262F6835CE26367D7D9786789FEC5CCD7E25D795CE3665092D7B3CF9E828BA138F87D89E3D629032BF5D0557A56EB59"; //$NON-NLS-1$
         break;
      case -4030:
         message = "39BE2D35650D3C409B40C4A415FE7926CADF2B2B8FEE8EC0DDB45D7341E2345888D7A8CF928091B16EED7B85E285660662EDD7167013F8024095F7AAB6B923211179F9DA"; //$NON-NLS-1$
         break;
      case -4029:
         message = "39BE2D35741C3F5F854CD7B45CF27668CDC37F6782E8C5D3D8F8557154F3231C"; //$NON-NLS-1$
         break;
      case -4028:
         message = "39BE2D35741C3F5F854CD7B45CF86426D4C96A2C"; //$NON-NLS-1$
         break;
      case -4027:
         message = "39BE2D35741C3F5F854CD7B45CF86426D7C364678CE28BC2"; //$NON-NLS-1$
         break;
      case -4026:
         message = "39BE2D35741C3F5F854CD7B45CF86426D7C3646793E58AD7CD"; //$NON-NLS-1$
         break;
      case -4025:
         message = "39BE2D35741C3F5F854CD7B45CF86426CDD9672B"; //$NON-NLS-1$
         break;
      case -4024:
         message = "39BE2D35650D3C409B40C4A415FE7926CBCD786782E880CB99F853765EE2225895D6E78EDF939AA92DED609AE6822F1E65B9DC576256"; //$NON-NLS-1$
         break;
      case -4023:
         message = "39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CCD7E25D795CE3"; //$NON-NLS-1$
         break;
      case -4022:
         message = "39BE2D35670821599E42D1B90AF43775CAD66E678FEBC5D1D1F11C7456F32F0E9DCCAE8091C18FA93DEA7E83F592661065FD9F427956AF1E4095F3EFE6B123721279E49EECDEAB1ACDC45FBB1B6CC24591591FB72CFB1DE348F8F3"; //$NON-NLS-1$
         break;
      case -4021:
         message = "39BE2D355C381E6FD245CAA211F06326CADF2B2E8EEE8AD7CBF15F61"; //$NON-NLS-1$
         break;
      case -4020:
         message = "39BE2D355C381E6FD24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61"; //$NON-NLS-1$
         break;
      case -4019:
         message = "39BE2D355C3B0D68D245CAA211F06326CADF2B2E8EEE8AD7CBF15F61"; //$NON-NLS-1$
         break;
      case -4018:
         message = "39BE2D355C3B0D68D24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61"; //$NON-NLS-1$
         break;
      case -4017:
         message = "39BE2D355C3B0D68D24AD6F012E47B6A"; //$NON-NLS-1$
         break;
      case -4016:
         message = "39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F566118F98AE81898093A12A"; //$NON-NLS-1$
         break;
      case -4015:
         message = "39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661E93CAAA8E8BC196BB6EF0678FE884341468ED"; //$NON-NLS-1$
         break;
      case -4014:
         message = "39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661499D6A09B97C196BB6EF0678FE884341468ED"; //$NON-NLS-1$
         break;
      case -4013:
         message = "39BE2D35651E38458442D1B913FF3765CCC86E6786E297C8D8E01C7C46A72F169FD7B59D9A828B"; //$NON-NLS-1$
         break;
      case -4012:
         message = "39BE2D35651E38458442D1B913FF3765CCC86E678CE88BC2CDFC1C7C46A72F169FD7B59D9A828B"; //$NON-NLS-1$
         break;
      case -4011:
         message = "39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CBCCF850"; //$NON-NLS-1$
         break;
      case -4010:
         message = "39BE2D3577183E45934F85BE09FC7563D18C67228EEA91CD99FD4F355CE925178ECAA28C8B"; //$NON-NLS-1$
         break;
      case -4009:
         message = "39BE2D3577183E45934F85BE09FC7563D18C6234C0E390C9D5"; //$NON-NLS-1$
         break;
      case -4008:
         message = "39BE2D3561132F5E8B53D1B913FF376DC6D52B2B85E382D1D1B4556615EE281B93CAB58A9C95"; //$NON-NLS-1$
         break;
      case -4007:
         message = "39BE2D3561132F5E8B53D1B913FF376DC6D52B2E93AD8BD0D5F8"; //$NON-NLS-1$
         break;
      case -4006:
         message = "39BE2D356004224D9F4AC6F00AF47472CCDE2B218FFF88C4CDB4556615EE281B93CAB58A9C95DF"; //$NON-NLS-1$
         break;
      case -4005:
         message = "39BE2D356004224D9F4AC6F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95"; //$NON-NLS-1$
         break;
      case -4004:
         message = "39BE2D356004224D9F4AC6F00AF47472CCDE2B2E93AD8BD0D5F8"; //$NON-NLS-1$
         break;
      case -4003:
         message = "39BE2D3577092D589B4085A619F26369D18C6D2892E084D199FD4F355CE925178ECAA28C8B"; //$NON-NLS-1$
         break;
      case -4002:
         message = "39BE2D3577092D589B4085A619F26369D18C67228EEA91CD99FD4F355CE925178ECAA28C8B"; //$NON-NLS-1$
         break;
      case -4001:
         message = "39BE2D3577092D589B4085A619F26369D18C6234C0E390C9D5"; //$NON-NLS-1$
         break;
      default:
         message = "38B8237B6B0A220C9751D7BF0EB17469C7C9"; //$NON-NLS-1$
      }

      return StringUtils.decode(message);
   }

   public static long secondsUntil(long timeInSeconds) {
      // Negative once the given time has passed.
      return timeInSeconds - System.currentTimeMillis() / 1000L;
   }

   /**
    * A seed must be exactly 16 bytes: null gives -4007 and any other length -4008.
    */
   public static int checkSeed(byte[] seed) {
      int retcode = 0;
      if(seed == null) {
         retcode = -4007;
      } else if(seed.length != 16) {
         retcode = -4008;
      }

      return retcode;
   }

   /**
    * The non-hex check comes before the length checks, so a short non-hex string reports -4019.
    */
   private static int validateActivationCode(String activationCode) {
      int errCode;
      if(activationCode == null) {
         errCode = -4017;
      } else if(!StringUtils.isHex(activationCode)) {
         errCode = -4019;
      } else if(activationCode.length() <= 4) {
         errCode = -4018;
      } else {
         byte digit = (byte)(activationCode.charAt(3) - 48);
         if(digit <= 7) {
            // The old format allows four total lengths. After the 112-character header and 14
            // interleaved characters they leave tails of 16, 20, 32 and 40, the code lengths
            // prepareActivation accepts without a check digit.
            if(activationCode.length() != 146 && activationCode.length() != 166 && activationCode.length() != 142 && activationCode.length() != 158) {
               errCode = -4018;
            } else {
               errCode = 0;
            }
         } else if(activationCode.length() >= 205 && activationCode.length() <= 1964) {
            errCode = 0;
         } else {
            errCode = -4018;
         }
      }

      return errCode;
   }

   private static byte[] decodeHeader(String activationCode) throws DigipassException {
      int headerLength;
      // The newer format reads bytes 2 and 3 as a big-endian length and adds the 4 leading bytes.
      // A start of "0008002A" gives 0x002A = 42, plus 4 = 46 bytes, or 92 hex characters; the old
      // format is fixed at 56 bytes.
      if((byte)(activationCode.charAt(3) - 48) >= 8) {
         // bytes 2 and 3 of the header hold the length of the data that follows them
         String headerString = activationCode.substring(0, 4 * 2);
         byte[] header = StringUtils.hexToBytes(headerString);
         headerLength = ((header[2] & 255) << 8) + (header[3] & 255) + 4;
      } else {
         headerLength = 56;
      }

      // Text shorter than the header it declares fails with -4018.
      if(activationCode.length() < headerLength << 1) {
         throw new DigipassException(-4018);
      } else {
         return StringUtils.hexToBytes(activationCode.substring(0, headerLength << 1));
      }
   }

   /**
    * Returns the check digit as an ASCII byte, or -1 when array is null, shorter than nbBytes, or
    * holds a character that digitValue rejects; mod10 picks base 10, otherwise base 16.
    */
   public static byte computeCheckDigit(byte[] array, int nbBytes, boolean mod10) {
      byte checkDigit = -1;
      if(array != null && array.length >= nbBytes) {
         byte mod = (byte)(mod10?10:16);
         byte modPlusOne = (byte)(mod + 1);
         // The running value starts at the base. Each digit is added and the base subtracted if
         // the sum exceeds it, then the value is doubled and base plus one subtracted if it
         // exceeds that. In base 10, digits 1 then 2 give 11 → 1 → 2, then 4 → 8, and 11 - 8 = 3,
         // so '3'.
         byte s = mod;

         for(int i = 0; i < nbBytes; ++i) {
            byte digit = Encoding.Digits.digitValue(array[i]);
            if(digit < 0) {
               return -1;
            }

            s += digit;
            if(s > mod) {
               s -= mod;
            }

            s = (byte)(s << 1);
            if(s > modPlusOne) {
               s -= modPlusOne;
            }
         }

         int r = (byte)(modPlusOne - s);
         // A result equal to the base becomes 0, and values 10 to 15 become 'A' to 'F'.
         if(r == mod) {
            r = 0;
         }

         if(r < 10) {
            checkDigit = (byte)(48 + r);
         } else {
            int ascii = 65 + r;
            checkDigit = (byte)(ascii - 10);
         }
      }

      return checkDigit;
   }

   /**
    * Category 1 has no fields. Category 2 is response-only or has a single field whose length
    * equals its limit. Category 4 has a first field of length 0 with config.limit 0, and category
    * 3 covers the rest.
    */
   public static byte channelType(Channel channel) {
      byte category;
      if(channel.fieldCount == 0) {
         category = 1;
      } else if((channel.fieldCount != 1 || channel.fieldLengths[0] != channel.fieldLimits[0]) && !channel.config.responseOnly) {
         if(channel.fieldCount > 0 && channel.fieldLengths[0] == 0 && channel.config.limit == 0L) {
            category = 4;
         } else {
            category = 3;
         }
      } else {
         category = 2;
      }

      return category;
   }

   /**
    * Custom channels are 5. Otherwise the options value is matched against fixed numbers for
    * categories 1 to 3, with channelType as the fallback, so the result is always 1 to 5.
    */
   public static byte channelCategory(Channel channel) {
      byte category;
      if(channel.config.custom) {
         category = 5;
      } else {
         // -33554433L is ~(1L << 25), so bit 25 is ignored in the comparisons below.
         long type = Encoding.Digits.toLong(channel.config.options) & -33554433L;
         if(type != 20992L && type != 59393L) {
            if(type != 255L && type != 721104L) {
               category = type != 1037056L && type != 458752L && type != 479232L && type != 196608L && type != 217088L && type != 5439488L && type != 6311936L?channelType(channel):3;
            } else {
               category = 2;
            }
         } else {
            category = 1;
         }
      }

      return category;
   }

   /**
    * Checks only the channels whose secondary flag equals lockedOnly. It returns false when
    * eventModeAllowed is off or no such channel exists; otherwise it returns true only if every
    * one passes, and it stops at the first failure.
    */
   public static boolean allChannelsValid(DigipassDevice dev, boolean lockedOnly) {
      if(!dev.settings.eventModeAllowed) {
         return false;
      } else {
         Channel[] channels = dev.channels;
         boolean valid = false;

         for(int i = 0; i < dev.channelCount; ++i) {
            Channel channel = channels[i];
            if(lockedOnly && channel.secondary || !lockedOnly && !channel.secondary) {
               byte category = channelCategory(channel);
               // channelCategory returns 1 to 5, so this excludes only custom channels (5).
               valid = category == 1 | category == 2 | category == 4 | category == 3;
               valid &= !channel.config.challengeRequired;
               valid &= !channel.config.extendedTime;
               valid &= channel.config.supported;
               if(!valid) {
                  break;
               }
            }
         }

         return valid;
      }
   }

   /**
    * Returns null unless challenge is non-empty and either multiDevice is set or event mode
    * applies; channel is read only for its secondary flag.
    */
   public static byte[] computeOutput(DigipassDevice dev, Channel channel, String challenge, boolean forceOtpComputation) {
      boolean events = false;
      boolean otpPossible = allChannelsValid(dev, channel.secondary);
      if(forceOtpComputation || dev.state.eventMode && otpPossible) {
         events = true;
      }

      byte[] otp = null;
      if(!StringUtils.isNullOrEmpty(challenge) && (dev.settings.multiDevice || events)) {
         byte[] digest = StringUtils.hash((byte)3, challenge.getBytes()).getOutput();
         // The first 4 digest bytes become a number. With outputDigits 0, outputBitLength 20 and
         // multiDevice, it is shifted right by 32 - 20 + 5 = 17, then left by 5 with deviceIndex
         // added. With outputDigits 6 it is reduced mod 10^6.
         long num = Encoding.Digits.toLong(Encoding.Digits.extract(digest, 0, 4));
         if(dev.settings.outputDigits == 0) {
            num >>= 32 - dev.settings.outputBitLength + (dev.settings.multiDevice?5:0);
         }

         if(dev.settings.multiDevice) {
            num <<= 5;
            num += dev.state.deviceIndex;
         }

         if(dev.settings.outputDigits != 0) {
            long mod = 1L;

            for(int i = 0; i < dev.settings.outputDigits; ++i) {
               mod *= 10L;
            }

            num %= mod;
         }

         otp = Encoding.Digits.toBytes(num);
      }

      return otp;
   }

   /**
    * On success the parsed fields are copied one by one into an ActivationMessage.
    */
   public static MessageResponse parseMessage(String text) {
      MessageParseResult result = StringUtils.parseMessage(text);
      MessageResponse response;
      if(result.getErrorCode() == 0) {
         RawMessage message = result.getMessage();
         ActivationMessage activationMessage = new ActivationMessage();
         activationMessage.raw = message.raw;
         activationMessage.identifier = message.identifier;
         activationMessage.mac = message.mac;
         activationMessage.kind = message.kind;
         activationMessage.payload = message.payload;
         activationMessage.flags = message.flags;
         activationMessage.header = message.header;
         activationMessage.nonce = message.nonce;
         activationMessage.sequence = message.sequence;
         response = new MessageResponse(0, activationMessage);
      } else {
         int errCode;
         // Three parser codes map to -4069, -4068 and -4067; any other failure becomes -4999
         // carrying the parser's error.
         switch(result.getErrorCode()) {
         case -4215:
            errCode = -4069;
            break;
         case -4214:
            errCode = -4068;
            break;
         case -4213:
            errCode = -4067;
            break;
         default:
            errCode = -4999;
         }

         response = errCode == -4999?new MessageResponse(errCode, result.getError()):new MessageResponse(errCode);
      }

      return response;
   }

   /**
    * On success data holds the header bytes, body the serial read from the interleaved part, and
    * tail the rest; on failure only code is set.
    */
   static final class ParseResult {
      int code;
      byte[] data;
      String body;
      String tail;


      public ParseResult(int code) {
         this(code, null, null, null);
      }

      public ParseResult(int code, byte[] data, String body, String tail) {
         this.code = code;
         this.data = data;
         this.body = body;
         this.tail = tail;
      }
   }

   /**
    * Its fields stay mutable so prepareActivation can drop both strings at each exit.
    */
   static final class StringPair {
      String first;
      String second;


      public StringPair(String first, String second) {
         this.first = first;
         this.second = second;
      }
   }

   /**
    * Carries a code with the decrypted activation code and response text.
    */
   static final class CodedPair {
      int code;
      String first;
      String second;


      public CodedPair(int code) {
         this(code, null, null);
      }

      public CodedPair(int code, String first, String second) {
         this.code = code;
         this.first = first;
         this.second = second;
      }
   }

   static final class Result {
      int code;
      String text;


      /**
       * The default means failure -4020 with no text.
       */
      public Result() {
         this(-4020, null);
      }

      public Result(int code, String text) {
         this.code = code;
         this.text = text;
      }
   }

   /**
    * Carries either an error code or decoded bytes.
    */
   static final class ByteResult {
      int code;
      byte[] data;


      public ByteResult(int code) {
         this(code, null);
      }

      public ByteResult(int code, byte[] data) {
         this.code = code;
         this.data = data;
      }
   }
}
