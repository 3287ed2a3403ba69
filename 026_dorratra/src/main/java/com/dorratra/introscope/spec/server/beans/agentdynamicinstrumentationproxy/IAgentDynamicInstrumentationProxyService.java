package com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationCriteria;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * This interface defines a {@link IMessageService} which allows
 * dynamic instrumentation to be invoked on an agent.
 * 
 *
 */
public interface IAgentDynamicInstrumentationProxyService
            extends
                IMessageService
{

    /**
     * Get information on what methods are called from within this method (one level deep) in this agent.
     * 
     * @param agentname the agent name
     * @param methodName The name of the method to get info on.
     * @throws ConnectionException
     */
    MethodCallsResult getMethodCalls( AgentName agentname , String methodName )
            throws ConnectionException;

    /**
     * Adds the instrumentation definition for the given method in this agent.
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName The name of the method to instrument.
     * @param policyColor The policyColor of the tracer we are instrumenting with.
     * @throws ConnectionException
     */
    InstrumentationInfoResult addInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor )
            throws ConnectionException;

    /**
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName
     * @param policyColor
     * @param criteria
     * @param sessionTimeoutOverrideCallback
     * @return
     * @throws ConnectionException
     */
    InstrumentationInfoResult addTemporaryInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;

    /**
     * Gets a definition on the instrumentation of this method (if it exists)
     * 
     * @param agentname the agent name
     * @param className 
     * @param method The name of the method to get the instrumentation info for.
     * @throws ConnectionException
     */
    InstrumentationInfoResult getInstrumentationInfo(
            AgentName agentname,
            String className,
            String method )
            throws ConnectionException;

    /**
     * 
     * @param agentname the agent name
     * @return
     * @throws ConnectionException
     */
    DynamicDirectivesResult exportInstrumentation( AgentName agentname )
            throws ConnectionException;

    /**
     * Turns a named instrument group on or off in the given agent. The flag is a boxed Boolean, so
     * null is accepted by the signature. The result has the same type as getGroups and saveGroups.
     */
    GroupInstrumentationInfoResult setGroupEnabledStatus(
            AgentName agentname,
            String groupname,
            Boolean enabled )
            throws ConnectionException;

    /**
     * Adds the instrumentation definition for the given method in this agent.
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName The name of the method to instrument.
     * @param policyColor The policyColor of the tracer we are instrumenting with.
     * @param paramPackageName 
     * @param returnPackageName 
     * @throws ConnectionException
     */
    InstrumentationInfoResult addInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName )
            throws ConnectionException;
    
    /**
     * Permanent counterpart of the six-argument addInstrumentation, with the same parameters in
     * the same order. Temporary directives are added through addTemporaryInstrumentation and can
     * be converted later with makePermanent.
     */
    InstrumentationInfoResult addPermanentInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName )
            throws ConnectionException;

    /**
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName
     * @param policyColor
     * @param paramPackageName 
     * @param returnPackageName 
     * @param criteria
     * @param sessionTimeoutOverrideCallback
     * @return
     * @throws ConnectionException
     */
    InstrumentationInfoResult addTemporaryInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;

    /**
     * Adds the instrumentation definition for the given method in this agent.
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName The name of the method to instrument.
     * @param policyColor The policyColor of the tracer we are instrumenting with.
     * @param paramPackageName
     * @param returnPackageName  
     * @throws ConnectionException
     */
    InstrumentationInfoResult addInstrumentation(
    		AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String description,
            String groupName )
            throws ConnectionException;
    
    /**
     * Same as the six-argument addPermanentInstrumentation plus a description and an instrument
     * group name. Its parameter order matches the eight-argument addInstrumentation.
     */
    InstrumentationInfoResult addPermanentInstrumentation(
    		AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String description,
            String groupName )
            throws ConnectionException;

    /**
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName
     * @param policyColor
     * @param paramPackageName 
     * @param returnPackageName 
     * @param description 
     * @param groupName 
     * @param criteria
     * @param sessionTimeoutOverrideCallback
     * @return
     * @throws ConnectionException
     */
    InstrumentationInfoResult addTemporaryInstrumentation(
    		AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String description,
            String groupName,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;

    /**
     * Removes this instrumentation item with this metric.
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName The name of the method to instrument.
     * @param policyColor The policyColor of the tracer we are instrumenting with.
     * @param paramPackageName
     * @param returnPackageName  
     * @throws ConnectionException
     */
    InstrumentationInfoResult removeInstrumentation(
    		AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName )
            throws ConnectionException;

    /**
     * Get the available policy colors
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName
     * @throws ConnectionException
     */
    DynamicInstrumentationResult getAvailableTracerTypes(
    		AgentName agentname,
            String className,
            String methodName )
            throws ConnectionException;

    /**
     * Get all of the classes in a package
     * @param agentname the agent name
     * @param packageName The name of the package to get the classes for
     * @throws ConnectionException
     */
    DynamicInstrumentationResult getClasses(
    		AgentName agentname, 
    		String packageName )
            throws ConnectionException;

    /**
     * Get details about the dynamic instrumentation status
     * @param agentname the agent name
     * @throws ConnectionException
     */
    DynamicInstrumentationResult getDynamicInstrumentationStatus( AgentName agentname )
            throws ConnectionException;

    /**
     * Get information about the instrument groups in the agent.
     * @param agentname the agent name
     * @throws ConnectionException
     */
    GroupInstrumentationInfoResult getGroups( AgentName agentname )
            throws ConnectionException;

    /**
     * Get information about the instrumentation to this class
     * @param agentname the agent name
     * @param className
     * @throws ConnectionException
     */
    InstrumentationInfoResult getInstrumentationInfo(
    		AgentName agentname,
            String className )
            throws ConnectionException;

    
    /**
     * Get information about the instrumentation for this agent.
     * @param agentname the agent name
     * @throws ConnectionException
     */
    InstrumentationInfoResult getInstrumentationInfo( AgentName agentname )
            throws ConnectionException;
    
    /**
     * Get the methods of this class
     * @param agentname the agent name
     * @param className
     * @throws ConnectionException
     */
    DynamicInstrumentationResult getMethods(
    		AgentName agentname,
            String className )
            throws ConnectionException;

    /**
     * Get the packages (java) or assemblies (.NET) that are known to the agent
     * @param agentname the agent name
     * @throws ConnectionException
     */
    DynamicInstrumentationResult getPackagesOrAssemblies( AgentName agentname )
            throws ConnectionException;
    
    /**
     * Overload that names the declaring class separately, whereas the two-argument getMethodCalls
     * takes only a method name.
     */
    MethodCallsResult getMethodCalls( AgentName agentname , String className , String methodName )
            throws ConnectionException;

    /**
     * 
     * @param agentname the agent name
     * @param className 
     * @param methodName
     * @param policyColor
     * @param paramPackageName 
     * @param returnPackageName 
     * @param publicLabel
     * @throws ConnectionException
     */
    InstrumentationInfoResult assignLabel(
    		AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String publicLabel )
            throws ConnectionException;
    
    /**
     * Make a <i>temporary</i> instrumentation directive permanent.
     * @param agentname the agent name
     * @param funcName
     * @throws ConnectionException
     */
    DynamicInstrumentationResult makePermanent(
    		AgentName agentname,
    		String funcName )
            throws ConnectionException;
    
    /**
     * Save the instrument groups of the agent.
     * @param agentname the agent name
     * @throws ConnectionException
     */
    GroupInstrumentationInfoResult saveGroups( AgentName agentname )
            throws ConnectionException;
    
    /**
     * Get label instrumentation information for the agent.
     * @param agentname the agent name
     * @throws ConnectionException
     */
    InstrumentationInfoResult getLabelInstrumentationInfo( AgentName agentname )
            throws ConnectionException;

    /**
     * Get label instrumentation information for the agent associated with the given label name.
     * @param agentname the agent name
     * @param labelName The name of the label 
     * @throws ConnectionException
     */
    InstrumentationInfoResult getLabelInstrumentationInfo( 
    		AgentName agentname,
    		String labelName )
            throws ConnectionException;
    
    /**
     * Seven-argument overloads take a label where the eight-argument ones take a description and a
     * group name. Every parameter after the agent is a String, so passing one String too few or
     * too many silently selects a different overload instead of failing to compile.
     */
    InstrumentationInfoResult addPermanentInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label )
            throws ConnectionException;

    /**
     * Labelled form of addInstrumentation. It differs from the eight-argument form only in taking
     * one trailing String instead of two.
     */
    InstrumentationInfoResult addInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label )
            throws ConnectionException;
    
    /**
     * Temporary variant of the labelled overload. As in every addTemporaryInstrumentation
     * overload, the criteria and the timeout-override callback come last.
     */
    InstrumentationInfoResult addTemporaryInstrumentation(
            AgentName agentname,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;
    
    /**
     * Narrows the export to one method name, unlike the one-argument form, which takes no filter.
     */
    DynamicDirectivesResult exportInstrumentation(AgentName agentname, String methodName) throws ConnectionException;
    
    /**
     * Takes only a class name and returns a DynamicInstrumentationResult. The six-argument
     * removeInstrumentation targets one method and returns an InstrumentationInfoResult.
     */
    DynamicInstrumentationResult removeInstrumentation(AgentName agentname, String className) throws ConnectionException;
}
