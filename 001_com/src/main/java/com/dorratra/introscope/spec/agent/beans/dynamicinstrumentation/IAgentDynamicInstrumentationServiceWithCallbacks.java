/*
 * Declares the server's calls into the agent's dynamic instrumentation. They cover finding what
 * can be instrumented (packages, classes, methods, tracer types), adding instrumentation as plain,
 * permanent or temporary, labelling, exporting and removing it, and managing groups. The
 * notification type a call takes shows what kind of result it gives:
 * InstrumentationInfoNotification for instrumentation infos, GroupInstrumentationInfoNotification
 * for groups, DynamicDirectivesNotification for exports, MethodCallsNotification for method calls,
 * and DynamicInstrumentationNotification for lookups and status. Every method can throw
 * ConnectionException.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;
import java.util.Map;

/**
 * The agent's service through which the server adds, lists and removes dynamic instrumentation.
 * Each call delivers its results to the given notification and returns the callback that carries
 * them; patterns name methods and classes as the directives do.
 */
public interface IAgentDynamicInstrumentationServiceWithCallbacks extends IMessageService
{
	/**
	 * The answer goes to a DynamicInstrumentationNotification, the same type used by the class,
	 * method and package lookups and by the status call.
	 */
	public Callback getAvailableTracerTypes(DynamicInstrumentationNotification callback, String methodPattern, String classPattern) throws ConnectionException;
	public Callback getClasses(DynamicInstrumentationNotification callback, String packagePattern) throws ConnectionException;
	/**
	 * The three permanent overloads differ in shape: the second puts calling-method and
	 * calling-class patterns before the target patterns, and the second and third end with a label
	 * name.
	 */
	public Callback addPermanentInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException;
	public Callback addPermanentInstrumentation(InstrumentationInfoNotification callback, String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName, String labelName) throws ConnectionException;
	public Callback addPermanentInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName, String labelName) throws ConnectionException;
	/**
	 * The plain add overloads range from patterns plus resource name alone, through tracer type
	 * and group, to a label or to calling patterns; the overload with calling patterns takes no
	 * label.
	 */
	public Callback addInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName) throws ConnectionException;
	public Callback addInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException;
	public Callback addInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName, String labelName) throws ConnectionException;
	public Callback addInstrumentation(InstrumentationInfoNotification callback, String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException;
	/**
	 * These four temporary overloads match the four plain add overloads one for one, with the same
	 * parameters in the same order.
	 */
	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName) throws ConnectionException;
	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException;
	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName, String labelName) throws ConnectionException;
	public Callback addTemporaryInstrumentation(InstrumentationInfoNotification callback, String callingMethodPattern, String callingClassPattern, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException;
	/**
	 * Here labelName comes right after the patterns, before resource, tracer type and group,
	 * whereas the add overloads put it last; since all parameters are Strings, a wrong order still
	 * compiles.
	 */
	public Callback assignLabel(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String labelName, String resourceName, String tracerType, String groupName) throws ConnectionException;
	/**
	 * Exports everything; the overloads below narrow the export to one label or to a List of
	 * labels.
	 */
	public Callback exportInstrumentation(DynamicDirectivesNotification callback) throws ConnectionException;
	public Callback exportInstrumentation(DynamicDirectivesNotification callback, String labelName) throws ConnectionException;
	public Callback getDynamicInstrumentationStatus(DynamicInstrumentationNotification callback) throws ConnectionException;
	public Callback getGroups(GroupInstrumentationInfoNotification callback) throws ConnectionException;
	public Callback getInstrumentationInfo(InstrumentationInfoNotification callback, String methodPattern, String classPattern) throws ConnectionException;
	/**
	 * The single String here is a group name, while in the single-String removeInstrumentation and
	 * makePermanent it is a label name.
	 */
	public Callback getInstrumentationInfo(InstrumentationInfoNotification callback, String groupName) throws ConnectionException;
	public Callback getInstrumentationInfo(InstrumentationInfoNotification callback) throws ConnectionException;
	public Callback getLabelInstrumentationInfo(InstrumentationInfoNotification callback) throws ConnectionException;
	public Callback getLabelInstrumentationInfo(InstrumentationInfoNotification callback, String labelName) throws ConnectionException;
	/**
	 * Method calls can be asked for by method and class patterns or, in the next overload, by
	 * resource name.
	 */
	public Callback getMethodCalls(MethodCallsNotification callback, String methodPattern, String classPattern) throws ConnectionException;
	public Callback getMethodCalls(MethodCallsNotification callback, String resourceName) throws ConnectionException;
	public Callback getMethods(DynamicInstrumentationNotification callback, String classPattern) throws ConnectionException;
	public Callback getPackagesOrAssemblies(DynamicInstrumentationNotification callback) throws ConnectionException;
	/**
	 * Takes a label name, so it acts on instrumentation that carries that label.
	 */
	public Callback makePermanent(InstrumentationInfoNotification callback, String labelName) throws ConnectionException;
	public Callback removeInstrumentation(InstrumentationInfoNotification callback, String methodPattern, String classPattern, String resourceName, String tracerType, String groupName) throws ConnectionException;
	public Callback removeInstrumentation(InstrumentationInfoNotification callback, String labelName) throws ConnectionException;
	public Callback saveGroups(GroupInstrumentationInfoNotification callback) throws ConnectionException;
	/**
	 * Sets one group through a Boolean object; the next overload sets many at once through a Map
	 * from group names to their status.
	 */
	public Callback setGroupEnabledStatus(GroupInstrumentationInfoNotification callback, String groupName, Boolean isEnabled) throws ConnectionException;
	public Callback setGroupEnabledStatus(GroupInstrumentationInfoNotification callback, Map groupNamesWithStatus) throws ConnectionException;
	/**
	 * The labels List is raw, so its element type is not checked when compiling; the same holds
	 * for the List in the removal overload below.
	 */
	public Callback exportInstrumentation(DynamicDirectivesNotification callback, List labels) throws ConnectionException;
	public Callback removeInstrumentation(InstrumentationInfoNotification callback, List labels) throws ConnectionException;
}
