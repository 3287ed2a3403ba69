/*
 * Stores a source class name, a replacement class name and an optional TracerGroupBuilder, and
 * builds a SubstituteClassTransformation. The tracer group is looked up from the map only when a
 * builder is present.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class SubstituteClassTransformationBuilder implements ITransformationBuilder {
	/**
	 * Null when the two-argument constructor is used.
	 */
	private final TracerGroupBuilder fTracerGroupBuilder;
	private final IClassName fSourceClass;
	private final IClassName fReplacementClass;

	public SubstituteClassTransformationBuilder(final IClassName sourceClass,
			final IClassName replacementClass) {
		this(null, sourceClass, replacementClass);
	}
	/**
	 * flag is the tracer group builder and may be null.
	 */
	public SubstituteClassTransformationBuilder(final TracerGroupBuilder flag,
			final IClassName sourceClass,
			final IClassName replacementClass) {
		fTracerGroupBuilder = flag;
		fSourceClass = sourceClass;
		fReplacementClass = replacementClass;
	}

	public TracerGroupBuilder getTracerGroupBuilder() {
		return fTracerGroupBuilder;
	}

	public IClassName getSourceClass() {
		return fSourceClass;
	}

	public IClassName getReplacementClass() {
		return fReplacementClass;
	}

	public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass,
			@SuppressWarnings("unchecked") final Map tracerGroups) {
		// The lookup runs on each call, so the resulting group depends on the map passed in rather
		// than on state fixed at construction.
		final TracerGroup tracerGroup = (getTracerGroupBuilder() == null) ? null
				: getTracerGroupBuilder()
				.lookupTracerGroup(tracerGroups);
		// instrumentationClass is not passed to this transformation.
		return new SubstituteClassTransformation(log, tracerGroup, getSourceClass(),
				getReplacementClass());
	}
}
