/*
 * Has the same structure as the field-assignment builder but produces a
 * NoticeObjectCreationTransformation. It can also report the class matcher of its scope group.
 * Both tracer groups are resolved from the supplied map only when generateTransformation is
 * called.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.classmatcher.DGAllClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class NoticeObjectCreationTransformationBuilder implements ITransformationBuilder {
	/**
	 * Required: it is dereferenced without a null check in generateTransformation.
	 */
	private final TracerGroupBuilder fTracerGroup;
	private final IClassName fEventNoticingClass;
	/**
	 * Optional scope builder; null means no scope group and a fallback matcher in
	 * getScopeClassMatcher.
	 */
	private final TracerGroupBuilder fScopeTracerGroup;

	public NoticeObjectCreationTransformationBuilder(final TracerGroupBuilder tracerGroup,
			final IClassName eventNoticingClass,
			final TracerGroupBuilder scopeTracerGroup) {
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

	public IClassMatcher getScopeClassMatcher() {
		// With no scope builder, a new DGAllClassMatcher is created on every call, so that case
		// never returns null. Otherwise the scope builder's own matcher is returned.
		return ((getScopeTracerGroupBuilder() == null) ? new DGAllClassMatcher()
				: getScopeTracerGroupBuilder().getClassMatcher());
	}
	public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass,
			@SuppressWarnings("unchecked") final Map tracerGroups) {
		// The main builder must be non-null here; only the scope builder is null-checked.
		final TracerGroup tracerGroup = getTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		final TracerGroup scopeTracerGroup = (getScopeTracerGroupBuilder() == null) ? null
				: getScopeTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		// The instrumentation class is forwarded along with both resolved groups.
		return new NoticeObjectCreationTransformation(log, instrumentationClass,
				tracerGroup,
				getEventNoticingClass(), scopeTracerGroup);
	}

}
