/*
 * Builds a ThrowExceptionTransformation from the log and the instrumentation class. Unlike the
 * substitution builders, it holds no state and ignores the tracer group map, so each call yields a
 * fresh transformation.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * A ThrowExceptionTransformationBuilder generates a
 * ThrowExceptionTransformation.
 */
public final class ThrowExceptionTransformationBuilder	
	implements ITransformationBuilder
{
	public ITransformation generateTransformation(
			ICompilerLog log, 
			IClassName instrumentationClass, 
			Map tracerGroups)				// factory method
	{
		return new ThrowExceptionTransformation(log, instrumentationClass);
	}
}
