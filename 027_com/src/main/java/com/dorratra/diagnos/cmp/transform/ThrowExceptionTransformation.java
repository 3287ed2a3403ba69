/*
 * Describes a transformation that works method by method through AEveryMethodTransformation. Every
 * class is accepted, and within it only methods that report bytecode are mutated. The
 * IMethodMutator builds each mutation with this object passed in. The only state kept is the
 * instrumentation class name.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class ThrowExceptionTransformation extends AEveryMethodTransformation {
	/**
	 * Exposed through getInstrumentationClassName; it is not carried into the builder returned by
	 * generateTransformationBuilder.
	 */
	private final IClassName fInstrumentationClassName;

	public ThrowExceptionTransformation(final ICompilerLog log, final IClassName instrumentationClassName) {
		super(log);
		fInstrumentationClassName = instrumentationClassName;
	}
	public IClassName getInstrumentationClassName() {
		return fInstrumentationClassName;
	}

	@Override
	protected boolean doShouldProcessClass(final DGCompilerSettings settings,
			final IModeledClass targetClass) {
		return true;
	}
	@Override
	protected boolean doShouldMutateMethod(final DGCompilerSettings settings, final IModeledMethod targetMethod) {
		// A method for which hasBytecode is false passes through unchanged.
		return targetMethod.hasBytecode();
	}

	@Override
	protected IMutation doGenerateMethodMutation(
			final DGCompilerSettings settings, final IMethodMutator mutator,
			final IModeledMethod targetMethod) {
		return mutator.newThrowExceptionMethodMutation(settings, targetMethod, this);
	}
	@Override
	public ITransformationBuilder generateTransformationBuilder(final CompilerSettingsBuilder builder) {
		// Built with no arguments, so neither the instrumentation class name nor anything else
		// from this instance is stored in the builder.
		return new ThrowExceptionTransformationBuilder();
	}

}
