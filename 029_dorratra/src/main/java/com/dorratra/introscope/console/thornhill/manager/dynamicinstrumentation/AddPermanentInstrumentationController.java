/*
 * Sends one request to add permanent instrumentation to an agent and reports the agent's answer to
 * the status listeners. executeQuery builds the node name from the criteria's path and node name,
 * registers a ResultCallback wrapped in an InstrumentationInfoNotification, and picks a call shape
 * by instrumentation type. The callback records the last recognised status and reports it when its
 * notification closes.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

public class AddPermanentInstrumentationController extends ADynamicInstrumentationController {
  private class ResultCallback extends AInstrumentationInfoNotification {
    /**
     * The callback starts as false with the failure message, so a notification that closes without
     * a recognised status reports failure.
     */
    private boolean fSuccess;
    private String fMessage = Messages
        .getString("AddPermanentInstrumentationController.RequestFailure"); //$NON-NLS-1$

    public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException {
      int status = result.getStatus();
      switch (status) {
        // success
        case 0:
          fSuccess = true;
          fMessage = Messages.getString("AddPermanentInstrumentationController.RequestSuccess"); //$NON-NLS-1$
          break;
        // agent busy
        case 115:
          fSuccess = false;
          fMessage = Messages.getString("AddPermanentInstrumentationController.AgentBusy"); //$NON-NLS-1$
          break;
        // Any other status leaves the earlier success flag and message untouched.
        default:
          // ignore
          break;
      }
    }

    public void executeOnClosing() throws ConnectionException {
      // This reports whatever the last recognised status set, or the default failure.
      fireStatusEvent(fSuccess, fMessage, null);
    }
  }

  public AddPermanentInstrumentationController(IGenericServices genericServices,
      DynamicInstrumentationManager manager, AgentName agentName,
      DynamicInstrumentationCriteria criteria) {
    super(genericServices, manager, agentName, criteria);
  }

  @Override
  protected void executeQuery() throws DynamicInstrumentationException {
    CallbackCloseConnector connector = null;
    try {
      IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
      String newNodeName = getCriteria().getNodeName();
      String path = getCriteria().getPath();
      // There is exactly one separator: path "Custom " with node "Foo" trims to "Custom", gains
      // '|' and gives "Custom|Foo"; "Custom|" gives the same result; a null or blank path leaves
      // "Foo".
      if (path != null && !path.trim().isEmpty()) {
        path = path.trim();
        if (path.charAt(path.length() - 1) != '|') {
          path += "|"; //$NON-NLS-1$
        }
        newNodeName = path + newNodeName;
      }
      InstrumentationInfoNotification notification =
          new InstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
      // The connector exists only from this point on, which is what the catch block uses to tell
      // early failures from later ones.
      connector = new CallbackCloseConnector(notification);
      if (getCriteria()
          .getInstrumentationType() == DynamicInstrumentationCriteria.InstrumentationType.PERMANENT_CONDITIONAL) {
        // The conditional form also passes the calling method signature and calling class name;
        // the other form omits them.
        service.addPermanentInstrumentation(getAgentName(), getManager().getSessionToken(),
            notification, getCriteria().getCallingMethodSignature(),
            getCriteria().getCallingClassName(), getCriteria().getMethodSignature(),
            getCriteria().getClassName(), newNodeName, getCriteria().getTracerType(),
            getCriteria().getGroupName(), getCriteria().getLabelName());
      } else {
        service.addPermanentInstrumentation(getAgentName(), getManager().getSessionToken(),
            notification, getCriteria().getMethodSignature(), getCriteria().getClassName(),
            newNodeName, getCriteria().getTracerType(), getCriteria().getGroupName(),
            getCriteria().getLabelName());
      }
    } catch (Exception e) {
      // This catches every exception, so nothing thrown in this method reaches the worker's
      // DynamicInstrumentationException handler.
      getGenericServices().IGenericServices_getModuleFeedback().debug(e);
      // Cleanup runs only once the connector exists. Errors thrown earlier, for example from
      // getService, are reported to the status listeners as a failed request.
      if (connector != null) {
        try {
          // When the connector exists, no status event is fired here; in this class, only
          // ResultCallback.executeOnClosing reports that case.
          connector.close();
        } catch (ConnectionException e1) {
          getGenericServices().IGenericServices_getModuleFeedback().debug(
              Messages.getString("AddPermanentInstrumentationController.ConnectorClosingFailure"), //$NON-NLS-1$
              e1);
        }
      } else {
        fireStatusEvent(false,
            Messages.getString("AddPermanentInstrumentationController.RequestFailure"), null); //$NON-NLS-1$
      }
    }
  }
}
