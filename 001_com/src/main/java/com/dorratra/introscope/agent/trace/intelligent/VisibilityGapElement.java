package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.ProbeInformation;

/**
 * The element last reported as a visibility gap of a deep stack: a method instrumented by the
 * intelligent instrumentation is known by its tracer code, any other by its probe information.
 */
public class VisibilityGapElement
{
	private boolean fInstrumentedByIntelligent;
	private int fTracerCode;
	private ProbeInformation fProbeInfo;

	public boolean isInstrumentedByIntelligent()
	{
		return fInstrumentedByIntelligent;
	}

	public void setIsInstrumentedByIntelligent(boolean instrumentedByIntelligent)
	{
		fInstrumentedByIntelligent = instrumentedByIntelligent;
	}

	public int getTracerCode()
	{
		return fTracerCode;
	}

	public void setTracerCode(int tracerCode)
	{
		fTracerCode = tracerCode;
	}

	public ProbeInformation getProbeInfo()
	{
		return fProbeInfo;
	}

	public void setProbeInfo(ProbeInformation probeInfo)
	{
		fProbeInfo = probeInfo;
	}
}
