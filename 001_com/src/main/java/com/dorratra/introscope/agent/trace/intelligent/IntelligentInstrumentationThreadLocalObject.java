/*
 * Mutable holder of instrumentation state whose public fields callers read and write directly; the
 * constructor takes the sampled flag from its argument, and reset clears everything so the object
 * can be reused.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;

public class IntelligentInstrumentationThreadLocalObject {

	public boolean              fbIsSampled;
	public IStackElement        fPrevStackObject;
	public long                 fStackObjectCounter;
	public boolean 				fbEntryPointPassed;
	public boolean				fbThreadCountEntryPointPassed;
	public IIntelligentInstrumentationStackElement 		fTopOfStackForTT;
	public ITcdMap fTopTCDElements;

	/**
	 * fTopTCDElements is not assigned here and starts as null by Java default.
	 */
	public IntelligentInstrumentationThreadLocalObject(boolean bTracingFlag) 
	{
		fbIsSampled = bTracingFlag;
		fPrevStackObject = null;
		fStackObjectCounter = 0;
		fbEntryPointPassed = false;
		fTopOfStackForTT = null;
		fbThreadCountEntryPointPassed = false;
	}
	
	/**
	 * Unlike the constructor, reset forces fbIsSampled to false and also drops fTopTCDElements.
	 */
	public void reset() 
	{
		fbIsSampled = false;
		fPrevStackObject = null;
		fStackObjectCounter = 0;
		fbEntryPointPassed = false;
		fTopOfStackForTT = null;
		fbThreadCountEntryPointPassed = false;
		fTopTCDElements = null;
	}

}
