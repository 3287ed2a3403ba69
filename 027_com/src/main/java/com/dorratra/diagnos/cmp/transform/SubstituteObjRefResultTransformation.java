/*
 * Substitutes the object-reference result of a named source method with a substitution method. A
 * class is accepted when the tracer-group skip check lets it through and the group's class matcher
 * matches it. Within an accepted class, each method that the name matcher accepts and that has
 * bytecode gets a mutation from the method mutator. The mutator reads the source and substitution
 * methods back from this object.
 */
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
import com.dorratra.diagnos.cmp.transform.builder.SubstituteObjRefResultTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class SubstituteObjRefResultTransformation extends AEveryMethodTransformation
{
	private final TracerGroup fTracerGroup;
	private final IMethodName fSourceMethod;
	private final FullyQualifiedMethodName fSubstitutionMethod;
	/**
	 * Built once in the constructor from the source method and reused for every method tested.
	 */
	private final IMethodMatcher fMethodMatcher;

	public SubstituteObjRefResultTransformation(ICompilerLog log, IMethodName sourceMethod, FullyQualifiedMethodName substitutionMethod)
	{
		this(log, null, sourceMethod, substitutionMethod);
	}

	public SubstituteObjRefResultTransformation(ICompilerLog log, TracerGroup tracerGroup, IMethodName sourceMethod, FullyQualifiedMethodName substitutionMethod)
	{
		super(log);
		fTracerGroup = tracerGroup;
		fSourceMethod = sourceMethod;
		fSubstitutionMethod = substitutionMethod;
		fMethodMatcher = new NamedMethodMatcher(getSourceMethod());
	}

	public TracerGroup getTracerGroup()
	{
		return fTracerGroup;
	}

	public IMethodName getSourceMethod()
	{
		return fSourceMethod;
	}

	public FullyQualifiedMethodName getSubstitutionMethod()
	{
		return fSubstitutionMethod;
	}

	/**
	 * The skip check runs first. A class the group skips is rejected without consulting the
	 * group's matcher.
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup()))
		{
			return false;
		}
		else if (getTracerGroup().getClassMatcher().IClassMatcher_matches(targetClass))
		{
			return true;
		}

		return false;
	}

	/**
	 * A method needs both a matching name and a bytecode body. A matching method without bytecode
	 * is left unchanged.
	 */
	@Override
	protected boolean doShouldMutateMethod(DGCompilerSettings settings, IModeledMethod targetMethod)
	{
		if (fMethodMatcher.IMethodMatcher_matches(targetMethod) && targetMethod.hasBytecode())
		{
			return true;
		}

		return false;
	}

	@Override
	protected IMutation doGenerateMethodMutation(DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod)
	{
		return mutator.newSubstituteObjRefResultMethodMutation(settings, targetMethod, this);
	}

	/**
	 * Rebuilds a builder from the tracer group, the source method and the substitution method.
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
	{
		return new SubstituteObjRefResultTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getSourceMethod(), getSubstitutionMethod());
	}
}
