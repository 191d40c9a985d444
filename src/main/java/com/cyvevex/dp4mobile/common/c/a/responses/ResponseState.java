/*
 * Groups one default Limit, a list of eight Limits, a ResponseKeys, a separate ServerTimeKeys, and
 * busy and strict flags that both start false. Getters return the objects themselves, so callers
 * edit them in place.
 */
package com.cyvevex.dp4mobile.common.c.a.responses;

import java.util.ArrayList;
import java.util.List;

public class ResponseState {
	
	private List<Limit> limits;

	private Limit limit;

	private ResponseKeys keys;
	
	private ServerTimeKeys serverTimeKeys;
	
	private boolean busy;
	
	private boolean strict;
	
	public ResponseState() {
		limit = new Limit();
		limits = new ArrayList<Limit>();
		
		// the first limit has a minimum of 1, the remaining seven use the defaults
		limits.add(new Limit(1, 16));
		
		for(int i = 1; i < 8; i++) {
			limits.add(new Limit());
		}
		
		keys = new ResponseKeys();
		// keys already carries its own inherited serverTimeKey; this second ServerTimeKeys is a
		// separate instance, and changing one does not change the other.
		serverTimeKeys = new ServerTimeKeys();
		
		setBusy(false);		
        setStrict(false);
	}
	
	public Limit getLimit() { return limit; }

	public List<Limit> getLimits() { return limits;	}
	
	public ResponseKeys getKeys() { return keys; }
	
	public ServerTimeKeys getServerTimeKeys() { return serverTimeKeys; }
	
	public boolean getBusy() { return busy; }
	public void setBusy(boolean busy) {	this.busy = busy; }
	
	public boolean isStrict() { return strict; }
	public void setStrict(boolean strict) {	this.strict = strict; }
	
}
