/*
 * Static helpers that send a message to a feedback channel at warning, error, info or debug level
 * and never let a Throwable escape, except ThreadDeath, which is rethrown. Each two-argument form
 * calls its three-argument sibling with a null throwable. The three-argument forms do nothing when
 * the channel or message is null. Warning and error split a throwable into a short line plus a
 * debug entry, while info and debug pass the throwable straight through.
 */
package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public final class AgentErrorReporter {

    /**
     * Private so the class cannot be instantiated; all entry points are static.
     */
    private AgentErrorReporter() {
    }


    public static void safeReportWarning(IModuleFeedbackChannel feedback, String message) {

        try {

            safeReportWarning(feedback, message, null);
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable t) {
        }
    }


    public static void safeReportWarning(IModuleFeedbackChannel feedback, String message, Throwable t) {

        try {

            if ((feedback != null) && (message != null)) {

                if (t != null) {

                    // For example, message "Send failed" with a throwable whose message is
                    // "timeout" gives the warning "Send failed: timeout". A throwable with no
                    // message gives "Send failed: null".
                    feedback.warn(message + ": " + t.getMessage());
                    feedback.debug(message, t);
                }
                else {

                    feedback.warn(message);
                }
            }
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable e) {
        }
    }


    public static void safeReportError(IModuleFeedbackChannel feedback, String message) {

        try {

            safeReportError(feedback, message, null);
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable t) {
        }
    }


    public static void safeReportError(IModuleFeedbackChannel feedback, String message, Throwable t) {

        try {

            if ((feedback != null) && (message != null)) {

                // The error line is logged even when t is null; the stack trace goes only to the
                // debug level.
                feedback.error(message);

                if (t != null) {

                    feedback.debug(message, t);
                }
            }
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable e) {
        }
    }


    public static void safeReportInfo(IModuleFeedbackChannel feedback, String message) {

        try {

            safeReportInfo(feedback, message, null);
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable t) {
        }
    }


    public static void safeReportInfo(IModuleFeedbackChannel feedback, String message, Throwable t) {

        try {

            if ((feedback != null) && (message != null)) {

                // Passes t as given, null included, unlike warning and error, which split it into
                // two entries.
                feedback.info(message, t);
            }
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable e) {
        }
    }


    public static void safeReportDebug(IModuleFeedbackChannel feedback, String message) {

        try {

            safeReportDebug(feedback, message, null);
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable t) {
        }
    }


    public static void safeReportDebug(IModuleFeedbackChannel feedback, String message, Throwable t) {

        try {

            if ((feedback != null) && (message != null)) {

                feedback.debug(message, t);
            }
        }
        catch (ThreadDeath td) {

            throw (td);
        }
        catch (Throwable e) {
        }
    }
}
