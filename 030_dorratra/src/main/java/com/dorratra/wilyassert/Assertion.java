package com.dorratra.wilyassert;

/**
 * Checks of conditions the code expects to hold. A failed check is reported on <code>System.err</code>, one line
 * naming the failure and the code that made the check, and the caller then carries on: no check throws.
 * <p>
 * Checks are made only while assertions are enabled, which is while the JVM runs with Java assertions enabled
 * for this class (<code>-ea</code>); otherwise every check does nothing.
 */
public final class Assertion {

    /**
     * <code>true</code> while assertions are enabled. Read once, when this class is loaded.
     */
    public static final boolean gEnabled = Assertion.class.desiredAssertionStatus();

    private Assertion() {
    }

    /**
     * @return <code>true</code> while assertions are enabled
     */
    public static boolean isEnabled() {
        return gEnabled;
    }

    /**
     * Reports a failure if the condition is <code>false</code>.
     */
    public static void wilyAssert(boolean condition) {
        if (!condition && gEnabled) {
            report("Assertion failed", null);
        }
    }

    /**
     * Reports a failure with the message if the condition is <code>false</code>.
     */
    public static void wilyAssert(boolean condition, String message) {
        if (!condition && gEnabled) {
            report("Assertion failed", message);
        }
    }

    /**
     * Reports a failure with the message: for code that is reached only when an expectation does not hold.
     */
    public static void wilyAssert(String message) {
        wilyFail(message);
    }

    /**
     * Reports a failure: for code that should never be reached.
     */
    public static void wilyFail() {
        wilyFail(null);
    }

    /**
     * Reports a failure with the message: for code that should never be reached.
     */
    public static void wilyFail(String message) {
        if (gEnabled) {
            report("Assertion failed", message);
        }
    }

    /**
     * Reports that unimplemented code was reached.
     */
    public static void unimplemented() {
        unimplemented(null);
    }

    /**
     * Reports with the message that unimplemented code was reached.
     */
    public static void unimplemented(String message) {
        if (gEnabled) {
            report("Unimplemented code reached", message);
        }
    }

    /**
     * Prints one line with the failure, the message if any, and the first stack frame outside the
     * <code>com.dorratra.wilyassert</code> classes, which is the code that made the check.
     */
    static void report(String failure, String message) {
        StringBuilder line = new StringBuilder(failure);
        if (message != null) {
            line.append(": ").append(message);
        }
        String ownPackage = Assertion.class.getPackage().getName() + ".";
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().startsWith(ownPackage)) {
                line.append(" at ").append(frame);
                break;
            }
        }
        System.err.println(line);
    }
}
