package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface that allow business logic separation. Functional isolation to allow business logic to
 * be compiled in a shared location for other supported JREs.
 */
public interface IIntelligentInstrumentationTracerHelper {
    /**
     * This method allows for the Agent (if loaded in a later classloader) to get an instance of the tracer.
     * Or for cases where the tracers had been previously instantiated the existing tracer will be returned.
     * Would likely only be called during a reentrant redefine for an entry point.
     *
     * @param probeHashCode         The sequential hashcode associated with the probe being loaded
     * @param probeClassName        The name of the class of the method being loaded the probe
     * @param probeMethodName       The name of the method being loaded the probe
     * @param probeMethodDescriptor The full signature of the method being loaded the probe
     * @param tracedObject          If not null, the Object representing 'this' (outer instance), passed to Agent
     * Shim's startTrace.
     * @param tracerEncoding        The callstack encoding referenced thru the current thread's context.
     * @param fromAgentShim         true if this came from the Agent's Shim
     * @return IMethodTracer If currently being redefined, or previously created, null if not
     */
    IMethodTracer getIntelligentInstrumentationTracer(int probeHashCode,
                                                      String probeClassName,
                                                      String probeMethodName,
                                                      String probeMethodDescriptor,
                                                      Object tracedObject,
                                                      String tracerEncoding,
                                                      boolean fromAgentShim,
                                                      IParameterizedMethodTracer invocationData);

    /**
     * This method allows for the Agent (if loaded in a later classloader) to get an instance of the tracer.
     * Or for cases where the tracers had been previously instantiated the existing tracer will be returned.
     * Would likely only be called during a reentrant redefine for an entry point.
     *
     * @param invocationData IMethodTracer in which to store the tracer for efficiency
     * @return IMethodTracer If currently being redefined, or previously created, null if not
     */
    IMethodTracer getIntelligentInstrumentationTracer(IMethodTracer invocationData);

