package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Keeps the dynamic instrumentation of the agent (the directives added at runtime, their labels,
 * groups and state) for the dynamic instrumentation service, which redefines the classes. It is
 * told about each class the service redefines.
 */
public interface IDynamicInstrumentationDelegate extends IClassRedefinitionCallback
{
	/**
	 * @param transformer the transformer whose instrumentation is kept
	 * @return true if the delegate is ready
	 */
	public boolean initialize(IDynamicInstrumentationTransformer transformer);

	public void setNotInitialized();

	public DynamicInstrumentationResult isActive();

	public int getDynamicInstrumentationStatusCode(boolean refresh);

	public DynamicInstrumentationResult getMethodCalls(String metric);

	public MethodCallsResult getMethodCalls(IClassName className, IMethodName methodName);

	public DynamicDirectivesResult getDynamicDirectiveCollection();

	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label);

	public DynamicDirectivesResult getDynamicDirectiveById(int id);

	public DynamicDirectivesResult setDynamicDirectiveStatus(int id, int status);

	/**
	 * @param lineNumber the line of the directive
	 */
	public void setDynamicDirectiveInactive(int lineNumber);

	public InstrumentationInfoResult getInstrumentationInfo(IClassName classPattern, IMethodName methodPattern, boolean alsoInactive);

	public InstrumentationInfoResult getInstrumentationInfo(boolean alsoInactive);

	public InstrumentationInfoResult getInstrumentationInfoByGroup(String group, boolean alsoInactive);

	public InstrumentationInfoResult getInstrumentationInfoByLabel(String label, boolean alsoInactive);

	public DynamicInstrumentationResult cleanTransientData(IClassName className, IMethodName methodName);

	public DynamicInstrumentationResult cleanTransientClassData(IClassName className);

	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName, String labelName, String resourceName,
			String tracerType, String groupName, int status, int type, IClassName callingClassName, IMethodName callingMethodName);

	public InstrumentationInfoResult removeInstrumentation(IClassName className, IMethodName methodName, String resourceName, String tracerType,
			String groupName, boolean redefineTree);

	public InstrumentationInfoResult removeTemporaryInstrumentation(int lineNumber, IClassName className, IMethodName methodName);

	public InstrumentationInfoResult makePermanent(String labelName);

	public InstrumentationInfoResult assignLabel(IClassName className, IMethodName methodName, String labelName, String resourceName,
			String tracerType, String groupName);

	public DynamicInstrumentationResult createPermanentDirective(IClassName className, IMethodName methodName, String labelName,
			String resourceName, String tracerType, String groupName, IClassName callingClassName, IMethodName callingMethodName);

	public GroupInstrumentationInfoResult getGroupsDirectives();

	public GroupInstrumentationInfoResult makePermanentGroupDirectives();

	public GroupInstrumentationInfoResult setGroupDirective(String groupName, boolean turnOn, int status);

	/**
	 * @param className a class name as the instrumentation info holds it
	 * @return the name, or null if it is not a valid class name
	 */
	public IClassName getClassName(String className);

	/**
	 * @param methodName a method name as the instrumentation info holds it
	 * @return the name, or null if it is not a valid method name
	 */
	public IMethodName getMethodName(String methodName);
}
