package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;

/**
 * The tracer the TracerAdministrator hands to instrumented code: a parameterized method tracer
 * that can also be given the sustainability trace and the intelligent instrumentation service
 * before it starts.
 */
public interface IExternalTracer extends IParameterizedMethodTracer
{
	public void allocateSpaceForParameters(IMethodSignature signature);

	public void setSustainabilityTrace(ISustainabilityServiceTrace sustainabilityServiceTrace);

	public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper tracerHelper, int traceHashCode);
}
