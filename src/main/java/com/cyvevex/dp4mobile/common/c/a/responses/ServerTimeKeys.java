/*
 * Holds one configurable key name, defaulting to serverTime; ResponseKeys extends it to inherit
 * that key.
 */
package com.cyvevex.dp4mobile.common.c.a.responses;

public class ServerTimeKeys {

	private String serverTimeKey;
	
	public ServerTimeKeys() {
		serverTimeKey = "serverTime";
	}
	
	public String getServerTimeKey() { return serverTimeKey; }
	public void setServerTimeKey(String serverTimeKey) { this.serverTimeKey = serverTimeKey; }
	
}
