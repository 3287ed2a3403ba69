/*
 * Stores a source method as an IMethodName, a substitution method as a FullyQualifiedMethodName,
 * and an optional TracerGroupBuilder. From these it builds a SubstituteObjRefResultTransformation.
 * The tracer group is resolved from the supplied map at generation time only when a builder
 * exists.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

public final class SubstituteObjRefResultTransformationBuilder implements
		ITransformationBuilder {
	/**
	 * Null when the two-argument constructor is used, which leads to a null tracer group in the
	 * transformation.
	 */
	private final TracerGroupBuilder fTracerGroupBuilder;
	/**
	 * Typed as IMethodName, unlike the FullyQualifiedMethodName used for the substitution method;
	 * it is passed on unchanged.
	 */
	private final IMethodName fSourceMethod;
	private final FullyQualifiedMethodName fSubstitutionMethod;

	public SubstituteObjRefResultTransformationBuilder(final IMethodName sourceMethod,
			final FullyQualifiedMethodName substitutionMethod) {
		this(null, sourceMethod, substitutionMethod);
	}
	/**
	 * Both method names are stored as given, with no checks.
	 */
	public SubstituteObjRefResultTransformationBuilder(final TracerGroupBuilder tracerGroupBuilder,
			final IMethodName sourceMethod,
			final FullyQualifiedMethodName substitutionMethod) {
		fTracerGroupBuilder = tracerGroupBuilder;
		fSourceMethod = sourceMethod;
		fSubstitutionMethod = substitutionMethod;
	}
	public TracerGroupBuilder getTracerGroupBuilder() {
		return fTracerGroupBuilder;
	}

	public IMethodName getSourceMethod() {
		return fSourceMethod;
	}

	public FullyQualifiedMethodName getSubstitutionMethod() {
		return fSubstitutionMethod;
	}

	public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass,
			@SuppressWarnings("unchecked") final Map tracerGroups) {
		// A null builder short-circuits to a null group; the instrumentation class is ignored by
		// this builder.
		final TracerGroup tracerGroup = (getTracerGroupBuilder() == null) ? null : getTracerGroupBuilder()
				.lookupTracerGroup(tracerGroups);
		return new SubstituteObjRefResultTransformation(log, tracerGroup, getSourceMethod(),
				getSubstitutionMethod());
	}

}
