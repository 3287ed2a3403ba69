/*
 * The first instance constructed does the one-time setup for all instances: it initializes
 * LogParamSubstituter, reads the enable flags from agent properties and, when MDC correlation is
 * on, resolves org.slf4j.MDC.put through the sample's class loader. Each trace start then derives
 * a correlation id, stores it in a thread local that LogParamSubstituter reads through
 * getCorrelationId, and puts it into the MDC when the put method was resolved. The global enable
 * flag also decides whether the tracer is shut off.
 */
package com.dorratra.introscope.agent.correlation.logger.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.logger.LogCorrelationConstants;
import com.dorratra.introscope.agent.correlation.logger.substituter.LogParamSubstituter;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Tracer that stores a correlation id for the current thread and,
 * if enabled, puts it into the slf4j MDC.
 */
public class LogCorrelationTracer extends ASingleInstanceTracerFactory {

    private IAgent agent = null;
    /**
     * Computed per instance from the kInstance level and returned by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReEntryLeveL;
    private static Module sModule = LogCorrelationConstants.kModule;
    private final IModuleFeedbackChannel feedback;

    /**
     * Each thread sees only the id set by its own latest trace start; nothing in this class clears
     * it, so it outlives the traced call.
     */
    private static final ThreadLocal<String> loggerCorrId = new ThreadLocal<String>() {};

    private static boolean isLogbackMdcCorrelationEnabled = false;

    /**
     * Set by the initializing instance and read by ITracerFactory_isShutoff and
     * LogParamSubstituter.
     */
    private static boolean isLoggerCorrelationEnabled = false;

    /**
     * Checked at the top of the constructor; once true, later instances skip setup and share the
     * static state.
     */
    private static volatile boolean initialized = false;

    /**
     * Resolved only by the instance that performs the one-time setup and shared by all
     * instances. It stays null if MDC correlation is disabled or the lookup fails.
     */
    private static Method putMDCmethod = null;

  
    /**
     * @param agent
     * @param attributeListing
     * @param probeIdentification
     * @param sample
     */
    public LogCorrelationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
        this.agent = agent;
        fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kInstance);
        this.feedback = agent.IAgent_getModuleFeedback();

        if (initialized) return;

        LogParamSubstituter.initialize(agent);
        IndexedProperties props = agent.IAgent_getIndexedProperties();
        // Both flags default to false when the property is absent.
        isLoggerCorrelationEnabled = props.getBooleanProperty(LogCorrelationConstants.loggerCorrelationEnabledProperty, false);


        isLogbackMdcCorrelationEnabled= props.getBooleanProperty(LogCorrelationConstants.kWilyCorIdMdcEnabledProperty, false);

        if (isLogbackMdcCorrelationEnabled) {
            try {
                // Passing false loads the class without running its static initializer, using the
                // sample object's class loader rather than the agent's own.
                Class clazz = Class.forName("org.slf4j.MDC", false, sample.getClass().getClassLoader());
                putMDCmethod = clazz.getMethod("put", new Class[]{String.class, String.class});
            } catch (ClassNotFoundException e) {
                feedback.warn(sModule, "Failed to load Managed Diagnostic Context: " + e.getMessage());
            } catch (SecurityException e) {
                feedback.warn(sModule, "Failed to load Managed Diagnostic Context " + e.getMessage());
            } catch (NoSuchMethodException e) {
                feedback.warn(sModule, "Failed to load Managed Diagnostic Context " + e.getMessage());
            }
        }

        // Set even when the lookup failed, so setup is not retried and putMDCmethod stays null
        // from then on.
        initialized = true;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public void ITracer_startTrace(int index, InvocationData data) {
        // get a unique correlation id
        ThreadCorrelationId tid = new ThreadCorrelationId();
        SharedCrossProcessData cdata = tid.getOutgoingNonSerializedCrossProcessData();
        String corid = cdata.getCorrelationID();

        loggerCorrId.set(corid);


        // MDC.put is static, hence the null target; the key is always the fixed default constant,
        // not a configured one.
        if (putMDCmethod != null) {
            try {
                putMDCmethod.invoke(null, new Object[]{LogCorrelationConstants.kWilyCorIdDefaultKey, corid});
            } catch (IllegalArgumentException e) {
                feedback.warn(sModule, "Failed to put Managed Diagnostic Context", e);
            } catch (IllegalAccessException e) {
                feedback.warn(sModule, "Failed to put Managed Diagnostic Context", e);
            } catch (InvocationTargetException e) {
                feedback.warn(sModule, "Failed to put Managed Diagnostic Context", e);
            }
        }
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        // Nothing to do here
    }

    /**
     * Returns null on a thread where ITracer_startTrace has not yet run.
     */
    public static String getCorrelationId() {
        return loggerCorrId.get();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReEntryLeveL;
    }

    /**
     * Shut off whenever the enable property is false or absent.
     */
    public boolean ITracerFactory_isShutoff() {
        return (isLoggerCorrelationEnabled == false);
    }

    public static boolean isLoggerCorrelationEnabled() {
        return isLoggerCorrelationEnabled;
    }
}
