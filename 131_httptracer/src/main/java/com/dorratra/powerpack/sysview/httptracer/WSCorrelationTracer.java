package com.dorratra.powerpack.sysview.httptracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 ***************************************************************************************
 * <p>Base of the tracers that carry the correlation ID between HTTP servlet requests and
 * outgoing URL connections. It is its own tracer, never shut off, logs through {@link WSMUtils}
 * and does nothing at start or finish; the subclasses do their part at either.
 ***************************************************************************************
 */
public abstract class WSCorrelationTracer extends ASingleInstanceTracerFactory
{
   protected final IModuleFeedbackChannel logger;

   public WSCorrelationTracer(IAgent theAgent, AttributeListing theProperties, ProbeIdentification theTracerId, Object context) {
      super(theAgent, theProperties, theTracerId, context);
      WSMUtils.refreshLogLevels();
      logger = WSMUtils.getLogger();
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return calculateReentrancyLevel(ReentrancyLevel.kNone);
   }

   /**
    * The correlation tracers always stay on.
    */
   public boolean ITracerFactory_isShutoff() {
      return false;
   }

   public void ITracer_startTrace(int traceStyle, InvocationData invocation) {
   }

   public void ITracer_finishTrace(int traceStyle, InvocationData invocation) {
   }
}
