/*
 * Holds a source and a replacement static method name, plus an optional tracer group builder, and
 * produces a SubstituteStaticMethodTransformation from them on each generateTransformation call.
 * The tracer group is looked up from the map supplied at generation time through the stored
 * builder, or left null when no builder was given. The instrumentation class argument is ignored;
 * only the log, the resolved group and the two method names reach the transformation.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * An SubstituteStaticMethodTransformationBuilder generates an
 * SubstituteStaticMethodTransformation from a TracerGroupBuilder.
 */

public final class SubstituteStaticMethodTransformationBuilder	
	implements ITransformationBuilder
{
	/**
	 * May be null; the two-argument constructor always sets it that way, and
	 * generateTransformation checks for it before any lookup.
	 */
	private final TracerGroupBuilder fTracerGroupBuilder;
	private final FullyQualifiedMethodName fSourceMethod;
	private final FullyQualifiedMethodName fReplacementMethod;
		
	public SubstituteStaticMethodTransformationBuilder(
			FullyQualifiedMethodName sourceMethod,
			FullyQualifiedMethodName replacementMethod)				// constructor
	{
		// Chains to the full constructor with no tracer group builder, so generated
		// transformations get a null tracer group.
		this(null, sourceMethod, replacementMethod);
	}


	public SubstituteStaticMethodTransformationBuilder(
			TracerGroupBuilder tracerGroupBuilder,
			FullyQualifiedMethodName sourceMethod,
			FullyQualifiedMethodName replacementMethod)				// constructor
	{
		fTracerGroupBuilder = tracerGroupBuilder;
		fSourceMethod = sourceMethod;
		fReplacementMethod = replacementMethod;
	}
	
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroupBuilder;
	}
	
	public FullyQualifiedMethodName getSourceMethod()
	{
		return fSourceMethod;
	}
	
	public FullyQualifiedMethodName getReplacementMethod()
	{
		return fReplacementMethod;
	}
	
	public ITransformation generateTransformation(
			ICompilerLog log, 
			IClassName instrumentationClass,
			Map tracerGroups)
	{
		// Resolving the group only now lets this builder be created before the tracer group map
		// exists; each call repeats the lookup against whatever map is passed.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null
			: getTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		return new SubstituteStaticMethodTransformation(
			log,
			tracerGroup,
			getSourceMethod(),
			getReplacementMethod());
	}
}
