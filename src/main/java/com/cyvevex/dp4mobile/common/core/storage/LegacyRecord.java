package com.cyvevex.dp4mobile.common.core.storage;

/**
 * The single instance of the oldest storage format (the "ds" file), as SessionFileStore decodes
 * it: fields 0 and 1 are the static and dynamic vectors, 2 the time shift, 3 the user id, 4 the
 * registration id, 5 the language, 6 a flag, 7 the transaction data signing id, 13 (optional) the
 * salt. The file holds no IVR settings, so getIvr() stays null.
 */
public class LegacyRecord {
	
	private int salt;
	
	private byte[] staticVector;
	
	private byte[] dynamicVector;
	
	private int timeShift;
	
	private String userId;
	
	private String registrationId;
	
	private String language;
	
	private boolean flag;
	
	private String tds;
	
	private String ivr;
	
	public int getSalt() { return salt; }
	public void setSalt(int salt) { this.salt = salt; }
	
	public byte[] getStaticVector() { return staticVector; }
	public void setStaticVector(byte[] staticVector) { this.staticVector = staticVector; }
	
	public byte[] getDynamicVector() { return dynamicVector; }
	public void setDynamicVector(byte[] dynamicVector) { this.dynamicVector = dynamicVector; }
	
	public int getTimestamp() { return timeShift; }
	public void setTimestamp(long timeShift) { this.timeShift = (int) timeShift; }
	
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	
	public String getRegistrationId() { return registrationId; }
	public void setRegistrationId(String registrationId) { this.registrationId = registrationId; }
	
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	
	public void setFlag(boolean flag) { this.flag = flag; }
	
	public String getTds() { return tds; }
	public void setTds(String tds) { this.tds = tds; }
	
	public String getIvr() { return ivr; }
}
