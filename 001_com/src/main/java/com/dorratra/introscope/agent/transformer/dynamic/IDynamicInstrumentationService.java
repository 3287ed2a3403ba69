/*
 * Declares the service behind dynamic instrumentation. It answers queries about instrumentation by
 * class and method, by label, by group or for everything, with duplicate directives shown only on
 * request. It adds and removes instrumentation points, labels them, and promotes temporary entries
 * to permanent directives. It also toggles group directives and reports a status code. Results
 * come back as result beans, while the PBD listing is delivered through a listener.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public interface IDynamicInstrumentationService {
	/**
	 * Public shared literals, so that implementations and callers compare against the same label
	 * prefix and tracer name.
	 */
	public static final String kTemporaryLabelPrefix = "@Temporary Label Prefix@";
	public static final String kDynamicBlamePointTracer = "DynamicBlamePointTracer";
	
	public DynamicInstrumentationResult isActive();

	/**
	 * Declared abstract explicitly, which adds nothing for an interface method, so implementors
	 * must still provide it.
	 */
	public abstract void addServiceDelegate(IDynamicInstrumentationDelegate delegate);
	
	/**
	 * The four getInstrumentationInfo variants differ only in the selector: class and method,
	 * label, group, or none, meaning everything.
	 */
	public InstrumentationInfoResult getInstrumentationInfo(IClassName aClassName, IMethodName aMethodName, boolean showDuplicateDirectives);

	public InstrumentationInfoResult getInstrumentationInfoByLabel(String aLabel, boolean showDuplicateDirectives);
	
	public InstrumentationInfoResult getInstrumentationInfoByGroup(String aGroup, boolean showDuplicateDirectives);
	
	public InstrumentationInfoResult getInstrumentationInfo(boolean showDuplicateDirectives);
	
	public DynamicDirectivesResult getDynamicDirectiveCollection();

	/**
	 * Returns void: the output reaches the caller only through aListener.
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener aListener, String classSeparator,
			boolean showEmptyInstrumentation);
	
	public DynamicInstrumentationResult getAvailableTracers(IClassName aClassName, IMethodName aMethodName);
	
	public GroupInstrumentationInfoResult getGroupsDirectives();
	/**
	 * The two setters take the same arguments, and the WithoutBusy variant is kept as a separate
	 * entry point.
	 */
	public GroupInstrumentationInfoResult setGroupDirective(String groupName, boolean active, int synchronizationDelay);
	public GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName, boolean active, int synchronizationDelay);
	public GroupInstrumentationInfoResult makePermanentGroupDirectives();

	/**
	 * Returns a mapping from class/method to traced methods called by instrumentation in this method.
	 * @param aClassName
	 * @param aMethodName
	 * @return
	 */
	public MethodCallsResult getMethodCalls(IClassName aClassName, IMethodName aMethodName);
	/**
	 * Unlike the class and method overload, this one is keyed by an application name and returns a
	 * DynamicInstrumentationResult.
	 */
	public DynamicInstrumentationResult getMethodCalls(String appName);
	
	public InstrumentationInfoResult addInstrumentation(IClassName aSourceClassName, IMethodName aSourceMethodName,
			String aSourceOpcodeIndicator, String aTracerGroup, String aClazzTraceName, int checkID,
			 int priority, IClassName aDeclClazz, IMethodName aDeclMethod);
	
	/**
	 * This overload adds an explicit aTraceName to the arguments of the previous one.
	 */
	public InstrumentationInfoResult addInstrumentation(IClassName aSourceClassName, IMethodName aSourceMethodName,
			String aSourceOpcodeIndicator, String aTracerGroup, 
			String aTraceName, String aClazzTraceName, int checkID, int priority, IClassName aDeclClazz, IMethodName aDeclMethod);
	
	/**
	 * now is passed through to the implementation.
	 */
	public InstrumentationInfoResult removeInstrumentation(IClassName aSourceClassName, IMethodName aSourceMethodName,
			String aSourceOpcodeIndicator, String aTracerGroup, String aTraceName, boolean now);
	
	
	public void setNotInitialized();
	public void setRepositoryName(String repoName);
	
	public String getRepositoryName();
	
	/**
	 * Directives can be addressed by int id or by label, and the status is set by an int code.
	 */
	public DynamicDirectivesResult getDynamicDirectiveById(int id);
	public DynamicDirectivesResult setDynamicDirectiveStatus(int id, int status);
	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label);
	
	
	/**
	 * Temporary entries are removed by id plus source class and method, and are made permanent by
	 * label.
	 */
	public InstrumentationInfoResult makePermanent(String aLabel);
	public InstrumentationInfoResult removeTemporaryInstrumentation(int id,	IClassName aSourceClassName,
			IMethodName aSourceMethodName);
	
	public InstrumentationInfoResult assignLabel(IClassName aClassName, IMethodName aMethodName,
			String aSourceOpcodeIndicator, String aTraceName, String aLabel, String traceInfo);
	
	/**
	 * Builds a permanent directive directly from a source location, a trace name, a name, a BT
	 * name and a declaring class and method.
	 */
	public DynamicInstrumentationResult createPermanentDirective(
			IClassName aSourceClassName, IMethodName aSourceMethodName,
			String aSourceOpcodeIndicator, String aTraceName, String aName, String BTName, IClassName aDeclClazz, IMethodName aDeclMethod);
	
	/**
	 * The same status query appears on IDynamicInstrumentationTransformer.
	 */
	public int getDynamicInstrumentationStatusCode(boolean showUserDefined);
	
	/**
	 *	Indicates whether the Dynamic Instrumentation Service is enabled.
	 *
	 */
	public boolean isEnabled();
	
	public GroupInstrumentationInfoResult createPermanentGroupDirective(String groupName, boolean active);
	
	/**
	 * isForcedBroadcast reports the flag that forceBroadcast sets.
	 */
	public boolean isForcedBroadcast();
	public void forceBroadcast();
	
	/**
	 * The helper is injected through the setter, so the getter can return whatever was last set.
	 */
	public IOldDeepInheritanceHelper getDeepInheritanceHelper();
	public void setDeepInheritanceHelper(IOldDeepInheritanceHelper deepInheritaceHelper);
}
