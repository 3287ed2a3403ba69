/*
 * Contract for builders that turn stored settings into an ITransformation once the log,
 * instrumentation class and tracer-group map are supplied.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public interface ITransformationBuilder {
	/**
	 * Shared empty array for code that needs a zero-length builder array.
	 */
	static final ITransformationBuilder[] kZeroLengthArray = new ITransformationBuilder[0];

	ITransformation generateTransformation(final ICompilerLog log,
			final IClassName instrumentationClass, @SuppressWarnings("unchecked") final Map tracerGroups);
}
