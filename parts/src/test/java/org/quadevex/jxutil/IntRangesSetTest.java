/*
 * Checks that complement(low, high) gives every value from low to high inclusive when the set
 * holds none of them. Both -3..-1 and 15..16 lie outside 1–4 and 8–11.
 */
package org.quadevex.jxutil;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IntRangesSetTest {

    @Test
    public void aComplementHoldsOnlyTheValuesWithinItsBounds() {
        IntRangesSet set = new IntRangesSet();
        set.add(new int[] { 1, 2, 3, 4, 8, 9, 10, 11 });
        assertEquals("[-3, -2, -1]", Arrays.toString(set.complement(-3, -1).toIntArray()));
        assertEquals("[15, 16]", Arrays.toString(set.complement(15, 16).toIntArray()));
    }
}
