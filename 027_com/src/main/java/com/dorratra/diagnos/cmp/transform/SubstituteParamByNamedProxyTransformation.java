/*
 * Sets up the substitution of one parameter of a named source method, using a substituter
 * identified by name. A class is accepted when the tracer-group skip check lets it through and the
 * group's class matcher matches it. Within an accepted class, each method that has bytecode and
 * matches the name matcher built from the source method gets a mutation from the method mutator.
 * The mutator reads the instrumentation class, parameter index and substituter name through the
 * public getters. The tracer group and source method have private getters, so outside this class
 * they reach only the builder.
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
import com.dorratra.diagnos.cmp.transform.builder.SubstituteParamByNamedProxyTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public class SubstituteParamByNamedProxyTransformation
		extends AEveryMethodTransformation {

	private TracerGroup tracerGroup;
	private IMethodName sourceMethod;
	private String substituterName;
	/**
	 * Position of the parameter to substitute. It is passed unchanged to the mutation and the
	 * builder, and the constructor does not check its range.
	 */
	private int paramIndex;
	/**
	 * Built once in the constructor from the source method and reused for every method tested.
	 */
	private IMethodMatcher methodMatcher;
	private IClassName instrumentationClass;

	/**
	 * Passes null as the tracer group to the full constructor.
	 */
	public SubstituteParamByNamedProxyTransformation(ICompilerLog log,
			IClassName instrumentationClass, IMethodName sourceMethod, int paramIndex, String substituterName) {
		this(log, instrumentationClass, null, sourceMethod, paramIndex, substituterName);
	}

	public SubstituteParamByNamedProxyTransformation(ICompilerLog log,
			IClassName instrumentationClass, TracerGroup tracerGroup, IMethodName sourceMethod, int paramIndex, String substituterName) {

		super(log);

		this.instrumentationClass = instrumentationClass;
		this.tracerGroup = tracerGroup;
		this.sourceMethod = sourceMethod;
		this.substituterName = substituterName;
		this.paramIndex = paramIndex;
		this.methodMatcher = new NamedMethodMatcher(getSourceMethod());
	}

	public IClassName getInstrumentationClass() {
		return instrumentationClass;
	}

	private TracerGroup getTracerGroup() {
		return tracerGroup;
	}

	private IMethodName getSourceMethod() {
		return sourceMethod;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	public String getSubstituterName() {
		return substituterName;
	}

	/**
	 * The tracer group is mapped through the settings builder. The source method, parameter index
	 * and substituter name are copied across as they are.
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(
			CompilerSettingsBuilder builder) {
		return new SubstituteParamByNamedProxyTransformationBuilder(
				builder.getTracerGroupBuilder(getTracerGroup()),
				getSourceMethod(), getParamIndex(), getSubstituterName());
	}

	@Override
	protected IMutation doGenerateMethodMutation(DGCompilerSettings settings,
			IMethodMutator mutator, IModeledMethod targetMethod) {

		return mutator
				.newSubstituteParamByNamedProxyMethodMutation(settings,
						targetMethod, this);
	}

	/**
	 * Requires both a name match and a bytecode body. The name test runs first, so hasBytecode is
	 * asked only for matching methods.
	 */
	@Override
	protected boolean doShouldMutateMethod(DGCompilerSettings settings,
			IModeledMethod targetMethod) {
		if (methodMatcher.IMethodMatcher_matches(targetMethod)
				&& targetMethod.hasBytecode()) {
			return true;
		}
		return false;
	}

	/**
	 * The skip check comes before the group's class matcher, so a skipped class is rejected
	 * without matching.
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings,
			IModeledClass targetClass) {
		if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass,
				getTracerGroup())) {
			return false;
		} else if (getTracerGroup().getClassMatcher().IClassMatcher_matches(
				targetClass)) {
			return true;
		}
		return false;
	}
}
