/*
 * Adds three configurable key names, for payload, return code and message, to the server-time key
 * inherited from ServerTimeKeys, each with a constructor default.
 */
package com.cyvevex.dp4mobile.common.c.a.responses;

public class ResponseKeys extends ServerTimeKeys {

	private String payloadKey;

	private String returnCodeKey;

	private String messageKey;

	public ResponseKeys() {
		payloadKey = "xfad";
		returnCodeKey = "retCode";
		messageKey = "message";
	}
	
	/**
	 * The getter is named getXfadKey while its setter is setPayloadKey; callers must use both
	 * names exactly as written.
	 */
	public String getXfadKey() { return payloadKey; }
	public void setPayloadKey(String payloadKey) { this.payloadKey = payloadKey; }
	
	public String getReturnCodeKey() { return returnCodeKey; }
	public void setReturnCodeKey(String returnCodeKey) { this.returnCodeKey = returnCodeKey; }
	
	public String getMessageKey() { return messageKey; }
	public void setMessageKey(String messageKey) { this.messageKey = messageKey; }

}
