/*
 * Declares callback-style message-service operations for dynamic instrumentation of a named agent.
 * Every method takes the agent name, a session token and a typed notification, in that order, and
 * returns a Callback while declaring ConnectionException. Most operations mirror one in
 * IAgentDynamicInstrumentationProxyService, which returns result objects directly. Several are
 * overloaded only by how many String parameters they take, so adding or reordering Strings can
 * move an existing call onto a different overload.
 */
package com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationCriteria;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;
import java.util.Map;

/**
 * Extends IMessageService only, and no method here has a default body, so an implementer must
 * supply every operation.
 */
public interface IAgentDynamicInstrumentationProxyServiceWithCallbacks
            extends
                IMessageService
{
    /**
     * Takes a class name but no method name; the overload further down takes both.
     */
    Callback getMethodCalls(
            AgentName agentname,
            SessionToken token,
            MethodCallsNotification notification,
            String className )
            throws ConnectionException;

    /**
     * Shortest add form: class, method and policy color, with no package names, label or group.
     */
    Callback addInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor )
            throws ConnectionException;

    /**
     * The criteria and the Callback passed as session timeout override come last in every
     * addTemporaryInstrumentation overload, and the passed Callback is separate from the returned
     * one.
     */
    Callback addTemporaryInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;

    /**
     * Takes a method name and a policy color, while the three-argument synchronous
     * getInstrumentationInfo takes a class name and a method name.
     */
    Callback getInstrumentationInfo(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String method,
            String policyColor )
            throws ConnectionException;

    /**
     * Covers the whole agent; later overloads narrow the export to one method name or to a list of
     * label names.
     */
    Callback exportInstrumentation(
            AgentName agentname,
            SessionToken token,
            DynamicDirectivesNotification notification )
            throws ConnectionException;

    /**
     * Toggles one named group; the Boolean is boxed, so the compiler accepts null.
     */
    Callback setGroupEnabledStatus(
            AgentName agentname,
            SessionToken token,
            GroupInstrumentationInfoNotification notification,
            String groupname,
            Boolean enabled )
            throws ConnectionException;
    
    /**
     * Sets group status from a raw Map whose key and value types are not declared; the synchronous
     * interface has no such form.
     */
    Callback setGroupEnabledStatus(
            AgentName agentname,
            SessionToken token,
            GroupInstrumentationInfoNotification notification,
            Map directives )
            throws ConnectionException;
    

    /**
     * Adds package names to the short form; addPermanentInstrumentation and removeInstrumentation
     * use the same parameter list.
     */
    Callback addInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName )
            throws ConnectionException;
    
    Callback addPermanentInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName )
            throws ConnectionException;

    Callback addTemporaryInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;

    /**
     * Takes label then groupName, while the synchronous eight-argument form takes description then
     * groupName.
     */
    Callback addInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label,
            String groupName )
            throws ConnectionException;
    
    /**
     * The only add operation with an overridePrivate String, placed after groupName; its
     * synchronous counterpart has none.
     */
    Callback addPermanentInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label,
            String groupName,
            String overridePrivate )
            throws ConnectionException;
    
    /**
     * Label and group variant, with criteria and override Callback after groupName.
     */
    Callback addTemporaryInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label,
            String groupName,
            ITemporaryInstrumentationCriteria criteria,
            Callback sessionTimeoutOverrideCallback )
            throws ConnectionException;


    /**
     * Names one directive by class, method, policy color and package names; later overloads remove
     * by class name alone or by label names.
     */
    Callback removeInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName )
            throws ConnectionException;

    /**
     * Scoped to one method of one class.
     */
    Callback getAvailableTracerTypes(
            AgentName agentname,
            SessionToken token,
            DynamicInstrumentationNotification notification,
            String className,
            String methodName )
            throws ConnectionException;

    Callback getClasses(
            AgentName agentname,
            SessionToken token,
            DynamicInstrumentationNotification notification,
            String packageName )
            throws ConnectionException;

    /**
     * Here and in several getters below the notification parameter is named callback, but its type
     * is a notification like the others.
     */
    Callback getDynamicInstrumentationStatus(
            AgentName agentname,
            SessionToken token,
            DynamicInstrumentationNotification callback )
            throws ConnectionException;

    Callback getGroups(
            AgentName agentname,
            SessionToken token,
            GroupInstrumentationInfoNotification callback )
            throws ConnectionException;

    /**
     * Class-scoped form; the three-argument overload below covers the whole agent.
     */
    Callback getInstrumentationInfo(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className )
            throws ConnectionException;

    Callback getInstrumentationInfo(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification callback )
            throws ConnectionException;

    Callback getMethods(
            AgentName agentname,
            SessionToken token,
            DynamicInstrumentationNotification notification,
            String className )
            throws ConnectionException;

    Callback getPackagesOrAssemblies(
            AgentName agentname,
            SessionToken token,
            DynamicInstrumentationNotification callback )
            throws ConnectionException;

    /**
     * Both class and method name, matching the three-argument synchronous getMethodCalls.
     */
    Callback getMethodCalls(
            AgentName agentname,
            SessionToken token,
            MethodCallsNotification notification,
            String className,
            String methodName )
            throws ConnectionException;

    /**
     * Identifies the directive with the same five Strings that removeInstrumentation uses, then
     * the label to assign.
     */
    Callback assignLabel(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String publicLabel )
            throws ConnectionException;

    /**
     * Identifies the directive by one funcName and reports through an
     * InstrumentationInfoNotification, while the synchronous makePermanent returns a
     * DynamicInstrumentationResult.
     */
    Callback makePermanent(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notification,
            String funcName )
            throws ConnectionException;

    Callback saveGroups(
            AgentName agentname,
            SessionToken token,
            GroupInstrumentationInfoNotification callback )
            throws ConnectionException;
    
    /**
     * Covers every label of the agent; the overload below narrows to one label name.
     */
    Callback getLabelInstrumentationInfo(
    		AgentName agentname,
    		SessionToken token,
            InstrumentationInfoNotification callback )
            throws ConnectionException;
    
    Callback getLabelInstrumentationInfo(
    		AgentName agentname,
    		SessionToken token,
            InstrumentationInfoNotification callback, String labelName )
            throws ConnectionException;
    
    /**
     * Six identifying Strings bind here; eight, ending in overridePrivate, bind to the earlier
     * permanent form.
     */
    Callback addPermanentInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notificationCallback,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label )
            throws ConnectionException;
    
    /**
     * Three Strings select the short form, five the package form, six this label form and seven
     * the label and group form.
     */
    Callback addInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notificationCallback,
            String className,
            String methodName,
            String policyColor,
            String paramPackageName,
            String returnPackageName,
            String label )
            throws ConnectionException;
    
    Callback addTemporaryInstrumentation(
            AgentName agentname,
            SessionToken token,
            InstrumentationInfoNotification notificationCallback,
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
     * Narrows the export to one method name with no class name to qualify it.
     */
    Callback exportInstrumentation(
    		AgentName agentname,
    		SessionToken token,
    		DynamicDirectivesNotification notification,
    		String methodName )
    		throws ConnectionException;
    
    /**
     * Removes by class name alone, not by one fully named directive.
     */
    Callback removeInstrumentation(AgentName agentname, SessionToken sessionToken, InstrumentationInfoNotification notification,
			String className) throws ConnectionException;
    
    /**
     * Takes a raw List of label names, so the compiler does not check what the list holds.
     */
    Callback exportInstrumentation(
    		AgentName agentname,
    		SessionToken sessionToken, 
    		DynamicDirectivesNotification notification, 
    		List labelNames) 
    		throws ConnectionException;
    
    /**
     * Like the List export above, this has no synchronous counterpart.
     */
    Callback removeInstrumentation(AgentName agentname, SessionToken sessionToken,
			InstrumentationInfoNotification notification, List labelNames) throws ConnectionException;
}
