/*
 * Creates an error snapshot feature for each blame stack and lets any code flag an error against
 * the feature bound to the current thread. The constructor reads a throttle count from the agent's
 * properties. It also registers a listener that builds a new shared Throttle whenever the
 * configured count changes. newFeature gives each feature the current throttle and component
 * tracer and records it in a static thread-local, which the static methods read. A thread with no
 * recorded feature gets the null feature instead.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

/**
 * this feature factory extends the blame stack factory with an error
 * reporting mechanism, based on the blame stack hierarchy
 * 
 */
public class ErrorSnapshotFeatureFactory implements IBlameStackFeatureFactory {

    /**
     * Replaced rather than changed when the count changes, so features built earlier keep the
     * object they were given.
     */
    private Throttle throttle;

    /**
     * Starts at 0, so the first update builds a throttle unless the property resolves to 0.
     */
    private int fThrottleCount;

    private IAgent fAgent;

    private ComponentTracer componentTracer;

    private IConfigurationListener fListener;

    /**
     * constructor that sets up a configuration listener for the throttle count
     * 
     * @param agent
     *            used to follow changes of the error snapshot throttle
     */
    public ErrorSnapshotFeatureFactory(IAgent agent) {
        fAgent = agent;
        updateThrottleCount(fAgent.IAgent_getIndexedProperties());

        componentTracer = agent.IAgent_getComponentTracer();

        fListener = new IConfigurationListener() {

            public void onChange(IndexedProperties newProps) {
                updateThrottleCount(newProps);
            }
        };
        fAgent.addConfigurationListener(fListener);
    }

    public void updateThrottleCount(IndexedProperties indexedProps) {

        // Falls back to 10 when the property is absent or unusable, reporting through the agent's
        // feedback channel.
        int throttleCount = indexedProps.safeGetPositiveIntProperty("introscope.agent.errorsnapshots.throttle",
        10, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
        // Skipping an equal count keeps unrelated configuration changes from replacing the
        // throttle object.
        if (throttleCount != fThrottleCount) {
            throttle = new Throttle(fAgent.IAgent_getCommonHeartbeat(), fAgent.IAgent_getModuleFeedback(),
                    throttleCount);
            fAgent.IAgent_getModuleFeedback().info("Configured error reporting throttle at " + throttle);
            fThrottleCount = throttleCount;
        }

    }

    /**
     * factory method for feature
     */
    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
        ErrorSnapshotFeature result = new ErrorSnapshotFeature(throttle, stack, componentTracer);
        // Overwrites any feature already bound to this thread, so errors flagged later go to the
        // most recently created feature.
        thread2feature.set(result);
        return result;
    }

    /**
     * 
     * @param errorDescription
     *            a short description of the error
     */
    public static boolean flagErrorInManagedApplication(String errorDescription) {
        if (Log.out.isDebugEnabled()) {
            Log.out.debug("flagErrorInManagedApplication: " + errorDescription);
        }
        if (ErrorReportingService.shouldIgnore(errorDescription)) {
            return false;
        }
        // Never null here, because an unbound thread falls back to the null feature.
        return getFeatureForCurrentThread().flagErrorInManagedApplication(errorDescription);
    }

    /**
     * Static, so it is shared by all factory instances; values are stored untyped and cast on
     * read.
     */
    private static ThreadLocal thread2feature = new ThreadLocal();

    public static IErrorSnapshotFeature getFeatureForCurrentThread() {
        IErrorSnapshotFeature feature = (IErrorSnapshotFeature) thread2feature.get();

        if (feature == null) {
            feature = NullErrorSnapshotFeature.INSTANCE;
        }

        return feature;
    }

    public static void forgetFeatureForCurrentThread() {
        // Until newFeature runs again on this thread, lookups return the null feature.
        thread2feature.set(null);
    }
}
