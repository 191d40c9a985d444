package com.cyvevex.dp4mobile.common.model.config;

import com.cyvevex.dp4mobile.common.core.config.activation.SlotReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The crypto applications (1-based slots of the device) the profile gives each use: responses,
 * signatures, secure messages, and the keys protected by biometrics (static) or by the platform
 * library (event). -1 marks a use the profile does not configure.
 */
public class SlotSettings {
	private int responseSlot;
	private int signatureSlot;
	private int messageSlot;
	private int staticSlot;
	private int eventSlot;
	private List<SlotReference> slotList;

	public SlotSettings() {
		this.responseSlot = -1;
		this.signatureSlot = -1;
		this.messageSlot = -1;
		this.staticSlot = -1;
		this.eventSlot = -1;
		this.slotList = new ArrayList<SlotReference>();
	}

	public int getResponseSlot() {
		return responseSlot;
	}

	public void setResponseSlot(int responseSlot) {
		this.responseSlot = responseSlot;
	}

	public int getSignatureSlot() {
		return signatureSlot;
	}

	public void setSignatureSlot(int signatureSlot) {
		this.signatureSlot = signatureSlot;
	}

	public int getMessageSlot() {
		return messageSlot;
	}

	public void setMessageSlot(int messageSlot) {
		this.messageSlot = messageSlot;
	}

	public int getStaticSlot() {
		return staticSlot;
	}

	public void setStaticSlot(int staticSlot) {
		this.staticSlot = staticSlot;
	}

	public int getEventSlot() {
		return eventSlot;
	}

	public void setEventSlot(int eventSlot) {
		this.eventSlot = eventSlot;
	}

	/**
	 * The live list of the slots the profile lists.
	 */
	public List<SlotReference> getSlotList() {
		return slotList;
	}
}
