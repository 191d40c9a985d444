package com.cyvevex.digipass.sdk.utils.weighting;

/**
 * Turns weighted risk factors into a security level from 0 (every weighted risk present) to 100
 * (none present). A set's risk is the sum of its active items' weights, capped at 1; the overall
 * risk is the mean of the sets' risks weighted by the sets' weights; the level is
 * round(100 * (1 - risk)).
 */
public final class WeightedVoter {

	private WeightedVoter() {
	}

	public static byte vote(WeightedSet... sets) throws WeightingException {
		if (sets == null || sets.length == 0) {
			throw new WeightingException(-4701, "No weighted set");
		}
		double total = 0;
		double risk = 0;
		for (WeightedSet set : sets) {
			if (set == null || set.getItems() == null) {
				throw new WeightingException(-4701, "Weighted set or its items missing");
			}
			double setRisk = 0;
			for (WeightedItem item : set.getItems()) {
				if (item == null) {
					throw new WeightingException(-4701, "Weighted item missing");
				}
				checkWeight(item.getWeight());
				if (item.isActive()) {
					setRisk += item.getWeight();
				}
			}
			checkWeight(set.getWeight());
			total += set.getWeight();
			risk += set.getWeight() * Math.min(1.0, setRisk);
		}
		if (total == 0) {
			throw new WeightingException(-4703, "No set carries any weight");
		}
		return (byte) Math.round(100 * (1 - risk / total));
	}

	private static void checkWeight(float weight) throws WeightingException {
		if (!(weight >= 0) || Float.isInfinite(weight)) {
			throw new WeightingException(-4702, "Weight " + weight + " is not a non-negative number");
		}
	}
}
