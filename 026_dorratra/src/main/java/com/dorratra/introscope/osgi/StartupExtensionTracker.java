/*
 * Runs startup code contributed by plugins: for each extension of the tracked point, every
 * configuration element has its "class" attribute instantiated. Extensions present when tracking
 * begins and extensions added later both go through startExtension, so each element is
 * instantiated once per notice. A failure on one element is reported through the client's module
 * feedback, and the loop moves on to the next element. Removing an extension undoes nothing.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.introscope.client.internal.ClientActivator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;

public class StartupExtensionTracker extends AExtensionTracker {

    public StartupExtensionTracker() {
        // The identifier given to the base tracker is the client bundle's symbolic name plus
        // ".startup"; for a bundle named a.b this is "a.b.startup".
        super(ClientActivator.getDefault().getBundleContext().getBundle().
            getSymbolicName() + '.' + "startup");
    }

    @Override
    protected void noticeAddExtension(IExtensionTracker tracker, IExtension extension) {
        startExtension(extension);
    }

    private void startExtension(IExtension extension) {
        for(IConfigurationElement configEl : extension.getConfigurationElements()) {
            try {
                // Creating the executable extension is what starts it; the
                // returned instance is not kept.
                configEl.createExecutableExtension("class");

            } catch (CoreException autoCaught) {
                // The message goes out at error level and the whole exception at verbose level;
                // the exception is not rethrown, so the remaining elements still start.
                ClientActivator.getDefault().getModuleFeedback().
                    error(autoCaught.getMessage());
                ClientActivator.getDefault().getModuleFeedback().
                    verbose(autoCaught);
            }
        }
    }

    @Override
    protected void noticeInitialExtensions(IExtension[] extensions) {
        startExtensions(extensions);
    }

    private void startExtensions(IExtension[] extensions) {
        for(IExtension extension : extensions) {
            startExtension(extension);
        }
    }

    @Override
    protected void noticeRemoveExtension(IExtension extension, Object[] objects) {
        // Nothing to undo when a startup extension goes away
    }

}
