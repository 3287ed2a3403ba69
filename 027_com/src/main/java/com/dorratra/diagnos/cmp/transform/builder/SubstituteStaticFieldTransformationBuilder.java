/*
 * Holds a source and a replacement static field name, plus an optional tracer group builder, and
 * turns them into a SubstituteStaticFieldTransformation each time generateTransformation is
 * called. The tracer group is resolved only at generation time, by asking the stored builder to
 * look it up in the map passed in. Without a builder, the transformation is given a null group.
 * The instrumentation class argument is accepted to satisfy ITransformationBuilder but is not used
 * here.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * An SubstituteStaticFieldTransformationBuilder generates an
 * SubstituteStaticFieldTransformation from a TracerGroupBuilder.
 */

public final class SubstituteStaticFieldTransformationBuilder	
	implements ITransformationBuilder
{
	/**
	 * Null when the two-argument constructor was used, in which case generateTransformation passes
	 * a null tracer group on.
	 */
	private final TracerGroupBuilder fTracerGroupBuilder;
	private final FullyQualifiedFieldName fSourceField;
	private final FullyQualifiedFieldName fReplacementField;
		
	public SubstituteStaticFieldTransformationBuilder(
			FullyQualifiedFieldName sourceField,
			FullyQualifiedFieldName replacementField)				// constructor
	{
		// Delegates with a null tracer group builder, so the resulting transformation carries no
		// tracer group.
		this(null, sourceField, replacementField);
	}


	public SubstituteStaticFieldTransformationBuilder(
			TracerGroupBuilder tracerGroupBuilder,
			FullyQualifiedFieldName sourceField,
			FullyQualifiedFieldName replacementField)				// constructor
	{
		fTracerGroupBuilder = tracerGroupBuilder;
		fSourceField = sourceField;
		fReplacementField = replacementField;
	}
	
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroupBuilder;
	}
	
	public FullyQualifiedFieldName getSourceField()
	{
		return fSourceField;
	}
	
	public FullyQualifiedFieldName getReplacementField()
	{
		return fReplacementField;
	}
	
	public ITransformation generateTransformation(
			ICompilerLog log, 
			IClassName instrumentationClass,
			Map tracerGroups)
	{
		// The lookup happens here rather than at construction, so the builder can exist before the
		// tracer group map is filled; this class does not keep the map.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null
			: getTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		return new SubstituteStaticFieldTransformation(
			log,
			tracerGroup,
			getSourceField(),
			getReplacementField());
	}
}
