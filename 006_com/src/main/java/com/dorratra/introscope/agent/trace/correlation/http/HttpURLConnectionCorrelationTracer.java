/*
 * Tracer that adds a CorID request property to an outgoing HttpURLConnection when the caller has
 * not set one, using the outgoing ID text from a new CorrelationId. If startTrace fails,
 * ThreadDeath is rethrown and any other Throwable is swallowed. With debug on, processException
 * reports the failure, and for IllegalStateException or IllegalAccessError it first asks
 * processErrorScenario whether reflection shows the connection already open or opening.
 * finishTrace calls decrementCorrelationCount on a fresh CorrelationId after each traced call. The
 * reentrancy level is derived from kNone when the instance is created.
 */
package com.dorratra.introscope.agent.trace.correlation.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpURLConnectionCorrelationTracer extends HttpInsertionCorrelationEnabledChecker
{
  private static Module sModule = new Module("HttpURLConnectionCorrelationTracer");
  private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);

  /**
   * Set once in the constructor from the agent's feedback channel; every log call in this class
   * goes through it.
   */
  protected IModuleFeedbackChannel logger = null;

  static private final boolean developmentDebug = false;

  /**
   * construct the tracer
   */
  public HttpURLConnectionCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification spec, Object sample)
  {
    super(agent, attributeListing, spec, sample);

    logger = agent.IAgent_getModuleFeedback();
  }

  @Override
  public void ITracer_startTrace(int probeID, InvocationData invocationData)
  {
    /*
     * construct HTTP header to pass through here
     */
    try
    {
      // A target that is not an HttpURLConnection makes this cast throw ClassCastException, which
      // is caught below and reported only when debug is on.
      HttpURLConnection instance = (HttpURLConnection) invocationData.getInvocationObject();
      String corr_id = instance.getRequestProperty("CorID");
      // Only a null value leads to insertion; a CorID the caller already set, even an empty
      // string, is left as is.
      if (corr_id == null)
      {
        instance.setRequestProperty("CorID", new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
      }
    }
    catch (java.lang.ThreadDeath td)
    {
      // ThreadDeath is rethrown so that stopping a thread is not swallowed by the catch-all below.
      throw td;
    }
    catch (Throwable excp)
    {
      // With debug off, failures are dropped without any log entry.
      if (logger.isDebugEnabled())
      {
        processException(invocationData, excp);
      }
    }
  }

  private void processException(InvocationData invocationData, Throwable excp)
  {
    String name = "<NULL>";
    if (invocationData.getInvocationObject() != null)
    {
      name = invocationData.getInvocationObject().getClass().getName();
    }
    // The class test is exact: a subclass of IllegalStateException goes to the else branch and is
    // logged with the (2) tag.
    if (excp.getClass() == java.lang.IllegalStateException.class || excp.getClass() == java.lang.IllegalAccessError.class)
    {
      if (logger.isDebugEnabled())
      {
        // When the connection proves to be already connected or connecting, no error is logged for
        // the failed setRequestProperty.
        Boolean found = processErrorScenario(invocationData);
        if (!found)
        {
          logger.error(sModule, "ITracer_startTrace unable to execute setRequestProperty on " + name + " (1) : " + excp.getMessage());
        }
      }
    }
    else
    {
      logger.error(sModule, "ITracer_startTrace unable to execute setRequestProperty on " + name + " (2) : " + excp.getMessage());
    }
  }

  // Checks whether the connection has already been initiated, using
  // 1. java.net.URLConnection.connected (variable set when connection initiated successfully)
  // 2. the implementation specific "connecting" field, if present
  private boolean processErrorScenario(InvocationData invocationData)
  {
    try
    {
      Object object = invocationData.getInvocationObject();
      Class connClass = object.getClass();
      Class urlClass = java.net.URLConnection.class;
      // Reading URLConnection.connected below only makes sense for URLConnection subclasses.
      if (!urlClass.isAssignableFrom(connClass))
      {
        logger.debug(sModule, "ITracer_startTrace " + connClass.getName() + " is not a sub class of java.net.URLConnection");
        return (false);
      }
      // field to check for state of URLConnection
      Object value = ReflectionUtils.getFieldValueOfObject(urlClass, object, "connected");

      // A missing or non-Boolean connected value yields false, so the caller logs the error.
      if (value == null)
      {
        logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected is null");
        return (false);
      }
      if (value.getClass() != Boolean.class)
      {
        logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected is not a Boolean");
        return (false);
      }
      Boolean connected = (Boolean) value;

      // field to check for state of underlying URLConnection implementation
      try
      {
        // The lookup uses the runtime class, so an implementation's own connecting field is read;
        // if no such field exists, the NoSuchFieldException is ignored and the result rests on
        // connected alone.
        value = ReflectionUtils.getFieldValueOfObject(connClass, object, "connecting");
        if (value != null)
        {
          if (value.getClass() == Boolean.class)
          {
            Boolean connecting = (Boolean) value;
            // Either flag true returns true; for example connected=false with connecting=true
            // still counts as already started.
            if (connected || connecting)
            {
              return (true);
            }
            logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected = " + connected + ", " + connClass.getName() + ".connecting = "
                + connecting);
          }
        }
      }
      catch (NoSuchFieldException exc)
      {
      }
      if (connected)
      {
        return (true);
      }
      logger.debug(sModule, "ITracer_startTrace java.net.URLConnection.connected is false");
      return (false);
    }
    catch (java.lang.Exception excp)
    {
      // Any other reflection failure counts as not connected, so the caller logs the error.
      logger.debug(sModule, "ITracer_startTrace processErrorScenario " + excp);
    }
    return (false);
  }

  @Override
  public void ITracer_finishTrace(int probeID, InvocationData invocationData)
  {
    // A new CorrelationId is created here only to call decrementCorrelationCount.
    CorrelationId corrId = new CorrelationId();
    corrId.decrementCorrelationCount();
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return fReEntryLeveL;
  }
}
