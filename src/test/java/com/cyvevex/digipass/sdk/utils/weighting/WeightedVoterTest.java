/*
 * Checks WeightedVoter.vote, which combines WeightedSets, each a set weight plus items with an
 * active flag and a weight, into a security level. With no active item the level is 100; otherwise
 * the weighted risk is taken off 100, and bad set weights throw WeightingException with their
 * codes.
 */
package com.cyvevex.digipass.sdk.utils.weighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Vector;

import org.junit.Test;

/** The security level that PasswordManager.computeSecurityLevel gets from the risk factors. */
public class WeightedVoterTest {

    private static WeightedSet set(float weight, WeightedItem... items) {
        Vector<WeightedItem> v = new Vector<>();
        for (WeightedItem i : items) {
            v.add(i);
        }
        return new WeightedSet(v, weight);
    }

    @Test
    public void activeRisksLowerTheLevelByTheirWeight() throws Exception {
        WeightedSet rooted = set(2, new WeightedItem(true, 1), new WeightedItem(false, 1));
        WeightedSet noPassword = set(1, new WeightedItem(true, 0.5f));
        WeightedSet located = set(1, new WeightedItem(false, 1));
        assertEquals(100, WeightedVoter.vote(set(1, new WeightedItem(false, 1)), located, located));
        // risk = (2 * 1 + 1 * 0.5 + 1 * 0) / 4
        assertEquals(38, WeightedVoter.vote(rooted, noPassword, located));
    }

    @Test
    public void badWeightsGiveTheirCodes() {
        WeightedSet ok = set(1, new WeightedItem(false, 1));
        // A negative set weight is refused with -4702.
        assertEquals(-4702, assertThrows(WeightingException.class,
                () -> WeightedVoter.vote(ok, set(-1, new WeightedItem(true, 1)))).getErrorCode());
        // When every set weight is zero the divisor would be 0, and -4703 is thrown.
        assertEquals(-4703, assertThrows(WeightingException.class,
                () -> WeightedVoter.vote(set(0, new WeightedItem(true, 1)))).getErrorCode());
    }
}
