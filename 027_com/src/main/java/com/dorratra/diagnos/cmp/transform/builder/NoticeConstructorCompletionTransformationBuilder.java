/*
 * Stores a notification method and an optional TracerGroupBuilder, and builds a
 * NoticeConstructorCompletionTransformation. The tracer group is looked up from the supplied map
 * each time a transformation is generated.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class NoticeConstructorCompletionTransformationBuilder implements ITransformationBuilder {
	/**
	 * Holds a TracerGroupBuilder rather than a resolved TracerGroup; it is null when the
	 * one-argument constructor is used.
	 */
	private final TracerGroupBuilder fTracerGroup;
	private final FullyQualifiedMethodName fNotificationMethod;

	public NoticeConstructorCompletionTransformationBuilder(final FullyQualifiedMethodName notificationMethod) {
		this(null, notificationMethod);
	}
	/**
	 * flag is the tracer group builder and may be null.
	 */
	public NoticeConstructorCompletionTransformationBuilder(final TracerGroupBuilder flag,
			final FullyQualifiedMethodName notificationMethod) {
		fTracerGroup = flag;
		fNotificationMethod = notificationMethod;
	}
	public TracerGroupBuilder getTracerGroupBuilder() {
		return fTracerGroup;
	}

	public FullyQualifiedMethodName getNotificationMethod() {
		return fNotificationMethod;
	}
	public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass,
			@SuppressWarnings("unchecked")final Map tracerGroups) {
		// A null builder gives a null tracer group without touching the map; the instrumentation
		// class argument is not used.
		return new NoticeConstructorCompletionTransformation(log, (getTracerGroupBuilder() == null) ? null
				: getTracerGroupBuilder().lookupTracerGroup(tracerGroups), getNotificationMethod());
	}

}
