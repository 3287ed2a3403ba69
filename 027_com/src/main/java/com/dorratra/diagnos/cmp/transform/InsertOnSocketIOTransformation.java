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
import com.dorratra.diagnos.cmp.transform.builder.InsertOnSocketIOTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A InsertOnSocketIOTransformation produces a socket IO mutation for every method
 * matching the source method, in classes matched by its tracer group. The mutation
 * inserts the insertion method into the matched method.<br/>
 * 
 */
public final class InsertOnSocketIOTransformation extends AEveryMethodTransformation implements ITracerGroupTransformation
{
	// === Fields =====================
	private final TracerGroup fTracerGroup;
	/**
	 * Name and signature that target methods must match; fMethodMatcher is derived from it.
	 */
	private final IMethodName fSourceMethod;
	/**
	 * Method inserted into each matched method, taken from the constructor's substitutionMethod
	 * argument.
	 */
	private final FullyQualifiedMethodName fInsertionMethod;
	private final IMethodMatcher fMethodMatcher;
	
	// === Constructor =====================
	public InsertOnSocketIOTransformation(ICompilerLog log, IMethodName sourceMethod, FullyQualifiedMethodName substitutionMethod)
	{
		// Leaves the tracer group null, so getTracerGroup returns null for this transformation.
		this(log, null, sourceMethod, substitutionMethod); 
	}
	
	public InsertOnSocketIOTransformation(ICompilerLog log, TracerGroup tracerGroup, IMethodName sourceMethod, FullyQualifiedMethodName substitutionMethod)
	{
		super(log);
		this.fTracerGroup = tracerGroup;
		this.fSourceMethod = sourceMethod;
		this.fInsertionMethod = substitutionMethod;
		// Must follow the assignment of fSourceMethod, since getSourceMethod() is read here. The
		// matcher is built once and reused for every method checked.
		this.fMethodMatcher = NamedMethodMatcher.getInstance(this.getSourceMethod()); // matcher for the source method
	}
	
	// === ITracerGroupTransformation Implementation ====================
	@Override
	public TracerGroup getTracerGroup() { return this.fTracerGroup;  }
	
	// === Custom Methods ====================================
	public IMethodName getSourceMethod() { return this.fSourceMethod; }
	public FullyQualifiedMethodName getInsertionMethod() { return this.fInsertionMethod; }

	
	/**
	 * @return true if class is not skipped for the tracer group and matches its class matcher
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		// class must not be skipped for this tracer group
		return !ClassSettingsApplier.shouldSkipClassForTracerGroup(this.getLog(), targetClass, this.getTracerGroup()) &&
		// and must be matched by the tracer group
			this.getTracerGroup().getClassMatcher().IClassMatcher_matches(targetClass);
	}

	/**
	 * @return true if method matches the source method and has bytecode
	 */
	@Override
	protected boolean doShouldMutateMethod(DGCompilerSettings settings, IModeledMethod targetMethod)
	{
		// method has to match the source method
		return this.fMethodMatcher.IMethodMatcher_matches(targetMethod)
			// and it has to have bytecode to insert into
			&& targetMethod.hasBytecode();
	}

	/**
	 * @return socket IO mutation for the target method
	 */
	@Override
	protected IMutation doGenerateMethodMutation(DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod)
	{
		// Hands over the transformation itself, unlike the subscribe transformations, which pass
		// only a plugin name.
		return mutator.newSocketIOMutation(settings, targetMethod, this);
	}
	
	// === ITransformationBuilder Requirements ===============================
	/**
	 * Builds a transformation builder of the same type
	 * @return a newly constructed transformation builder of the same type
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(final CompilerSettingsBuilder builder)
	{
		// Reverse of InsertOnSocketIOTransformationBuilder.generateTransformation, carrying the
		// same tracer group, source method and insertion method.
		return new InsertOnSocketIOTransformationBuilder(builder.getTracerGroupBuilder(this.getTracerGroup()), this.getSourceMethod(), this.getInsertionMethod());
	}
}
