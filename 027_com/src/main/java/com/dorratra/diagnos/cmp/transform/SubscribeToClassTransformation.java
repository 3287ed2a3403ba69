package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubscribeToClassTransformationBuilder;
import com.dorratra.util.classfile.IModeledClass;

/**
 * A SubscribeToClassTransformation is used by instrumentation compilers to
 * subscribe classes matched by its tracer group to a subscriber plugin.<br/>
 * 
 * The transformation produces a subscribe-to-class mutation for every matched class.<br/>
 * 
 * @see com.dorratra.diagnos.cmp.mutate.IClassMutator
 */
public class SubscribeToClassTransformation extends AClassTransformation implements ITracerGroupTransformation
{
	// === Fields =====================
	private final TracerGroup fTracerGroup;
	/**
	 * Passed unchanged to every subscribe-to-class mutation.
	 */
	private final String fSubscriberPluginName;
	
	// === Constructor =====================
	public SubscribeToClassTransformation(ICompilerLog log, TracerGroup tracerGroup, String subscriberPluginName)
	{
		super(log);
		this.fTracerGroup = tracerGroup;
		this.fSubscriberPluginName = subscriberPluginName;
	}

	// === ITracerGroupTransformation Implementation ====================
	@Override
	public TracerGroup getTracerGroup() { return this.fTracerGroup;  }

	// === Custom Methods ====================================
	/**
	 * @return subscriberPluginName
	 */
	public String getSubscriberPluginName() { return this.fSubscriberPluginName; }

	/**
	 * @return true if class is not excluded from tracerGroup
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		// Only the skip check is made here. The tracer group's class matcher is tested in
		// doShouldMutateClass instead, unlike the method transformations, which test both in
		// doShouldProcessClass.
		return ! ClassSettingsApplier.shouldSkipClassForTracerGroup(this.getLog(), targetClass, this.getTracerGroup());
	}
	
	/**
	 * @return true if targetClass matches the class matcher of the tracer group
	 */
	@Override
	protected boolean doShouldMutateClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		// The tracer group must be non-null, as both this method and doShouldProcessClass
		// dereference it.
		return this.getTracerGroup().getClassMatcher().IClassMatcher_matches(targetClass);
	}

	/**
	 * @return subscribeToClass callback mutation
	 */
	@Override
	protected IMutation doGenerateClassMutation(DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass)
	{
		// Only the plugin name is passed, not the transformation.
		return mutator.newSubscribeToClassMutation(settings, targetClass, this.getSubscriberPluginName());
	}
	
	// === ITransformationBuilder Requirements ===============================
	/**
	 * Builds a transformation builder of the same type
	 * @return a newly constructed transformation builder of the same type
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(final CompilerSettingsBuilder builder)
	{
		// Reverse of SubscribeToClassTransformationBuilder.generateTransformation, keeping the
		// tracer group and plugin name.
		return new SubscribeToClassTransformationBuilder(builder.getTracerGroupBuilder(this.getTracerGroup()), this.getSubscriberPluginName() );
	}
}
