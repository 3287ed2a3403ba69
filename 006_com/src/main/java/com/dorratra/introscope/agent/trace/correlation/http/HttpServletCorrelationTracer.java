/*
 * Tracer that reads the CorID header from the first parameter of a traced servlet call and builds
 * a CorrelationId from its text. startTrace gets a request helper through the request's own class
 * loader and returns early when the header is missing or empty. Any exception is reported to the
 * agent's feedback channel and not passed on to the traced code. finishTrace does nothing. The
 * reentrancy level is fixed for each instance from kInstance at construction.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class HttpServletCorrelationTracer extends HttpReadCorrelationEnabledChecker
{
  private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kInstance);

  private static Module sModule = new Module("HttpServletCorrelationTracer");

  public HttpServletCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification spec, Object tracerSample)
  {
    super(agent, attributeListing, spec, tracerSample);
  }

  @Override
  public void ITracer_startTrace(int probeID, InvocationData invocationData)
  {
    try
    {
      // A null first parameter makes the getClass call below throw, which lands in the catch block
      // and is logged as an error.
      Object servletRequest = invocationData.getInvocationParameterAsObject(0);

      /* get a helper to interact with the request */
      ClassLoader loader = servletRequest.getClass().getClassLoader();
      IServletRequestHelper servletReqHelper = ServletHelperFactory.getServletHelper(servletRequest, loader, getAgent().IAgent_getModuleFeedback() );

      Object corrId = servletReqHelper.getHeader(servletRequest, "CorID");

      // Null and the empty string both count as no header; either way the method returns without
      // building a CorrelationId.
      if (corrId == null || corrId.equals(""))
      {
        corrId = servletReqHelper.getHeader(servletRequest, "CorID");
        if (corrId == null || corrId.equals(""))
        {
          return;
        }
      }
      // toString turns whatever object the helper returned into the header text used for the ID.
      CorrelationId corid = new CorrelationId(corrId.toString());
    }
    catch (Exception ex)
    {
      // Exceptions are logged and swallowed so the servlet call carries on untouched.
      getAgent().IAgent_getModuleFeedback().error(sModule, "ITracer_startTrace " + invocationData + "  ITracer_startTrace exception " + ex);
    }
  }

  @Override
  public void ITracer_finishTrace(int probeID, InvocationData invocationData)
  {
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return fReEntryLeveL;
  }
}
