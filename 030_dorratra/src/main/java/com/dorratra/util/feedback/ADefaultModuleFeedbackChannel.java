package com.dorratra.util.feedback;

import com.dorratra.util.feedback.backend.NativeFeedbackBackend;

/**
 * Abstract default module feedback channel that uses the default native backend.
 */
public abstract class ADefaultModuleFeedbackChannel extends AnyBackendFeedbackChannel {

    /**
     * Constructs a new <code>ADefaultModuleFeedbackChannel</code> without a module name.
     *
     * @param applicationName a name of the application in the error messages
     */
    protected ADefaultModuleFeedbackChannel(String applicationName) {
        // Every constructor here binds the backend from NativeFeedbackBackend; the application
        // subclass can later swap it for the registry's backend.
        super(NativeFeedbackBackend.getNativeFeedbackBackend(), applicationName);
    }

    /**
     * Constructs a new <code>ADefaultModuleFeedbackChannel</code>.
     *
     * @param moduleName the name of the module, can be <code>null</code>
     * @param applicationName the name of the application, can be <code>null</code>
     */
    protected ADefaultModuleFeedbackChannel(String applicationName, String moduleName) {
        super(NativeFeedbackBackend.getNativeFeedbackBackend(), applicationName, moduleName);
    }

    /**
     * Constructs a new <code>ADefaultModuleFeedbackChannel</code> from an existing channel, whose application name
     * is reused. A new module name is specified.
     *
     * @param original an original <code>IModuleFeedbackChannel</code> from which the application name will be obtained
     * @param moduleName <code>String</code> with the module name to be used
     */
    protected ADefaultModuleFeedbackChannel(IModuleFeedbackChannel original, String moduleName) {
        // Only the application name is taken from original; its backend, levels and module name
        // are not.
        super(NativeFeedbackBackend.getNativeFeedbackBackend(), original, moduleName);
    }
}
