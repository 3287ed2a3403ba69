package com.dorratra.wilyassert;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Checks that Swing code runs where it may: on the event dispatch thread, or on a component that is not yet
 * displayable. A failed check is reported like an {@link Assertion} failure and the caller carries on. The checks
 * are off while the system property {@link #kDisableSwingAssertionsKey} is <code>true</code>.
 */
public final class SwingAssertion {

    /** system property that turns the Swing checks off **/
    public static final String kDisableSwingAssertionsKey = "com.dorratra.wilyassert.disableSwingAssertions";

    private SwingAssertion() {
    }

    /**
     * Reports a failure if the caller is not on the event dispatch thread.
     */
    public static void assertSwingSafe() {
        assertSwingSafe(null, null);
    }

    /**
     * Reports a failure with the message if the caller is not on the event dispatch thread.
     */
    public static void assertSwingSafe(String message) {
        assertSwingSafe(null, message);
    }

    /**
     * Reports a failure if the caller is not on the event dispatch thread and the object is a displayable
     * component.
     */
    public static void assertSwingSafe(Object component) {
        assertSwingSafe(component, null);
    }

    /**
     * Reports a failure with the message if the caller is not on the event dispatch thread and the object is
     * not a component that is still undisplayable (an undisplayable component may be built on any thread).
     */
    public static void assertSwingSafe(Object component, String message) {
        if (SwingUtilities.isEventDispatchThread() || Boolean.getBoolean(kDisableSwingAssertionsKey)) {
            return;
        }
        if (component instanceof Component && !((Component) component).isDisplayable()) {
            return;
        }
        Assertion.report("Swing call outside the event dispatch thread", message);
    }
}
