/*
 * Sends a templated request over a connection supplied by a subclass and turns the reply into a
 * keyed table. sendRequest first fills the template's placeholders through fillCommonFields, which
 * ends by calling clearFields to blank any token still left. It then calls the abstract connect,
 * rejects non-2xx statuses, and reads the whole body. A body containing "<?xml" goes to
 * ServerResponseParser; any other body is parsed as semicolon-separated key=value pairs. After the
 * abstract close runs in the finally block, the table passes through the IVR settings, server-time
 * handling and the return-code check, in that order.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.DigipassSdk;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.placeholder.PlaceholderTokens;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.model.network.HttpResponse;
import com.cyvevex.dp4mobile.common.core.storage.ActivationState;
import com.cyvevex.dp4mobile.common.utils.DigipassDevice;
import com.cyvevex.dp4mobile.common.utils.TextUtils2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class AbstractNetworkManager {
	
	/**
	 * Nothing in this class assigns it; getInstance throws IllegalStateException while it is still
	 * null.
	 */
	protected static AbstractNetworkManager instance;
	
	public static AbstractNetworkManager getInstance(){
		if (instance == null) {
			throw new IllegalStateException("AbstractNetworkManager not initialized");
		}
		return instance;
	}
	
	public AbstractNetworkManager() {
		super();
	}
	
	/**
	 * Returns the parsed reply, and for plain bodies its keys are MESSAGE, RETCODE, SERVERTIME or
	 * XFAD. The activation supplies the localized HttpError and return-code texts, and every
	 * failure surfaces as a CodedException.
	 */
	public Hashtable<String, Object> sendRequest(MessageTemplate template, ActivationBase activation) throws CodedException {
		
		Hashtable<String, Object> htMessage = null;	
		String data = null;
		
		HttpResponse response = null;
		ByteArrayOutputStream bos = null;
		
		try {
			// Placeholders are substituted in the template before connect sends it.
			fillCommonFields(template);			
			response = connect(template);
			
			int code = response.getStatusCode();
			// For a status such as 404 or 503, HttpError is raised with the code put into
			// %_ErrorCode_%. Any other non-2xx status, for example 302, is reported as
			// NetworkNotReachable instead.
			if (code < 200 || code >= 300) {
				if (code >= 400 && code <= 599) {
					String errorMsg = activation.getMessage("HttpError").getText();
					errorMsg = TextUtils2.replaceAll(errorMsg, "%_ErrorCode_%", Integer.toString(code));
					throw new CodedException("HttpError", errorMsg);
				} else {
					throw new CodedException("NetworkNotReachable", ConfigurationManager.getActiveConfig().getAppSettings().getText("NetworkNotReachable").getText());
				}
			}
			
			byte[] buffer = new byte[2048];
			bos = new ByteArrayOutputStream();
			
			// Copies the stream in 2048-byte chunks until read returns -1, and getInputStream is
			// called again on each pass.
			for (int bytesRead = response.getInputStream().read(buffer); bytesRead != -1; bytesRead = response.getInputStream().read(buffer)) {
				bos.write(buffer, 0, bytesRead);
			}			
			// Decodes the bytes with the platform default charset.
			data = new String(bos.toByteArray());
			
			// The XML marker can appear anywhere in the body, not only at its start.
			if (data.indexOf("<?xml") != -1) {
				htMessage =  ServerResponseParser.parseResponse(data);
			} else {
				htMessage = parseBody(data);
			}
			
			
		} catch (CodedException e) {
			// Rethrown as is so the specific reason code is kept and not rewrapped by the generic
			// catch below.
			throw e;
		} 
		catch (Exception e) {
			// Anything else, such as an IOException from connect or read, becomes
			// NetworkNotReachable with the original as its cause.
			throw new CodedException("NetworkNotReachable", ConfigurationManager.getActiveConfig().getAppSettings().getText("NetworkNotReachable").getText(), e);
		} finally {
			try {
				// Runs after success and failure alike. An exception thrown here replaces
				// whichever exception was already propagating.
				close();
				if (bos != null)
					bos.close();
			} catch (Exception e) {
				throw new CodedException("NetworkNotReachable", ConfigurationManager.getActiveConfig().getAppSettings().getText("NetworkNotReachable").getText(), e);
			}
		}
		
		PostdHelper.applyIvrSettings(htMessage);
		
		// Must run before checkReturnCode, because a non-decimal SERVERTIME sets RETCODE to "999".
		// That value is then reported as CouldNotInitializeServerTime.
		processServerTime(htMessage);
		
		// An empty RETCODE or "0" lets the table be returned; any other value throws.
		checkReturnCode((String)htMessage.get("RETCODE"), (String)htMessage.get("MESSAGE"), activation);
		return htMessage;
	}
	
	
	/**
	 * Check the response: if the retcode is <> 0 then an exception is raised.
	 * 
	 * @param retcode
	 *            The return code of the response
	 * @param message
	 *            The error message of the response (if available)
	 * @throws CodedException
	 *             If the return code is neither empty nor 0.
	 */
	static void checkReturnCode(String retcode, String message, ActivationBase activation) throws CodedException {
		// Example: with retcode "12" and an empty message, the InternalValidationError text is
		// used with %_ErrorCode_% set to 12. With "999", any message from the server is discarded
		// in favour of the CouldNotInitializeServerTime text.
		if (!StringUtils.isEmpty(retcode) && !retcode.equals("0")) {
			String reasonCode = "InternalValidationError";
			if ("999".equals(retcode)) {
				message = activation.getMessage("CouldNotInitializeServerTime").getText();
				reasonCode = "CouldNotInitializeServerTime";
			} else {
				if (StringUtils.isEmpty(message)) {
					String errorMsg = activation.getMessage("InternalValidationError").getText();
					message = TextUtils2.replaceAll(errorMsg, "%_ErrorCode_%", retcode);
				}
			}
			throw new CodedException(reasonCode, message);
		}
	}
	
	/**
	 * Example: if the configured return-code key is "ret", the body "<html>ret=0;msg=x</html>\r\n"
	 * is reduced to "ret=0;msg=x". That yields RETCODE→"0". Elements that do not split into
	 * exactly two parts are skipped.
	 */
	private static Hashtable<String, Object> parseBody(String body){
		
		Hashtable<String, Object> htMessage = new Hashtable<String, Object>();
		
		String message = body.trim();
		message = TextUtils2.replaceAll(message, "<html>", "");
		message = TextUtils2.replaceAll(message, "</html>", "");
		message = TextUtils2.replaceAll(message, "\r", "");
		message = TextUtils2.replaceAll(message, "\n", "");
		
		String elements[] = TextUtils2.splitString(message, ";");
		for (int i = 0; i < elements.length; i++) {
			String pair[] = TextUtils2.splitString(elements[i], "=");
			if (pair == null || pair.length != 2) {
				continue;
			}
		
			String key = pair[0] == null ? "" : pair[0].trim();
			String value = pair[1] == null ? "" : pair[1].trim();
			
			// A key matching none of the configured keys is stored under the empty tag, so each
			// later unknown pair overwrites the previous one.
			String tag = "";
			if (key.equals(ConfigurationManager.getActiveConfig().getResponseState().getKeys().getMessageKey()))
				tag = "MESSAGE";
			else if (key.equals(ConfigurationManager.getActiveConfig().getResponseState().getKeys().getReturnCodeKey()))
				tag = "RETCODE";
			else if (key.equals(ConfigurationManager.getActiveConfig().getResponseState().getKeys().getServerTimeKey()))
				tag = "SERVERTIME";
			else if (key.equals(ConfigurationManager.getActiveConfig().getResponseState().getKeys().getXfadKey()))
				tag = "XFAD";
		
			htMessage.put(tag, value);
		}
		
		return htMessage;
	}
	
	private static void processServerTime(Hashtable<String, Object> htMessage) throws CodedException {
		
		String serverTimeStr = (String)htMessage.get("SERVERTIME");
		// Only acts when SERVERTIME is present. If StringUtils.isDecimal rejects it, RETCODE is forced to "999".
		// Otherwise the parsed value, after computeTimeShift, becomes the server time shift and is persisted
		// straight away.
		if(!StringUtils.isEmpty(serverTimeStr)) {
			if(StringUtils.isDecimal(serverTimeStr)) {
				
				long timeShift = DigipassSdk.computeTimeShift(Long.parseLong(serverTimeStr));
				
				FlowManager.getInstance().setTimeShift(timeShift);
				// A CodedException from saving propagates out of sendRequest before the return
				// code is checked.
				AbstractStorageManager.getInstance().saveStorage();
			} else {
				htMessage.put("RETCODE", "999");				
			}
		}
	}
	
	/**
	 * Fill all the common parts of the messages.
	 * 
	 * @param messageTemplate
	 *            The message template
	 */
	public static void fillCommonFields(MessageTemplate messageTemplate) throws CodedException {
		
		// Specific tokens are replaced first, and clearFields then blanks whatever the record or
		// device could not supply.
		FlowManager flowManager = FlowManager.getInstance();
		AbstractDeviceIdentifierManager deviceIdentifierManager = AbstractDeviceIdentifierManager.getInstance();
				
		TextUtils2.replaceInValues(messageTemplate, "%_Version_%", flowManager.getVersion());
		
		ActivationState record = flowManager.getSelectedRecord();
		if (record != null) {
			TextUtils2.replaceInValues(messageTemplate, "%_UserIdentifier_%", record.getUserIdentifier());
		}
		
		DigipassDevice device = AbstractStorageManager.getActiveDevice();
		if (device != null) {
			TextUtils2.replaceInValues(messageTemplate, "%_SerialNumber_%", device.getName());
			// For a type-zero device the sequence token is left for clearFields to empty.
			if (!device.isTypeZero())
				TextUtils2.replaceInValues(messageTemplate, "%_SequenceNumber_%", String.valueOf(device.getSequenceNumber()));
		}
		
		// getIdentifier is only called when the raw template content holds the token.
		if (messageTemplate.getContent().contains("%_DeviceIdentifier_%")) {
			TextUtils2.replaceInValues(messageTemplate, "%_DeviceIdentifier_%",
					deviceIdentifierManager.getIdentifier());
		}
		
		if (TextUtils2.containsText(messageTemplate, "%_RootingStatus_%")) {
			// Only a root status of 2 maps to "true"; every other value gives "false".
			String rootingStatus = (flowManager.getRootStatus() == 2) ? "true" : "false";
			TextUtils2.replaceInValues(messageTemplate, "%_RootingStatus_%", rootingStatus);
		}
		
		TextUtils2.replaceInValues(messageTemplate, "%_PlatformName_%", flowManager.getPlatformName());

		// Must stay last, since it empties every token that is still present.
		clearFields(messageTemplate);
	}
	
	/**
	 * Tokens already replaced are no longer present, so filled values survive. The loop assumes
	 * tokens holds at least 8 entries.
	 */
	public static void clearFields(MessageTemplate messageTemplate) {
		// Each call substitutes the empty string, so this can also be used alone to blank a
		// template without filling it.
		TextUtils2.replaceInValues(messageTemplate, "%_ErrorCode_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_Nonce_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_RegistrationIdentifier_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_AuthorizationCode_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_OTP_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_DerivationCode_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_Challenge_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_SerialNumber_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_SequenceNumber_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_InitialVector_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_UserIdentifier_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_TransactionIdentifier_%", "");
		for (int i = 0; i < 8; i++) {
			TextUtils2.replaceInValues(messageTemplate, PlaceholderTokens.tokens[i], "");
		}
		TextUtils2.replaceInValues(messageTemplate, "%_PublicKey_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_Version_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_PlatformName_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_DeviceIdentifier_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_InstanceName_%", "");
		TextUtils2.replaceInValues(messageTemplate, "%_RootingStatus_%", "");
	}

	
	/**
	 * Called from sendRequest's finally block after every request, even when connect threw, so
	 * implementations must cope with nothing having been opened.
	 */
	protected abstract void close() throws CodedException;
	/**
	 * The returned response supplies the status code and body stream that sendRequest reads. An
	 * IOException thrown here becomes NetworkNotReachable.
	 */
	protected abstract HttpResponse connect(MessageTemplate messageTemplate) throws IOException;
}
