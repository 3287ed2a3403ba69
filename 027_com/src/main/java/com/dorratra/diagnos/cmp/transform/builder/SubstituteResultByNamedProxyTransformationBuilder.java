/*
 * Stores a tracer group builder, a source method and a substituter name. From these it builds a
 * SubstituteResultByNamedProxyTransformation, passing the instrumentation class along.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

/**
 * Fields are set only by the constructor, and the getters are private, so the values are read only
 * inside this class.
 */
public class SubstituteResultByNamedProxyTransformationBuilder implements ITransformationBuilder
{
	private TracerGroupBuilder tracerGroupBuilder;
	private IMethodName sourceMethod;
	private String substituterName;
	
	
	/**
	 * No argument is checked; null values are stored and later passed to the transformation
	 * unchanged.
	 */
	public SubstituteResultByNamedProxyTransformationBuilder(TracerGroupBuilder tracerGroupBuilder, IMethodName sourceMethod, String substituterName) {
		super();
		this.tracerGroupBuilder = tracerGroupBuilder;
		this.sourceMethod = sourceMethod;
		this.substituterName = substituterName;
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
		// A null builder gives a null tracer group; otherwise the group comes from the map passed
		// to this call.
		TracerGroup tracerGroup = (getTracerGroupBuilder() == null) ? null : getTracerGroupBuilder()
		.lookupTracerGroup(tracerGroups);
		// Unlike the object-reference result builder, this one forwards instrumentationClass.
		return new SubstituteResultByNamedProxyTransformation(log, instrumentationClass, tracerGroup, getSourceMethod(), getSubstituterName());
	}

}
