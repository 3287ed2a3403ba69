/*
 * Builder that creates an AgentInitializationTransformation from the log and instrumentation class
 * alone.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class AgentInitializationTransformationBuilder  implements ITransformationBuilder {

	/* (non-Javadoc)
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
    public ITransformation generateTransformation(final ICompilerLog log, final IClassName instrumentationClass, final Map tracerGroups) {
		// The tracerGroups map is accepted to fit the interface but never read, so the result has
		// no tracer group; each call returns a new instance.
		return new AgentInitializationTransformation(log, instrumentationClass);
	}

}
