/*
 * Builder that creates a CatchExceptionTransformation from the log and instrumentation class
 * alone.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class CatchExceptionTransformationBuilder implements ITransformationBuilder {

	/* (non-Javadoc)
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
    public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass, final Map tracerGroups) {
		// tracerGroups is ignored, so no tracer group is attached; every call constructs a fresh
		// transformation.
		return new CatchExceptionTransformation(log, instrumentationClass);
	}

}
