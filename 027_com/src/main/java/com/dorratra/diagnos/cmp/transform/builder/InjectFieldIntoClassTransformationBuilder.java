/*
 * Stores a field name, a field descriptor and an optional TracerGroupBuilder for an
 * InjectFieldIntoClassTransformation. The tracer group is resolved against the map only when
 * generateTransformation runs, so the same builder can yield different groups for different maps.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.InjectFieldIntoClassTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class InjectFieldIntoClassTransformationBuilder implements ITransformationBuilder {
	/**
	 * Null when the two-argument constructor is used; the built transformation then gets a null
	 * tracer group.
	 */
	private final TracerGroupBuilder fTracerGroupBuilder;
	private final String fieldName;
	private final String fieldDesc;

	public TracerGroupBuilder getTracerGroupBuilder() {
		return fTracerGroupBuilder;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldDesc() {
		return fieldDesc;
	}

	public InjectFieldIntoClassTransformationBuilder(final String fieldName, final String fieldDesc) {
		this(null, fieldName, fieldDesc);
	}

	/**
	 * The parameter named flag is the tracer group builder and may be null.
	 */
	public InjectFieldIntoClassTransformationBuilder(final TracerGroupBuilder flag, final String fieldName, final String fieldDesc) {
		fTracerGroupBuilder = flag;
		this.fieldName = fieldName;
		this.fieldDesc = fieldDesc;
	}

	public ITransformation generateTransformation(final ICompilerLog log,
			final IClassName instrumentationClass, @SuppressWarnings("unchecked") final Map tracerGroups) {
		// The map is consulted only when a builder is present; instrumentationClass is not
		// forwarded to this transformation.
		final TracerGroup tracerGroup = (getTracerGroupBuilder() == null) ? null :  getTracerGroupBuilder()
				.lookupTracerGroup(tracerGroups);
		return new InjectFieldIntoClassTransformation(log, tracerGroup, getFieldName(),
				getFieldDesc());
	}
}
