/*
 * Tracer that sets a CA_APM_CorID string property on an outgoing JMS message when the message does
 * not already carry one. startTrace finds the message among the method parameters and reads the
 * property by reflection. If the value is null, it writes the incoming ID held in the receive
 * transaction cache, or else a newly obtained outgoing ID, and records it as extra correlation
 * data under CorJMSCrossProcessData. For message classes whose name contains "ibm", the existing
 * properties are saved and cleared before the write and restored afterwards. finishTrace calls
 * unGetOutgoingCorrelationID with the same invocation data.
 */
package com.dorratra.introscope.agent.trace.correlation.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSCorrelationHelper;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.correlation.BackendProtocolsCorrelationTracer;
import com.dorratra.introscope.agent.trace.frontend.jms.JMSReceiveSharedTracerHelper;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class JMSOutgoingCorrelationTracer extends BackendProtocolsCorrelationTracer implements BackendProtocolsConstants
{
  public JMSOutgoingCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification spec, Object tracerSample)
  {
    super(agent, attributeListing, spec, tracerSample);
  }

  public void ITracer_startTrace(int probeID, InvocationData invocationData)
  {
    // Read once up front and used only to log a property that is already present.
    boolean isDebugEnabled = logger.isDebugEnabled(module);
    // Look for a non-null message object which should be one of the method
    // parameters.
    Object msgObj = JMSCorrelationHelper.findMessageParameter(invocationData, logger, module);
    if (msgObj != null)
    {
      // The CA_APM_CorID string property is added to the outgoing message object only if
      // the message does not already carry it.
      Object corrParam = null;
      // invokeSuccess tells a real null result apart from a failed call, since corrParam stays
      // null in both cases; no ID is written after a failure.
      boolean invokeSuccess = false;
      try
      {
        corrParam = ReflectionUtils.invokeMethodOnObject(msgObj, "getStringProperty", new Class[] { String.class }, new Object[] { "CA_APM_CorID" });
        invokeSuccess = true;
      }
      catch (InvocationTargetException ite)
      {
        logger.error(module, "getStringProperty() failed for message object (" + msgObj + ") parameter to method: "
            + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(), ite);
      }
      catch (Throwable e)
      {
        logger.error(module, "Failed reflection call for getStringProperty() on message object: " + msgObj, e);
      }
      // For example, an absent property gives null with invokeSuccess true, so an ID is written; a
      // present value such as "abc" goes to the debug branch instead.
      if (invokeSuccess && corrParam == null)
      {
        String incomingCorrelationID = JMSReceiveSharedTracerHelper.getJMSReceiveTxnCache(invocationData).incomingCorId;

        // Reuse the incoming Correlation ID from the receive cache if present,
        // otherwise get the outgoing one.
        String newcorid = (incomingCorrelationID!=null)?incomingCorrelationID:getOutgoingCorrelationID(invocationData);

        // Case-sensitive substring test on the full class name: a class name holding only "IBM" in
        // upper case does not match.
        boolean remockMsg = msgObj.getClass().getName().indexOf("ibm") != -1;
        logger.debug(module, "Name of the JMS message class is :" + msgObj.getClass().getName());

        Map prevProps = null;

        if (remockMsg == true)
        {
          // Retain original message property values
          prevProps = JMSHelper.getMessageProperties(msgObj, this.logger);
          logger.debug(module, "JMS message class is IBM implementation specific");
          // Clearing must follow the snapshot above, or the original values would be lost before
          // they could be restored.
          JMSHelper.clearProperties(msgObj, this.logger);
          logger.debug(module, "Cleared the existing message properties on the outgoing message object");
        }

        try
        {
          ReflectionUtils.invokeMethodOnObject(msgObj, "setStringProperty", new Class[] { String.class, String.class }, new Object[] { "CA_APM_CorID",
              newcorid });

          // Reached only if setStringProperty did not throw.
          setAdditionalCorrelationParameter(invocationData, newcorid, "CorJMSCrossProcessData");
        }
        catch (InvocationTargetException ite)
        {
          // The wrapped cause is logged instead of the reflection wrapper, so the JMS provider's
          // own error shows.
          Throwable targetEx = ite.getCause();
          logger.error(module, "setStringProperty() failed for message object (" + msgObj + ") parameter to method: "
              + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(), targetEx);
        }
        catch (Throwable e)
        {
          logger.error(module, "Failed reflection call for setStringProperty() on message object: " + msgObj, e);
        }
        finally
        {
          // The finally block restores the snapshot even when the write failed, so a message
          // cleared above is put back either way.
          if (remockMsg == true)
          {
            // Restore the messages to their original state
            JMSHelper.restoreProperties(msgObj, prevProps, this.logger);
            logger.debug(module, "Restored the original message properties on the outgoing message object");
          }
        }
      }
      else if (isDebugEnabled)
      {
        logger.debug(module, "The message object already has Correlation ID string property: " + corrParam);
      }
    }
    else
    {
      // Logged as an error because no message parameter was found; nothing is written to any
      // message.
      logger.error(module, "No non-null parameter found that is assignable to javax.jms.Message for method: "
          + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName());
    }
  }

  @Override
  public void ITracer_finishTrace(int probeID, InvocationData invocationData)
  {
    // Runs after every traced call, whether or not startTrace wrote an ID.
    unGetOutgoingCorrelationID(invocationData);
  }
}
