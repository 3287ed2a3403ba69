/*
 * Describes the swap of one fully qualified method for another, leaving the actual class rewrite
 * to an IClassMutator. It overrides the hooks of AClassTransformation to make three decisions. A
 * class is processed unless ClassSettingsApplier asks to skip it for the tracer group, and every
 * processed class is mutated. The mutator builds the mutation with this object passed in, so the
 * source and replacement methods can be read from it. generateTransformationBuilder turns these
 * settings back into a builder.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticMethodTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IModeledClass;

public final class SubstituteStaticMethodTransformation extends AClassTransformation {
	/**
	 * Optional; the three-argument constructor leaves it null, and it is passed on unchanged to
	 * the skip check and the builder lookup.
	 */
	private final TracerGroup fTracerGroup;
	private final FullyQualifiedMethodName fSourceMethod;
	private final FullyQualifiedMethodName fReplacementMethod;

	public SubstituteStaticMethodTransformation(final ICompilerLog log,
			final FullyQualifiedMethodName sourceMethod,
			final FullyQualifiedMethodName replacementMethod) {
		this(log, null, sourceMethod, replacementMethod);
	}
	public SubstituteStaticMethodTransformation(final ICompilerLog log, final TracerGroup tracerGroup,
			final FullyQualifiedMethodName sourceMethod,
			final FullyQualifiedMethodName replacementMethod) {
		super(log);
		fTracerGroup = tracerGroup;
		fSourceMethod = sourceMethod;
		fReplacementMethod = replacementMethod;
	}
	public TracerGroup getTracerGroup() {
		return fTracerGroup;
	}

	public FullyQualifiedMethodName getSourceMethod() {
		return fSourceMethod;
	}

	public FullyQualifiedMethodName getReplacementMethod() {
		return fReplacementMethod;
	}

	@Override
	protected boolean doShouldProcessClass(final DGCompilerSettings settings,
			final IModeledClass targetClass) {
		// Negates the skip check, so a class is processed exactly when ClassSettingsApplier does
		// not report it as one to skip for this tracer group.
		return !ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup());
	}
	@Override
	protected boolean doShouldMutateClass(final DGCompilerSettings settings, final IModeledClass targetClass) {
		// No further filter: any class that passed doShouldProcessClass is mutated.
		return true;
	}

	@Override
	protected IMutation doGenerateClassMutation(final DGCompilerSettings settings, final IClassMutator mutator,
			final IModeledClass targetClass) {
		return mutator.newSubstituteStaticMethodClassMutation(settings, targetClass, this);
	}
	@Override
	public ITransformationBuilder generateTransformationBuilder(final CompilerSettingsBuilder builder) {
		// The builder gets a TracerGroupBuilder that CompilerSettingsBuilder derives from the
		// current group, which may be null, together with both method names.
		return new SubstituteStaticMethodTransformationBuilder(
				builder.getTracerGroupBuilder(getTracerGroup()),
				getSourceMethod(), getReplacementMethod());
	}
}
