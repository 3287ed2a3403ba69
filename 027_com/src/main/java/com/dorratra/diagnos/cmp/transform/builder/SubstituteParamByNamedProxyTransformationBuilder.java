/*
 * Stores a tracer group builder, a source method, a parameter index and a substituter name. From
 * these it builds a SubstituteParamByNamedProxyTransformation that also receives the
 * instrumentation class. The tracer group is looked up only when a builder is set.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteParamByNamedProxyTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

/**
 * Fields are assigned only in the constructor. The getters are private, so other classes cannot
 * read the stored values from a builder.
 */
public class SubstituteParamByNamedProxyTransformationBuilder implements ITransformationBuilder
{
	private TracerGroupBuilder tracerGroupBuilder;
	private IMethodName sourceMethod;
	private String substituterName;
	/**
	 * Passed to the transformation as given; no range check is made here.
	 */
	private int paramIndex;
	
	
	/**
	 * The index comes before the substituter name, both here and in the transformation's
	 * constructor.
	 */
	public SubstituteParamByNamedProxyTransformationBuilder(TracerGroupBuilder tracerGroupBuilder, IMethodName sourceMethod, int paramIndex, String substituterName) {
		super();
		this.tracerGroupBuilder = tracerGroupBuilder;
		this.sourceMethod = sourceMethod;
		this.substituterName = substituterName;
		this.paramIndex = paramIndex;
	}


	/**
	 * @return the tracerGroupBuilder
	 */
	private TracerGroupBuilder getTracerGroupBuilder() {
		return tracerGroupBuilder;
	}


	/**
	 * @return the sourceMethod
	 */
	private IMethodName getSourceMethod() {
		return sourceMethod;
	}


	/**
	 * @return the substituterName
	 */
	private String getSubstituterName() {
		return substituterName;
	}


	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups) {
		// The builder may be null, which yields a null tracer group without reading the map.
		TracerGroup tracerGroup = (getTracerGroupBuilder() == null) ? null : getTracerGroupBuilder()
		.lookupTracerGroup(tracerGroups);
		// paramIndex is read directly because it has no getter.
		return new SubstituteParamByNamedProxyTransformation(log, instrumentationClass, tracerGroup, getSourceMethod(), paramIndex, getSubstituterName());
	}

}
