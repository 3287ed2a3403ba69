/*
 * On finish, lowers the correlation count when HTTP correlation insertion is turned on; otherwise
 * it does nothing.
 */
package com.dorratra.powerpack.sysview.httptracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

/*
 * Client-side correlation tracer. When HTTP correlation insertion is enabled, it decrements
 * the correlation count as the traced call finishes.
 */
public class WSClientCorrelationTracer extends WSCorrelationTracer
{

   public WSClientCorrelationTracer(IAgent theAgent, AttributeListing theProperties, ProbeIdentification theTracerId, Object context) {
      super(theAgent,theProperties,theTracerId,context);
   }

   @Override
   public void ITracer_finishTrace(int traceStyle, InvocationData invocation) {
      if(! WSMUtils.correlationHTTPInsertionEnabled())
         return;
      
      // A fresh CorrelationId is made only to reach the count method, and the value it returns is
      // logged below.
      CorrelationId cid = new CorrelationId();
      int correlCount = cid.decrementCorrelationCount();

      // logger is inherited and may be null, so it is checked before use.
      if(logger!=null && logger.isDebugEnabled())
         logger.debug("WSClientCorrelationTracer ITracer_finishTrace correlationCount=" + correlCount);
   }
}
