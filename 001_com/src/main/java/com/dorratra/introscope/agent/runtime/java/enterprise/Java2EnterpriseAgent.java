/*
 * An EnterpriseAgent for the Java runtime that finds extensions with a shallow-jar locator and
 * runs a fixed startup sequence after construction. It also passes each class it transforms to
 * registered class-loader listeners and reports extra harvesters after the agent's own timeslice.
 * Listeners are kept with an optional class-name prefix in a copy-on-write list, and a volatile
 * flag lets the transform path skip iteration when none are registered.
 */
package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.runtime.java.environment.EnvironmentStatisticsHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.trace.HttpServletTracer;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.ShallowJarExtensionLocator;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;

import java.security.ProtectionDomain;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Java2EnterpriseAgent extends EnterpriseAgent {

    private final static AgentMetric[] kEmptyInitialMetrics = new AgentMetric[0];

    public Java2EnterpriseAgent(final AApplicationFeedbackChannel feedback, final String mainClassName) throws BadlyFormedNameException {
        super(feedback, mainClassName, new ShallowJarPolicy());
    }

    @Override
    protected void doPostConstructionInitialize() {
        // In validation mode this returns before any setup, so neither the superclass
        // initialization nor the completion notification runs.
        if (AInstrumentationHelper.isValidate()) {
			return;
		}
        LoaderContext.initializeContext(this);

        Java2PostConstructionInitializationHelper.onPostConstructionInitialize(this);

        AInstrumentationHelper.applyInstrumentation((IInstrumentationAcceptor) getTransformerAdministrator().getDynamicInstrumentationTransformer());

        // The static-instrumentation callback runs only when the agent was not started through
        // premain.
        if (!AInstrumentationHelper.isAgentStartedFromPremain()) {
            final Java2PostConstructionInitializationCallBack agentInitialiazationCallbackForStaticInstrumentation = Java15AgentInitializationCallBackFactory.createObject();
            agentInitialiazationCallbackForStaticInstrumentation.onPostConstructionInitialize(this);
        }

        // The superclass initialization runs after instrumentation has been applied and before the
        // servlet parameter loader and the environment service are set up.
        super.doPostConstructionInitialize();

        HttpServletTracer.initializeParameterLoader(this);

        final ASimpleService service = new EnvironmentStatisticsHandler();
        service.registerAsync(this, getServiceAdministrator());

        // Sent last, after the environment service has been registered asynchronously.
        notifyOnPostConstructInitializationComplete();
    }

    @Override
    public void addCrossProcessDataHelper(final IPlatformCrossProcessDataHelper helper) {
        CrossProcessDataHelper.getInstance().register(helper);
    }

    private static class ShallowJarPolicy implements IExtensionLocatorPolicy {

        @Override
        public IExtensionLocator createExtensionLocator(final IModuleFeedbackChannel feedback, final IStringLocalizer localizer,
            final ExtendedFile extensionDirectory) {
            ShallowJarExtensionLocator locator = null;
            // Both branches pass true as the fourth argument; validation mode also supplies the
            // validation feedback channel to the locator.
            if (AInstrumentationHelper.isValidate()) {
                locator = new ShallowJarExtensionLocator(feedback, localizer, extensionDirectory, true, AInstrumentationHelper
                    .getValidationFeedbackChannel());
            } else {
                locator = new ShallowJarExtensionLocator(feedback, localizer, extensionDirectory, true);
            }
            return locator;
        }

    }

    /**
     * Pairs a listener with an optional class-name prefix; a null prefix matches every class,
     * including a null class name.
     */
    private static class ClassLoaderListenerEntry {

        public final String prefix;
        public final IClassLoaderListener listener;

        public ClassLoaderListenerEntry(final String prefix, final IClassLoaderListener listener) {
            super();
            this.prefix = prefix;
            this.listener = listener;
        }
    }

    public static interface IClassLoaderListener {

        void noticeClassLoader(final String className, final ClassLoader loader);
    }

    /*
     * Listeners notified of class loads. A copy-on-write list is used so that iteration during class loading
     * needs no locking; writes are expected to be infrequent.
     */
    private List<ClassLoaderListenerEntry> fClassLoaderListeners = new CopyOnWriteArrayList<ClassLoaderListenerEntry>();
    /**
     * Set after each add and cleared only when the list becomes empty, so
     * notifyClassLoaderListeners can skip creating an iterator when there are no listeners.
     */
    private volatile boolean fClassLoaderListenersSet = false;

    public void addClassLoaderListener(final String prefix, final IClassLoaderListener listener) {
        fClassLoaderListeners.add(new ClassLoaderListenerEntry(prefix, listener));
        fClassLoaderListenersSet = true;
    }

    /**
     * Removes every entry holding this same listener instance (reference comparison), whatever its
     * prefix. Removing while iterating is allowed because the copy-on-write iterator walks a
     * snapshot.
     */
    public void removeClassLoaderListener(final IClassLoaderListener listener) {
        final Iterator<ClassLoaderListenerEntry> it = fClassLoaderListeners.iterator();
        while (it.hasNext()) {
            final ClassLoaderListenerEntry entry = it.next();
            if (entry.listener == listener) {
                fClassLoaderListeners.remove(entry);
            }
        }
        if (fClassLoaderListeners.isEmpty()) {
            fClassLoaderListenersSet = false;
        }
    }

    private void notifyClassLoaderListeners(final String className, final ClassLoader loader) {
        if (fClassLoaderListenersSet) {
            final Iterator<ClassLoaderListenerEntry> it = fClassLoaderListeners.iterator();
            while (it.hasNext()) {
                final ClassLoaderListenerEntry entry = it.next();
                // An entry with a prefix is skipped when the class name is null or does not start
                // with it; for example, prefix "org/x" matches "org/x/Foo" but not "org/y/Foo".
                if (entry.prefix != null && (className == null || !className.startsWith(entry.prefix))) {
					continue;
				}
                entry.listener.noticeClassLoader(className, loader);
            }
        }
    }

    private static final String[] INVALID_CLASSNAMES_COMPILED_JAVA5 = { "package-info" };

    @Override
    public byte[] IAgent_transformClass(final boolean classLoaderIsAvailable, final ClassLoader loader, final String className,
        final Class classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classBytes) {
        // Listeners are notified before the invalid-name check, so they also see class names that
        // are then skipped.
        notifyClassLoaderListeners(className, loader);
        if (checkCompiledInvalidClassNames(className)) {//skip class names that cannot be instrumented
            getApplicationFeedback().verbose("Skipping invalid class name:" + className);
            return null;
        }
        return super.IAgent_transformClass(classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain,
            classBytes);
    }

    /**
     * Checks whether the class name ends with one of the names that cannot be instrumented.
     * 
     * @param className
     *            the name of the class
     * @return true if one of the class names that can be skipped, false if not
     */
    private boolean checkCompiledInvalidClassNames(final String className) {
        // Matches by suffix, so any name ending in "package-info" is skipped; a null class name
        // never matches and returns false.
        for (int i = 0; i < INVALID_CLASSNAMES_COMPILED_JAVA5.length; i++) {
            if (className != null && className.endsWith(INVALID_CLASSNAMES_COMPILED_JAVA5[i])) {
				return true;
			}
        }
        return false;
    }

    @Override
    protected void doReportTimeslice(final AgentMetric[] newMetrics, final AgentMetricData[] timeslicedBindings,
        final AgentMetric[] deadMetrics, final int timesliceType) {
        // With no server connection nothing is reported, neither the agent's metrics nor the
        // harvesters' data.
        final IServerConnectionManager connection = getServerConnection();
        if (connection != null) {
            connection.reportTimeslice(newMetrics, timeslicedBindings, deadMetrics, timesliceType);
            // Each additional harvester is harvested and reported in its own call after the main
            // timeslice.
            final Iterator i = kAdditionalHarvesters.iterator();
            while (i.hasNext()) {
                final IHarvester harvester = (IHarvester) i.next();
                final AgentMetricData[] harvested = harvester.harvest();
                AgentMetric[] newHarvestedMetrics = kEmptyInitialMetrics;
                // Metric definitions are sent only for timeslice type 1; for example, three
                // harvested items send three metrics with type 1 and an empty metric array
                // otherwise, with the three data items sent either way.
                if (timesliceType == 1) {
                    newHarvestedMetrics = new AgentMetric[harvested.length];
                    for (int j = 0; j < harvested.length; j++) {
                        final AgentMetric metric = harvested[j].getAgentMetric();
                        newHarvestedMetrics[j] = metric;
                    }
                }
                // Harvester reports never carry dead metrics.
                connection.reportTimeslice(newHarvestedMetrics, harvested, new AgentMetric[0], timesliceType);
            }
        }
    }
}
