/*
 * Supplies a fallback implementation of the tracer-helper interface in which every method answers
 * without doing any work. Tracer lookups return the single shared kDesperationTracer, and queries
 * answer false, -1, null or an empty list or array. The mutating calls (state updates, trigger
 * setup, redefinition scheduling) do nothing. IntelligentInstrumentationShim installs one of these
 * as its helper when it is built and keeps another in kDesperationHelper, so lookups through the
 * shim still return a usable tracer until setHelper installs a working helper. No method reads or
 * writes instance state, so calls may come in any order.
 */
package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fallback helper that hands out the no-op tracer and empty results
 */
public class DesperationIntelligentTracerHelper implements IIntelligentInstrumentationTracerHelper {

    /**
     * The one tracer every lookup here hands out, created separately from
     * DesperationTracer.kInstance. The shim's catch blocks also return it when a lookup or
     * startTrace throws, so instrumented code gets a non-null tracer on those paths.
     */
    public static final DesperationTracer kDesperationTracer = new DesperationTracer();

    /**
     * Implemented to satisfy the interface
     */
    public IMethodTracer getIntelligentInstrumentationTracer(int probeHashCode,
                                                             String probeClassName,
                                                             String probeMethodName,
                                                             String probeMethodDescriptor,
                                                             Object tracedObject,
                                                             String tracerEncoding) {
        // All six arguments are ignored; the same tracer comes back whatever the probe hash code,
        // names or encoding.
        return kDesperationTracer;
    }


    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#getIntelligentInstrumentationTracer(int, java.lang.String, java.lang.String, java.lang.String, java.lang.Object, java.lang.String, boolean, com.dorratra.introscope.agent.trace.IParameterizedMethodTracer)
     */
    @Override
    public IMethodTracer getIntelligentInstrumentationTracer(int probeHashCode,
                                                             String probeClassName,
                                                             String probeMethodName,
                                                             String probeMethodDescriptor,
                                                             Object tracedObject,
                                                             String tracerEncoding,
                                                             boolean fromAgentShim,
                                                             IParameterizedMethodTracer invocationData) {
        // Also ignores fromAgentShim and invocationData, so nothing is stored in the tracer passed
        // in.
        return kDesperationTracer;
    }



    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#getIntelligentInstrumentationTracerForIntelligentShim(int, java.lang.String, java.lang.String, java.lang.String)
     */
    public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode,
                                                                               String probeClassName,
                                                                               String probeMethodName,
                                                                               String probeMethodDescriptor) {
        // Used by the shim's six-argument loader, which then calls IMethodTracer_startTrace on the
        // result; on this tracer that call does nothing.
        return kDesperationTracer;
    }

    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#getIntelligentInstrumentationTracerForIntelligentShim(int)
     */
    @Override
    public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode) {
        // Reached from the shim's single-argument loader; every probe hash code maps to the same
        // tracer.
        return kDesperationTracer;
    }

    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#getIntelligentInstrumentationTracer(com.dorratra.introscope.agent.trace.IMethodTracer)
     */
    @Override
    public IMethodTracer getIntelligentInstrumentationTracer(IMethodTracer invocationData) {
        // Ignores the tracer passed in and returns the shared one rather than null, so callers of
        // this helper get a tracer back.
        return kDesperationTracer;
    }

    static final String[] kEmptyString = new String[0];
    /**
     * Shared by getMatchingProbeInfo and getMatchingMethodMetadata, so every caller of either
     * method receives this same zero-length list object.
     */
    static final List kEmptyList = new ArrayList(0);

    public String[] getIntelligentInstrumentationInfoForSequentialHashCode(int probeHashCode) {
        // Builds a fresh zero-length array on each call, so no class or method name is reported
        // for any hash code.
        return new String[0];
    }

    public List getMatchingProbeInfo(String className, String methodName) {
        // No probe matches any class and method name pair.
        return kEmptyList;
    }

    public String getMethodState(int probeHashCode) {
        // Returns null rather than a state name, so callers must treat null as no known state.
        return null;
    }
    /**
     * Implemented to satisfy the interface
     */
    public boolean isMethodInstrumented(String classname, String methodname, String methodDescriptor) {
        // Reports every method as uninstrumented, whatever the descriptor.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public short[] getMethodMetadata(String classname, String methodname, String methodDescriptor) {
        // Null means no metadata; callers reading the short array must check for null first.
        return null;
    }

    public List getMatchingMethodMetadata(String className, String methodName) {
        // No method metadata matches, so the same shared empty list is returned.
        return kEmptyList;
    }

    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#getDeepInstrumentationId(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public int getDeepInstrumentationId(String probeClassName, String name, String descriptor, String parameter) {
        // -1 is the value the interface documents for no deep instrumentation ID; the four
        // arguments are not consulted.
        return -1;
    }

    /**
     * Implemented to satisfy the interface
     */
    public void resetDeepInstrumentationParameter() {
        // no-op
    }

    /**
     * Implemented to satisfy the interface
     */
    public void updateMethodScoreAndState(String classname, String methodname, String methodDescriptor, short methodScore, short methodState) {
        // no-op
    }

    /**
     * Implemented to satisfy the interface
     */
    public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode, IWallClockDelegate delegate) {
        // The wall-clock delegate is ignored and never called.
        return kDesperationTracer;
    }

    /**
     * Implemented to satisfy the interface
     */
    public void markMethodAsFrontendCandidate(int probeInfoIndex, String stateName) {
        // no-op
    }

    /**
     * Implemented to satisfy the interface
     */
    public void markMethodAsPseudoFrontendAndPersist(int fProbeArrayIndex, String pseudoFrontendState) {
        // no-op
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean setEntryPointStateForMethod(int probeInfoIndex, String entryPointState) {
        // False reports that the entry point state was not set for the given probe index.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean setMethodState(String className, String methodName, String state) {
        // False for any class, method or state; nothing is recorded.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean isMethodInState(String className, String methodName, String state) {
        // No method is reported as being in any state.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public ArrayList getMatchingMethods(String className, String methodName, Class[] allClassesInVm) {
        // Returns null, not an empty list, and never reads allClassesInVm.
        return null;
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean areMatchingMethodsTraced(String className, String methodName, Class[] allClassesInVm) {
        // False: matching methods are never reported as traced.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public Class[] getAllClassesInVm() {
        // No loaded-class array is gathered; callers get null.
        return null;
    }

    /**
     * Implemented to satisfy the interface
     */
    public void scheduleRedefinition(ArrayList methodProbeInfos) {
        // no-op
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers, String triggerMetricPrefix) {
        // False tells the caller that the methods behind the triggers were not scheduled for
        // redefinition.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers, String triggerMetricPrefix) {
        // No triggers are held here, so there is nothing to clear and the answer is false.
        return false;
    }

    /**
     * Implemented to satisfy the interface
     */
    public boolean clearAllAutoTracingTriggers() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#removeBadPseudoFrontend(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void removeBadPseudoFrontend(String className, String methodName, String methodDescriptor) {
        // no-op
    }

    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#setEntryPointStateForMethod(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean setEntryPointStateForMethod(String classname, String methodname, String methodDescriptor, String entryPointState) {
        // Gives the same answer as the index-based overload: the state is not set.
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper#setMethodInstrumentationType(int, java.lang.String)
     */
    @Override
    public void setMethodInstrumentationType(int probeInfo, String methodInstrumentationType) {
    }

    @Override
    public String getMethodInstrumentationType(int probeInfo) {
        // Null for every probe index; setMethodInstrumentationType above stores nothing, so there
        // is no type to return.
        return null;
    }
}
