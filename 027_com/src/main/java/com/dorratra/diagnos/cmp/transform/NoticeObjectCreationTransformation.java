/*
 * Sets up object-creation noticing on the bytecode of every method that has a body. This applies
 * in classes that pass the skip checks for both tracer groups and that the scope matcher accepts.
 * The method mutator builds each mutation and is given this object, so it can read the
 * instrumentation class, tracer group and event-noticing class from it. The optional scope group
 * narrows which classes are touched. generateTransformationBuilder turns these settings back into
 * builder form.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.classmatcher.DGAllClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeObjectCreationTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class NoticeObjectCreationTransformation extends AEveryMethodTransformation
{
	private final IClassName fInstrumentationClassName;
	private final TracerGroup fTracerGroup;
	private final IClassName fEventNoticingClass;
	private final TracerGroup fScopeTracerGroup;

	public NoticeObjectCreationTransformation(ICompilerLog log, IClassName instrumentationClassName, TracerGroup tracerGroup, IClassName eventNoticingClass, TracerGroup scopeTracerGroup)
	{
		super(log);
		fInstrumentationClassName = instrumentationClassName;
		fTracerGroup = tracerGroup;
		fEventNoticingClass = eventNoticingClass;
		fScopeTracerGroup = scopeTracerGroup;
	}

	public IClassName getInstrumentationClassName()
	{
		return fInstrumentationClassName;
	}

	public TracerGroup getTracerGroup()
	{
		return fTracerGroup;
	}

	public IClassName getEventNoticingClass()
	{
		return fEventNoticingClass;
	}

	public TracerGroup getScopeTracerGroup()
	{
		return fScopeTracerGroup;
	}

	/**
	 * The scope group may be null, and then there is no group to ask for a matcher. In that case a
	 * new DGAllClassMatcher is built on each call.
	 */
	public IClassMatcher getScopeClassMatcher()
	{
		if (getScopeTracerGroup() == null)
		{
			return new DGAllClassMatcher();
		}
		else
		{
			return getScopeTracerGroup().getClassMatcher();
		}
	}

	/**
	 * Both skip checks run before the scope matcher, so a class either group skips is never
	 * offered to the matcher. A class is accepted only when neither group skips it and the scope
	 * matcher matches it.
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup()))
		{
			return false;
		}
		else if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getScopeTracerGroup()))
		{
			return false;
		}
		else if (getScopeClassMatcher().IClassMatcher_matches(targetClass))
		{
			return true;
		}

		return false;
	}

	/**
	 * A method without bytecode has no body to rewrite, so it is passed over. Every other method
	 * of an accepted class is mutated.
	 */
	@Override
	protected boolean doShouldMutateMethod(DGCompilerSettings settings, IModeledMethod targetMethod)
	{
		return targetMethod.hasBytecode();
	}

	@Override
	protected IMutation doGenerateMethodMutation(DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod)
	{
		return mutator.newNoticeObjectCreationMethodMutation(settings, targetMethod, this);
	}

	/**
	 * Each tracer group is turned into its builder through the given settings builder, so the
	 * result mirrors this transformation in buildable form.
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
	{
		return new NoticeObjectCreationTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getEventNoticingClass(), builder.getTracerGroupBuilder(getScopeTracerGroup()));
	}
}
