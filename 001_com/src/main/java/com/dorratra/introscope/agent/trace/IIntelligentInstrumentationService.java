package com.dorratra.introscope.agent.trace;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * The intelligent instrumentation service as the AutoProbe transformer sees it: it knows the
 * methods that deep instrumentation traces beyond those the directives name.
 */
public interface IIntelligentInstrumentationService
{
	/**
	 * @return true when the service traces the method.
	 */
	public boolean isMethodTraced(IModeledClass cls, IModeledMethod method);
}
