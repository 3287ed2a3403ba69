/*
 * Switches asynchronous servlet tracing on at runtime when the autoprobe setting for that tracer
 * group is "auto". The constructor stores the setting's outcome in done, and
 * ITracerFactory_isShutoff reports done, so the factory is shut off from the start unless the
 * value is "auto". In auto mode, the first ITracer_startTrace sets done, writes "true" for the key
 * as a system property and asks the agent's configuration watcher to reload. The other trace hooks
 * are empty, so startTrace is the only method with an effect.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

/**
 * This class detects if application is actually processing an asynchronous request. It uses this information
 * to enable the asynchronous servlet tracing and reload the agent configuration, so that tracing
 * is enabled if the app in question is seen to utilize the async servlet features.
 */
public class AsyncHttpServletDetectionTracer extends ASingleInstanceTracerFactoryHC
{
    private static final String asynchHttpServletTracingEnableKey = "introscope.autoprobe.enable.tracergroup.AsyncHttpServletTracing";

    protected final IModuleFeedbackChannel feedback;
    protected final IAgent agent;
    protected static Module module = new Module("AsyncHttpServletDetectionTracer");
    private boolean done;
    private volatile IDynamicInstrumentationTransformer fTransformer = null;

    /**
     * Asks the agent's transformer administrator for the transformer on first use and keeps it in
     * the volatile field, so later calls return the cached one.
     */
    private IDynamicInstrumentationTransformer getTransformer()
    {
        if(fTransformer == null) {
            fTransformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
        }
        return fTransformer;
    }


    public AsyncHttpServletDetectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.agent =agent;
        this.feedback = agent.IAgent_getModuleFeedback();
        IndexedProperties props = agent.IAgent_getIndexedProperties();
        String value = props.getProperty(asynchHttpServletTracingEnableKey);
        // Any value other than "auto" (case ignored) leaves done true, and so does a missing
        // property; for example, "true" and "false" both shut the detector off.
        this.done = !"auto".equalsIgnoreCase(value);
    }

    /**
     * Requires the agent to be an ACommonAgent, because the reload goes through its configuration
     * watcher; with any other agent type the cast throws ClassCastException after the property and
     * the log lines are already written.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // done is set first, so the factory reports itself shut off from here on and detection
        // runs once.
        this.done = true;
        System.setProperty(asynchHttpServletTracingEnableKey, "true");
        this.feedback.info(module, "Detected asynchronous servlet execution in this application.");
        this.feedback.info(module, "Overriding: " + asynchHttpServletTracingEnableKey + "= true");
        if (feedback.isDebugEnabled(module))
        {
            // The Exception is never thrown; it only carries the current stack trace into the
            // debug log.
            this.feedback.debug(module, "Detected asynchronous servlet execution.", new Exception("Location"));
        }
        ((ACommonAgent)(this.agent)).getConfigurationWatcher().reloadConfig();
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex,
            IStackElement data) {
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement data,
            ITransactionElement element) {
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement data,
            ITransactionElement element) {
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Returns the flag that the constructor and startTrace set.
        return this.done;
    }

}
