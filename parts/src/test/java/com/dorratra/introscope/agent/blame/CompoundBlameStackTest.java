/*
 * Checks that a compound blame stack holding four delegates can be reinitialized and then reports
 * itself empty.
 */
package com.dorratra.introscope.agent.blame;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompoundBlameStackTest {

    @Test
    public void reinitializeAfterTheDelegatesOutgrewThreeSlots() {
        CompoundBlameStack stack = new CompoundBlameStack();
        for (int i = 0; i < 4; i++) {
            stack.addDelegate(NullBlameStack.getInstance());
        }
        stack.reinitialize();
        assertTrue(stack.IBlameStack_isEmpty());
    }
}
