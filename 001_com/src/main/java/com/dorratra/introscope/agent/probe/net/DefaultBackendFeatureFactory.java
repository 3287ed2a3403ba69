/*
 * Creates one DefaultBackendFeature per blame stack and remembers the newest one for the creating
 * thread, so static callers on that thread can reach it. getFeatureForCurrentThread returns the
 * shared null instance when none was created or it was forgotten.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class DefaultBackendFeatureFactory implements IBlameStackFeatureFactory {
    /**
     * Holds only the latest feature per thread; a later newFeature on the same thread replaces it.
     */
    private static ThreadLocal thread2backendFeature = new ThreadLocal();

    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
        DefaultBackendFeature defaultBackendFeature = new DefaultBackendFeature(stack);
        thread2backendFeature.set(defaultBackendFeature);
        return defaultBackendFeature;
    }

    public static IDefaultBackendFeature getFeatureForCurrentThread() {
        DefaultBackendFeature defaultBackendFeature = (DefaultBackendFeature) thread2backendFeature.get();
        if (defaultBackendFeature == null) return NullDefaultBackendFeature.INSTANCE;
        return defaultBackendFeature;
    }

    /**
     * Sets the value to null rather than removing it, so later lookups on this thread return the
     * null instance.
     */
    public static void forgetFeatureForCurrentThread() {
        thread2backendFeature.set(null);
    }
}
