package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubscribeToOneMethodTransformationBuilder;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A SubscribeToOneMethodTransformation is used by instrumentation compilers to
 * subscribe all methods matching a method name, in classes matched by its tracer
 * group, to a subscriber plugin. The transformation produces a
 * subscribe-to-one-method mutation for every matched method.<br/>
 * 
 * @see com.dorratra.diagnos.cmp.mutate.IMethodMutator
 */
public class SubscribeToOneMethodTransformation extends AEveryMethodTransformation implements ITracerGroupTransformation
{
	// === Fields =====================
	private final TracerGroup fTracerGroup;
	/**
	 * Kept so generateTransformationBuilder can pass it back; matching itself goes through
	 * fMethodMatcher.
	 */
	private final IMethodName fMethodName;
	private final IMethodMatcher fMethodMatcher;
	private final String fSubscriberPluginName;
	
	// === Constructor =====================
	public SubscribeToOneMethodTransformation(ICompilerLog log, TracerGroup tracerGroup, IMethodName methodName, String subscriberPluginName)
	{
		super(log);
		this.fTracerGroup = tracerGroup;
		this.fMethodName = methodName;
		// Built from the argument once per transformation and reused for every method checked.
		this.fMethodMatcher = NamedMethodMatcher.getInstance(methodName);
		this.fSubscriberPluginName = subscriberPluginName;
	}
	
	// === ITracerGroupTransformation Implementation ====================
	@Override
	public TracerGroup getTracerGroup() { return this.fTracerGroup;  }

	// === Custom Methods ====================================
	/**
	 * @return methodName e.g. getDoodSingleton()Ljava/lang/String;
	 */ 
	public IMethodName getMethodName() { return this.fMethodName; }
	
	/**
	 * @return matcher for methodName
	 */ 
	public IMethodMatcher getMethodMatcher() { return this.fMethodMatcher; }
	
	/**
	 * @return subscriberPluginName
	 */
	public String getSubscriberPluginName() { return this.fSubscriberPluginName; }
	
	/*********************************
	 * Methods to implement mutation *
	 ********************************/
	/**
	 * @return true iff class is not skipped for the tracer group and matches its class matcher
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		// The tracer group must be non-null. The skip check runs first, so the class matcher is
		// only asked about classes that are not skipped.
		return ! ClassSettingsApplier.shouldSkipClassForTracerGroup(this.getLog(), targetClass, this.getTracerGroup()) &&
			this.getTracerGroup().getClassMatcher().IClassMatcher_matches(targetClass);
	}
	
	
	/**
	 * @return true iff method name and signature matches methodName
	 */
	@Override
	protected boolean doShouldMutateMethod(DGCompilerSettings settings, IModeledMethod targetMethod)
	{
		// Unlike InsertOnSocketIOTransformation, a matching method is accepted whether or not it
		// has bytecode.
		return this.fMethodMatcher.IMethodMatcher_matches(targetMethod);
	}
	
	/**
	 * @return subscribeToOneMethod callback mutation
	 */
	@Override
	protected IMutation doGenerateMethodMutation(DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod)
	{
		// Only the plugin name is passed, as in SubscribeToClassTransformation.
		return mutator.newSubscribeToOneMethodMutation(settings, targetMethod, this.getSubscriberPluginName());
	}
	
	// === ITransformationBuilder Requirements ===============================
	/**
	 * Builds a transformation builder of the same type
	 * @return a newly constructed transformation builder of the same type
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(final CompilerSettingsBuilder builder)
	{
		// Reverse of SubscribeToOneMethodTransformationBuilder.generateTransformation; the matcher
		// is rebuilt there from the method name.
		return new SubscribeToOneMethodTransformationBuilder(builder.getTracerGroupBuilder(this.getTracerGroup()), this.getMethodName(), this.getSubscriberPluginName() );
	}
}
