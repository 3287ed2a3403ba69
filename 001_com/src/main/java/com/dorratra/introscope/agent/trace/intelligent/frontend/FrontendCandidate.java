/*
 * Per-stack tracer that counts nested entries into one monitored candidate method and detects when
 * its outermost call returns. initialize sets the probe index and start timestamp, and start and
 * finish traces push or pop only while the index is set. When the count falls back to zero, the
 * transaction is marked complete, reported to the virtual stack only if a backend was touched, and
 * the candidate is reset. The analyzer's sweep reads the timestamp to reject candidates that stay
 * open too long.
 */
package com.dorratra.introscope.agent.trace.intelligent.frontend;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;

import java.util.concurrent.atomic.AtomicLong;

public class FrontendCandidate implements IIntelligentInstrumentationMethodTracer {

     /**
      * Each constant's toString gives its own name string, which the analyzer passes to the
      * instrumentation helper as a method state and compares with the states it returns.
      */
     public static enum FrontEndCandidateState
     {
          IDENTIFIED("IDENTIFIED"),
          INSTRUMENTED("INSTRUMENTED"),
          MONITORED("MONITORED"),
          REJECTED("REJECTED"),
          PSEUDOFRONTEND("PSEUDOFRONTEND");

          private final String fType;

          FrontEndCandidateState(String type) {
               fType = type;
          }

          @Override
          public String toString() {
               return fType;
          }
     }
     /**
      * -1 means inactive; reset restores it, so start and finish traces stop counting until
      * initialize is called again.
      */
     volatile int fProbeInfoIndex = -1;
     FrontEndCandidateState fState;
     int fStackEntryCount = 0;
     volatile boolean fCompletedTransaction = false;
     volatile boolean fHasTouchedBackend = false;
     AtomicLong fTimestamp = new AtomicLong(0);
     IAgent fAgent;
     /**
      * Static, so one helper is fetched lazily and shared by every candidate.
      */
     private static IIntelligentInstrumentationTracerHelper fIntelligentInstrumentationService;

     /**
      * The deep stack argument is not kept; only the agent is stored, for fetching the helper.
      */
     public FrontendCandidate(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack, IAgent agent)
     {
          fAgent = agent;
     }

     public int getProbeInfoIndex()
     {
          return fProbeInfoIndex;
     }

     /**
      * Clears the completion and backend flags, which reset leaves as they were, and stamps the
      * start time that the stall sweep compares against.
      */
     public void initialize(int probeHashCode)
     {
          fProbeInfoIndex = probeHashCode;
          fState = FrontEndCandidateState.MONITORED;
          fCompletedTransaction = false;
          fHasTouchedBackend = false;
          fTimestamp.set(System.currentTimeMillis());
     }


     public void reset()
     {
		fTimestamp.set(0);
          fProbeInfoIndex = -1;
          fStackEntryCount = 0;
     }

     public FrontEndCandidateState getState()
     {
          return fState;
     }

     public void setState(FrontEndCandidateState state)
     {
          fState = state;
     }
     public int getStackEntryCount()
     {
          return fStackEntryCount;
     }
     public void push()
     {
          // Caps the count so repeated entries cannot wrap past Integer.MAX_VALUE.
          if(fStackEntryCount < Integer.MAX_VALUE)
          {
               fStackEntryCount++;
          }
     }
     public void pop()
     {
          fStackEntryCount--;
          // Only a decrement that lands exactly on zero completes the transaction; callers pop
          // only while the index is set, and completion resets the index, so a further finish does
          // nothing.
          if(fStackEntryCount == 0)
          {
               markCompletedTransaction();
          }
     }
     public boolean hasCompletedTransaction()
     {
          return fCompletedTransaction;
     }
     private void markCompletedTransaction()
     {
          fCompletedTransaction = true;
          if(fHasTouchedBackend)
          {
               // The report runs before reset, so it still sees this candidate's index and
               // timestamp.
               HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.reportFrontEndCandidateData(this);
          }
          reset();
     }
     public void setHasTouchedBackend()
     {
		fHasTouchedBackend = true;
     }

	public long getTimestamp()
	{
		return fTimestamp.get();
	}
public void IMethodTracer_startTrace(IMethodTracer data){}
	/**
	 * Pushes only while the index is set, matching the check in finishTrace.
	 */
	public void IMethodTracer_startTrace() 
	{
        if(fProbeInfoIndex != -1)
        {
            push();
        }

		// The logging path runs whether or not the index is set.
		if(Logger.isTraceEnabled())
		{
		    getHelper();
		    String[] probeInfo = fIntelligentInstrumentationService.getIntelligentInstrumentationInfoForSequentialHashCode(fProbeInfoIndex);
            Logger.logTraceMessage("Entry Point Candidate startTrace:" +  fProbeInfoIndex + " " + probeInfo[0] + ":" + probeInfo[1] + probeInfo[2]);
		}
	}

	public void IMethodTracer_finishTrace(IMethodTracer data) {}
	public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception) {}
	public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer){}
	public Object IIntelligentInstrumentationMethodTracer_getExceptionElement() {return null;}

	public void IMethodTracer_setInvocationObject(Object invocationObject){}
	public boolean IMethodTracer_shouldStub() {return false;}
	public void IMethodTracer_setShouldStub(boolean shouldTrace) {}
	public void IMethodTracer_setReentrancyOverwrite(boolean flag) {}
    public void IMethodTracer_finishTrace() {
        if(fProbeInfoIndex != -1)  {

            if(Logger.isTraceEnabled()) {
	            getHelper();
                String[] probeInfo = fIntelligentInstrumentationService.getIntelligentInstrumentationInfoForSequentialHashCode(fProbeInfoIndex);
                Logger.logTraceMessage("Entry Point Candidate finishTrace:" +  fProbeInfoIndex + " " + probeInfo[0] + ":" + probeInfo[1] + probeInfo[2]);
            }
            pop();
        }
    }

	public void IMethodTracer_finishTrace(int tracerHashCode) {

	}
		private IIntelligentInstrumentationTracerHelper getHelper()
		{
			// Returns null when no agent was given or the lookup failed; the logging callers read
			// the static field directly after calling this.
			if (fIntelligentInstrumentationService == null && fAgent != null)
			{
				try 
				{
 					fIntelligentInstrumentationService = fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
				} 
				catch (Exception e) 
				{
					Logger.logException(e);
				}
			}
			return  fIntelligentInstrumentationService;
		}
   
}
