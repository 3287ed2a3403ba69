/*
 * Sets up a class-level substitution between a source static field and a replacement static field.
 * Any class that the tracer-group skip check lets through is accepted without a matcher test. For
 * each accepted class, the class mutator builds one mutation and reads both fields back from this
 * object.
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
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticFieldTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IModeledClass;

public final class SubstituteStaticFieldTransformation extends AClassTransformation
{
	private final TracerGroup fTracerGroup;
	private final FullyQualifiedFieldName fSourceField;
	private final FullyQualifiedFieldName fReplacementField;

	/**
	 * Passes null as the tracer group to the full constructor.
	 */
	public SubstituteStaticFieldTransformation(ICompilerLog log, FullyQualifiedFieldName sourceField, FullyQualifiedFieldName replacementField)
	{
		this(log, null, sourceField, replacementField);
	}

	public SubstituteStaticFieldTransformation(ICompilerLog log, TracerGroup tracerGroup, FullyQualifiedFieldName sourceField, FullyQualifiedFieldName replacementField)
	{
		super(log);
		fTracerGroup = tracerGroup;
		fSourceField = sourceField;
		fReplacementField = replacementField;
	}

	public TracerGroup getTracerGroup()
	{
		return fTracerGroup;
	}

	public FullyQualifiedFieldName getSourceField()
	{
		return fSourceField;
	}

	public FullyQualifiedFieldName getReplacementField()
	{
		return fReplacementField;
	}

	/**
	 * Acceptance depends only on the skip check, so every class the tracer group does not skip is
	 * accepted.
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup()))
		{
			return false;
		}

		return true;
	}

	@Override
	protected boolean doShouldMutateClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		return true; // handled by processing filter
	}

	/**
	 * The mutator is given this object so it can read the source and replacement fields.
	 */
	@Override
	protected IMutation doGenerateClassMutation(DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass)
	{
		return mutator.newSubstituteStaticFieldClassMutation(settings, targetClass, this);
	}

	/**
	 * Rebuilds a builder from the tracer group, mapped through the settings builder, and both
	 * field names.
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
	{
		return new SubstituteStaticFieldTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getSourceField(), getReplacementField());
	}
}
