package com.cyvevex.digipass.sdk.utils.weighting;

/**
 * One risk factor: active when the risk is present, with the weight it carries in its set.
 */
public class WeightedItem {

	private final boolean active;
	private final float weight;

	public WeightedItem(boolean active, float weight) {
		this.active = active;
		this.weight = weight;
	}

	boolean isActive() {
		return active;
	}

	float getWeight() {
		return weight;
	}
}
