package com.cyvevex.dp4mobile.common.core.config.activation;

/**
 * The crypto application (slot) an activation section uses: its 1-based index in the device, and
 * whether a signature may be made with it.
 */
public class SlotReference {
	
	private int slotIndex;
	
	private boolean allowed;
	
	public SlotReference() {
		slotIndex = 1;
		allowed = false;
	}
	
	public int getSlotIndex() { return slotIndex; }
	public void setSlotIndex(int slotIndex) { this.slotIndex = slotIndex; }
	
	public boolean isAllowed() { return allowed; }
	public void setAllowed(boolean allowed) { this.allowed = allowed; }
}
