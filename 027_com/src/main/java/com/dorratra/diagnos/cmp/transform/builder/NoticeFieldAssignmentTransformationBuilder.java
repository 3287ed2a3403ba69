/*
 * Stores a main tracer group builder, an optional scope tracer group builder and the
 * event-noticing class for a NoticeFieldAssignmentTransformation. At generation time the main
 * group is always looked up and the scope group only when its builder is set. The instrumentation
 * class is forwarded.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class NoticeFieldAssignmentTransformationBuilder implements ITransformationBuilder {
	/**
	 * Required: generateTransformation calls lookupTracerGroup on it without a null check, so a
	 * null value here ends in a NullPointerException.
	 */
	private final TracerGroupBuilder fTracerGroup;
	private final IClassName fEventNoticingClass;
	/**
	 * Optional; when null the transformation receives a null scope tracer group.
	 */
	private final TracerGroupBuilder fScopeTracerGroup;

	public NoticeFieldAssignmentTransformationBuilder(final TracerGroupBuilder tracerGroup,
			final IClassName eventNoticingClass,
			final TracerGroupBuilder scopeTracerGroup) {
		super();
		fTracerGroup = tracerGroup;
		fEventNoticingClass = eventNoticingClass;
		fScopeTracerGroup = scopeTracerGroup;
	}
	public TracerGroupBuilder getTracerGroupBuilder() {
		return fTracerGroup;
	}

	public IClassName getEventNoticingClass() {
		return fEventNoticingClass;
	}
	public TracerGroupBuilder getScopeTracerGroupBuilder() {
		return fScopeTracerGroup;
	}
	public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass,
			@SuppressWarnings("unchecked") final Map tracerGroups) {
		final TracerGroup tracerGroup = getTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		final TracerGroup scopeTracerGroup = (getScopeTracerGroupBuilder() == null) ? null
				: getScopeTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		// Unlike the substitute builders without an instrumentation argument, this one passes
		// instrumentationClass through to the transformation.
		return new NoticeFieldAssignmentTransformation(log, instrumentationClass,
				tracerGroup,
				getEventNoticingClass(), scopeTracerGroup);
	}

}
