package com.dorratra.util.feedback;

import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendRegistry;
import com.dorratra.wilyassert.Assertion;

import java.util.Properties;

/**
 * Application-wide default feedback channel that also allows the global settings of the underlying logger (backend)
 * to be configured.
 */
public abstract class AApplicationFeedbackChannel extends ADefaultModuleFeedbackChannel implements IApplicationFeedbackChannel {

    /**
     * Token to route messages to <code>System.out</code> (only if desired!)
     */
    public static final String kDefaultToSystemOut    = "DefaultSystemOut";
    /**
     * Token to route messages to <code>System.err</code> (only if desired!)
     */
    public static final String kDefaultToSystemError  = "DefaultSystemError";

    /** guards the one-time setup of the global defaults **/
    private static final Object sInitLock = new Object();
    /** Indicates whether the global defaults have been set **/
    private static boolean sInitializedDefaults = false;

    /**
     * Creates a new {@link AApplicationFeedbackChannel}
     *
     * @param applicationName Name of the application or module
     * @param moduleName Module portion of the hiearchy; if <code>null</code>, uses <code>applicationName</code>
     * @param defaultTarget Where to send the messages by default, e.g. {@link #kDefaultToSystemOut} or
     * {@link #kDefaultToSystemError}; only the first channel created sets it
     */
    protected AApplicationFeedbackChannel(String applicationName, String moduleName, String defaultTarget) {
        super(applicationName, moduleName);
        // The static lock makes the check-and-set of sInitializedDefaults atomic across threads,
        // so exactly one channel applies its defaultTarget; every later channel's defaultTarget is
        // ignored.
        synchronized (sInitLock) {
            if (!sInitializedDefaults) {
                sInitializedDefaults = true;
                // fBackend is the backend set by the superclass constructor, so these defaults go
                // to that backend, not to the one the registry returns later.
                fBackend.setGlobalDefaults(defaultTarget);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setConfiguration(Properties theConfiguration) {
        Assertion.wilyAssert(false);
        // Replaces this channel's backend with the one the registry returns now, so the global
        // configuration goes to the registry's backend.
        fBackend            = NativeFeedbackBackendRegistry.getInstance().getNativeFeedbackBackend();
        fBackend.setGlobalConfiguration(theConfiguration);
    }

    /** {@inheritDoc} */
    @Override
    public final void setRootVerbose() {
        // Establish local locks to ensure the proper state of things
        synchronized (getFeedbackChannelLock()) {
            IFeedbackBackend backend = fBackend;
            // Acts only when the root is not already verbose, so repeated calls change no levels
            // and log the notice only once.
            if (!backend.isRootEnabledFor(SeverityLevel.VERBOSE)) {
                backend.setRootLevel(SeverityLevel.VERBOSE);
                // The root level alone does not cover this channel's own logger, so it is set as
                // well; setLevel(level) affects only that logger.
                setLevel(SeverityLevel.VERBOSE);
                verbose("Forced logging to be verbose");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean containsLoggingConfiguration(Properties theProperties) {
        // This query also replaces fBackend with the registry's backend as a side effect.
        fBackend            = NativeFeedbackBackendRegistry.getInstance().getNativeFeedbackBackend();
        return fBackend.containsLoggingConfiguration(theProperties);
    }
}
