/*
 * Backend tracer for JMS producer calls that runs only when JMSHelper.shouldRunProducerTracers
 * accepts the invocation. On start it registers itself as the invocation's parameter callback
 * before the parent start. The parent can then ask it to add the queue or topic name to the blame
 * point parameters. Finish repeats the same check on its own.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JMSBackendTracer extends BackendTracer 
  implements IInvocationDataParameterCallback,BackendProtocolsConstants {
	private final static Module ModuleName = new Module("JMSBackendTracer");
  /**
   * Feedback channel from the agent, used by the helper checks; it is protected so subclasses can
   * reach it.
   */
  protected final IModuleFeedbackChannel feedback;
  
   public JMSBackendTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
    feedback  = agent.IAgent_getModuleFeedback();
	}

  public void ITracer_startTrace(int iIndex,InvocationData data){
     if(JMSHelper.shouldRunProducerTracers(data,feedback)){
       // Registered before the parent start runs, so the callback is already in place for the
       // whole trace.
       data.setParameterCallback(this);
       super.ITracer_startTrace(iIndex,data);
     }else{
       JMSHelper.debug(ModuleName,"failed to run JMSBackendTracer.ITracer_startTrace possibly because the destination was not found in the Map");    
     }
	}
	public void ITracer_finishTrace(int iIndex,InvocationData data){
    if(JMSHelper.shouldRunProducerTracers(data,feedback)){
		    super.ITracer_finishTrace(iIndex,data);
    }else{
       JMSHelper.debug(ModuleName,"failed to run JMSBackendTracer.ITracer_finishTrace possibly because the destination was not found in the Map");    
    }	  
	}
  
  /**
   * Adds at most one entry. It adds "Queue Name" when the cached type is a queue, or else "Topic
   * Name" when it is a topic. For any other or missing type it adds nothing.
   */
  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map dissolvedBlamePointParameters){
    if (JMSHelper.isCachedDestTypeAQueue(data)) {
      dissolvedBlamePointParameters.put("Queue Name", JMSHelper.getCachedDestinationName(data));
    }
    else if (JMSHelper.isCachedDestTypeATopic(data)) {
      dissolvedBlamePointParameters.put("Topic Name", JMSHelper.getCachedDestinationName(data));
    }
  }
}
