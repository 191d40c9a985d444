package com.cyvevex.digipass.sdk.utils.weighting;

import java.util.Vector;

/**
 * A group of risk factors and the weight of the group in the vote.
 */
public class WeightedSet {

	private final Vector<WeightedItem> items;
	private final float weight;

	public WeightedSet(Vector<WeightedItem> items, float weight) {
		this.items = items;
		this.weight = weight;
	}

	Vector<WeightedItem> getItems() {
		return items;
	}

	float getWeight() {
		return weight;
	}
}
