/*
 * Wraps the blame-point aggregation tracer so that it records only the calls that
 * JMSHelper.shouldRunProducerTracers accepts. When a call is rejected, it logs a debug message and
 * skips the parent. The check runs once at start and again at finish, each time against the same
 * invocation data.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSAggregatorTracer extends BlamePointTracer {
  private static final Module ModuleName = new Module("JMSAggregatorTracer");
  /**
   * Feedback channel taken from the agent at construction and passed to each helper check.
   */
  private final IModuleFeedbackChannel feedback;
  
	public JMSAggregatorTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
		feedback  = agent.IAgent_getModuleFeedback();
	}

	public void ITracer_startTrace(int iIndex,InvocationData data){
              // When this returns false, the parent start is skipped and no blame point is opened
              // for this call.
              if(JMSHelper.shouldRunProducerTracers(data,feedback))
	        super.ITracer_startTrace(iIndex,data);
              else{
                JMSHelper.debug(ModuleName,"failed to run JMSAggregatorTracer.ITracer_startTrace possibly because the destination was not found in the Map");    
              }	  
	}
	public void ITracer_finishTrace(int iIndex,InvocationData data){
              // Evaluated afresh rather than carried over from start, so the parent finish runs
              // only if the check still passes at this point.
              if(JMSHelper.shouldRunProducerTracers(data,feedback))
		super.ITracer_finishTrace(iIndex,data);
              else{
               JMSHelper.debug(ModuleName,"failed to run JMSAggregatorTracer.ITracer_finishTrace possibly because the destination was not found in the Map");    
              }	  
	}
}
