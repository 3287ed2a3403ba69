/*
 * Error-reporting tracer for a listener method whose first argument is taken as the message; it
 * does nothing when that argument is null. On finish it also skips reporting when JMSHelper finds
 * the redelivery property set on the message. The parent therefore reports errors only for
 * messages without that property.
 */
package com.dorratra.introscope.agent.trace.backend.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSListenerErrorTracer extends MethodThrewErrorReportingTracer {

  private static final Module moduleName = new Module("JMSListenerErrorTracer");
  protected final IModuleFeedbackChannel feedback;

  public JMSListenerErrorTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
      super(agent, attributeListing, probeIdentification, sampleTracedObject);
      feedback = agent.IAgent_getModuleFeedback();
    }


    public void ITracer_startTrace(int i,InvocationData data){
      // Parameter 0 is treated as the message; a null value skips the parent start entirely.
      Object message = data.getInvocationParameterAsObject(0);
      if(message == null){
        return; 
      }
      super.ITracer_startTrace(i,data);
    }


    public void ITracer_finishTrace(int i,InvocationData data){
      Object message = data.getInvocationParameterAsObject(0);
      if(message == null){
        return;
      }
      // The parent finish, which reports a thrown error, is skipped whenever this returns true.
      if (JMSHelper.isMessageRedeliverySet(message,feedback,data)) {
        JMSHelper.debug(moduleName,"Failed to run JMSListenerErrorTracer.ITracer_finishTrace because the MessageRedelivery property was found in the message object");
     } else {
        super.ITracer_finishTrace(i, data);
      }
    }

}