    /**
     * This method allows for shims to reference the creation mechanism specifying if the callstack encoding has already been resolved.
     *
     * @param probeHashCode         The sequential id associated with the probe being loaded
     * @param probeClassName        The className of the method loading the tracer
     * @param probeMethodName       The methodName for this probe info
     * @param probeMethodDescriptor The full signature of the method being loaded the probe
     * @return IWilyMethodTracer The tracer associated with the id, or the default if not found
     */
    IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode,
                                                                        String probeClassName,
                                                                        String probeMethodName,
                                                                        String probeMethodDescriptor);

    /**
     * This method allows for shims to reference the creation mechanism specifying if the callstack encoding has already been resolved.
     *
     * @param probeHashCode         The sequential id associated with the probe being loaded
     * @param delegate A wallclock delegate
     * @return IWilyMethodTracer The tracer associated with the id, or the default if not found
     */
    IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode,
                                                                        IWallClockDelegate delegate);

    /**
     * This method allows for shims to reference the creation mechanism without specifying if the callstack encoding has already been resolved.
     *
     * @param probeHashCode         The sequential id associated with the probe being loaded
     * @return IWilyMethodTracer The tracer associated with the id, or the default if not found
     */
    IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int probeHashCode);

    /**
     * This method allows for an Agent shim to get a target tracer (for a particular intelligent
     * instrumentation probe)
     *
     * @param probeHashCode The sequential hashcode associated with the probe being loaded
     * @return String[] A string array containing the ClassName and MethodName that
     * correspond to the input hashcode.
     */
    String[] getIntelligentInstrumentationInfoForSequentialHashCode(int probeHashCode);

    /**
     * This method retrieves information about probes that match a certain class/method name combination
     *
     * @param className  The classname to match
     * @param methodName The method name to match
     * @return List The list of matching probes
     */
    List getMatchingProbeInfo(String className, String methodName);

    /**
     * This method retrieves information about the state of a particular method
     *
     * @param id the method id
     * @return String The probe state value
     */
    String getMethodState(int id);

    /**
     * This method determines if a method has been instrumented.
     *
     * @param classname             The fully qualified classname of the method being checked to see if instrumnted
     * @param methodname            The unqualified method name of the method being verified.
     * @param methodDescriptor      The full signature (class.method(args))of the method being checked.
     * @return boolean True if the method has been instrumented - false otherwise.
     */
    boolean isMethodInstrumented(String classname, String methodname, String methodDescriptor);

    /**
     * This method determines if a method has metadata and returns the data
     *
     * @param className          The fully qualified classname of the method being checked to see if instrumnted
     * @param methodName         The unqualified method name of the method being verified.
     * @param methodDescriptor   The full signature (class.method(args))of the method being checked.
     */
    short[] getMethodMetadata(String className, String methodName, String methodDescriptor);

    /**
     * This method retrieves information about metadata for methods that match a certain class/method name combination
     *
     * @param className  The classname to match
     * @param methodName The method name to match
     * @return List The list of matching probes
     */
    List getMatchingMethodMetadata(String className, String methodName);

    /**
     * Sets the state for a method as for this instrumentation type.
     *
     * @param probeInfo The sequential hashcode associated with the probe being loaded
     * @param methodInstrumentationType The method instrumentation type as determined by the Introscope Managers
     */
    void setMethodInstrumentationType(int probeInfo, String methodInstrumentationType);

    /**
     * Gets the state for a method as for this instrumentation type.
     *
     * @param probeInfo The sequential hashcode associated with the probe being loaded
     */
    String getMethodInstrumentationType(int probeInfo);

    /**
     * This method retrieves the deep instrumentation ID for a class name.  This ID is used by the Agent Introscope
     * Plugin mechanism and is required for deep instrumentation and Agent Plugins to function properly.
     *
     * @param probeClassName The name of the class which wil receive instrumentation
     * @param name The name of the class which will be transformed.
     * @param descriptor The name of the method which wil receive instrumentation
     * @return The deep instrumentation ID, otherwise -1.
     */
    int getDeepInstrumentationId(String probeClassName,
                                  String name,
                                  String descriptor,
                                  String parameter);

    /**
     * This method gets called by the Agent Shim after it has retrieved the deep instrumentation ID
     * It simply clears internal state in the Intelligent Instrumentation.
     */
    void resetDeepInstrumentationParameter();

    /**
     * This methods updates the 'Score' associated with a particular method signature  The values
     * being updated must be persisted within the IntelliInstrumentationMethod objects stored
     * internally by the implementing class.
     *
     * @param className        The fully qualified classname of the method being checked to see if instrumnted
     * @param methodName       The unqualified method name of the method being verified.
     * @param methodDescriptor The full signature (class.method(args))of the method being checked.
     * @param methodScore      The score assigned to the provided IntelliInstrumentationMethod
     * @param methodState      The state assigned to the provided IntelliInstrumentationMethod
     */
    void updateMethodScoreAndState(String className, String methodName, String methodDescriptor, short methodScore, short methodState);

    /**
     * This method marks or registers for redefinition all methods matching the
     * Magic Pattern ClassName/MethodName.
     *
     * @param fProbeArrayIndex int Index into WilyMethodTracer that originally fired
     * @param newState         String state to take methods to.
     */
    void markMethodAsFrontendCandidate(int fProbeArrayIndex, String newState);

    /**
     * This method marks the method associated with this probe as a Pseudo-FrontEnd and persists
     * in the DB
     */
    void markMethodAsPseudoFrontendAndPersist(int fProbeArrayIndex, String pseudoFrontendState);

    /**
     * This method enables an EntryPoint's MethodTracer.
     *
     * @param fProbeArrayIndex IntelliInstrumentation Probe Collection Index for the Entry Point Method.
     * @param entryPointState  State for Entry Point.
     */
    boolean setEntryPointStateForMethod(int fProbeArrayIndex, String entryPointState);

    /**
     * This method sets a particular state for a method (usually for updating the Frontend List).
     *
     * @param className  The fully qualified classname of the method being checked to see if instrumnted
     * @param methodName The unqualified method name of the method being verified.
     * @param state      The new state for the protected method.
     */
    boolean setMethodState(String className, String methodName, String state);

    /**
     * This method determines whether a method is at the particular state
     *
     * @param className  The fully qualified classname of the method being checked to see if instrumnted
     * @param methodName The unqualified method name of the method being verified.
     * @param state      The new state for the protected method.
     */
    boolean isMethodInState(String className, String methodName, String state);

    /**
     * This method indicates whether a particular method state has been redefined.  If the List contains
     * exactly one element if the Method indicated by the parameters has been found.
     *
     * @param className  The fully qualified classname of the method being checked to see if instrumnted
     * @param methodName The unqualified method name of the method being verified.
     * @param allClassesInVm From Instrumentation.getAllLoadedClasses();
     */
    ArrayList getMatchingMethods(String className, String methodName, Class[] allClassesInVm);

    /**
     *  This method indicates whether all of the method states that match the class/methdo
     *  combination have been redefined
     *
     * @param className  The fully qualified classname of the method being checked to see if instrumnted
     * @param methodName The unqualified method name of the method being verified.
     * @param allClassesInVm From Instrumentation.getAllLoadedClasses();
     */
    boolean areMatchingMethodsTraced(String className, String methodName, Class[] allClassesInVm);

    /**
     * Gets all the classes loaded by the JVM. Return the results stuck as a class array.
     */
    Class[] getAllClassesInVm();

    /**
     * This method schedules a list of methods for redefinition/instrumentation
     *
     * @param methodList containing all probe information and context for methods to be redefined.
     */
    void scheduleRedefinition(ArrayList methodList);

    /**
     * Generates MethodInfos for the triggers and then attempts to schedule associated methods for redefinition.
     *
     * @param  triggers An arrat of IAutoTracingTriggers associated with the triggers.
     * Triggers containing classNamePattern's or MethodNamePattern's will have the pattern(s) substituted
     * for the name(s).
     * return true if the methods associated with the triggers have all been scheduled for redefinition,
     * otherwise false.
     */
    boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers, String metricPrefix);

    /**
     * This method is used to clear the given Automatic Agent Tracing Triggers
     */
    boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers, String metricPrefix);

    /**
     * This method is used to clear all Automatic Agent Tracing Triggers
     */
    boolean clearAllAutoTracingTriggers();

    /**
     * This method is used to remove a 'Bad Psuedo Frontend from the Pseudo Fronted
     * Collections Hashmap and DB.
     */
    void removeBadPseudoFrontend(String classname, String methodname, String methodDescriptor);

    /**
     * This methodsets the EntryPoint  state for a methood
     */
    boolean setEntryPointStateForMethod(String classname, String methodname, String methodDescriptor, String entryPointState);
}
