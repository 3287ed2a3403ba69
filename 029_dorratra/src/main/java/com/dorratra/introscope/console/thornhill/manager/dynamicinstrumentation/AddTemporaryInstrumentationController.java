/*
 * Adds instrumentation that lasts only for a transaction trace session and removes it when that
 * session expires or stops, when the owning window closes, or on closeSession. The constructor
 * hooks listeners onto the window and the TransactionTraceController. startSession runs the
 * request only while that controller is running with a positive duration. executeQuery fills in
 * default criteria, builds the resource name, and sends the request with a result callback and a
 * closing notification. It keeps that notification so removeTemporaryInstrumentation can later
 * close it on the Swing event thread.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.AInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ATemporaryInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationCriteria;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackCloseConnector;
import com.dorratra.ui.IGenericServices;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class AddTemporaryInstrumentationController extends ADynamicInstrumentationController {
  private class ResultCallback extends AInstrumentationInfoNotification {
    /**
     * The callback defaults to failure, so a notification that closes with no recognised status
     * reports a failed request; unrecognised statuses keep the earlier values.
     */
    private boolean fSuccess;
    private String fMessage = Messages
        .getString("AddTemporaryInstrumentationController.RequestFailure"); //$NON-NLS-1$

    public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException {
      int status = result.getStatus();
      switch (status) {
        // success
        case 0:
          fSuccess = true;
          fMessage = Messages.getString("AddTemporaryInstrumentationController.RequestSuccess"); //$NON-NLS-1$
          break;
        // agent busy
        case 115:
          fSuccess = false;
          fMessage = Messages.getString("AddTemporaryInstrumentationController.AgentBusy"); //$NON-NLS-1$
          break;
        // unsupported operation
        case 117:
          fSuccess = false;
          // The agent's exception text is placed into the localized unsupported-operation message.
          fMessage = MessageFormat.format(
              Messages.getString("AddTemporaryInstrumentationController.UnsupportedOperation"), //$NON-NLS-1$
              result.getException().getMessage());
          break;
        default:
          // ignore
          break;
      }
    }

    public void executeOnClosing() throws ConnectionException {
      fireStatusEvent(fSuccess, fMessage, null);
    }
  }

  /**
   * Both handlers ignore their input; the notification built on this callback is kept in
   * fClosingNotifications and closed by removeTemporaryInstrumentation.
   */
  private class ClosingCallback extends ATemporaryInstrumentationNotification {
    @Override
    public void closing() throws ConnectionException {}

    @Override
    public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException {}

  };

  private class TransactionTraceControllerListener implements ITransactionTraceControllerListener {
    @Override
    public void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController controller) {
      // Expiry and stop both trigger removal, while start and running updates are ignored.
      removeTemporaryInstrumentation();
    }

    @Override
    public void ITransactionTraceControllerListener_sessionRunning(TransactionTraceController controller,
        long timeRemainingMillis) {}

    @Override
    public void ITransactionTraceControllerListener_sessionStopped(TransactionTraceController controller) {
      removeTemporaryInstrumentation();
    }

    @Override
    public void ITransactionTraceControllerListener_sessionStarted(TransactionTraceController controller) {}
  }

  private class TrasactionTraceWindowListener extends WindowAdapter {
    @Override
    public void windowClosed(WindowEvent e) {
      // Closing the owning window triggers the same cleanup as a stopped or expired session.
      removeTemporaryInstrumentation();
    }
  }

  private static final String kTemporaryInstrumentationTracerType = "DynamicBlamePointTracer"; //$NON-NLS-1$
  private static final String kTemporaryInstrumentationGroup = "TemporaryGroup"; //$NON-NLS-1$
  private static final String kTemporaryInstrumentationPath = "Temporary Instrumentation"; //$NON-NLS-1$
  private TransactionTraceController fController;
  private TransactionTraceControllerListener fControllerListener;
  private TrasactionTraceWindowListener fTrasactionTraceWindowListener;
  private Window fOwningWindow;
  private String fIdentifier;
  /**
   * This list gains one closing notification per executeQuery call; a failed request takes its own
   * back out, and removeTemporaryInstrumentation closes and clears the rest.
   */
  private List<Callback> fClosingNotifications = new ArrayList<Callback>();

  public AddTemporaryInstrumentationController(Window owningWindow,
      IGenericServices genericServices, DynamicInstrumentationManager manager, AgentName agentName,
      DynamicInstrumentationCriteria criteria, TransactionTraceController controller) {
    super(genericServices, manager, agentName, criteria);
    fOwningWindow = owningWindow;
    fTrasactionTraceWindowListener = new TrasactionTraceWindowListener();
    // Both listeners are registered here, so cleanup can be triggered even if startSession never
    // sends a request.
    fOwningWindow.addWindowListener(fTrasactionTraceWindowListener);
    fController = controller;
    fControllerListener = new TransactionTraceControllerListener();
    fController.addTransactionTraceControllerListener(fControllerListener);
    fController.isRunning();
  }

  /**
   * This edits the shared criteria object in place and fills only null fields: a null node name
   * takes the method signature, and a null path, group or tracer type takes the class constants.
   * Empty but non-null values are kept.
   */
  private DynamicInstrumentationCriteria sanitizeCriteria(DynamicInstrumentationCriteria criteria) {
    if (criteria.getNodeName() == null) {
      criteria.setNodeName(criteria.getMethodSignature());
    }
    if (criteria.getPath() == null) {
      criteria.setPath(kTemporaryInstrumentationPath);
    }
    if (criteria.getGroupName() == null) {
      criteria.setGroupName(kTemporaryInstrumentationGroup);
    }
    if (criteria.getTracerType() == null) {
      criteria.setTracerType(kTemporaryInstrumentationTracerType);
    }
    return criteria;
  }

  @Override
  public void startSession() throws DynamicInstrumentationException {
    // Otherwise nothing is sent and no status event fires, so listeners hear nothing.
    if (fController.getDuration() > 0 && fController.isRunning()) {
      super.startSession();
    }
  }

  public void closeSession() {
    removeTemporaryInstrumentation();
  }

  /**
   * This is null until executeQuery has built the resource name.
   */
  public String getIdentifer() {
    return fIdentifier;
  }

  @Override
  protected void executeQuery() throws DynamicInstrumentationException {
    CallbackCloseConnector connector = null;
    TemporaryInstrumentationNotification closingNotification = null;
    try {
      IAgentDynamicInstrumentationProxyServiceWithCallbacks service = getService();
      // Sanitizing first matters: with no path set, a node named after method signature "run()"
      // becomes "Temporary Instrumentation|run()" in the naming step below.
      DynamicInstrumentationCriteria criteria = sanitizeCriteria(getCriteria());
      String resourceName = criteria.getNodeName();
      String path = criteria.getPath();
      if (path != null && !path.trim().isEmpty()) {
        path = path.trim();
        // This uses the same separator rule as the permanent controller: trim, append '|' if it is
        // missing, then prefix the node name.
        if (path.charAt(path.length() - 1) != '|') {
          path += "|"; //$NON-NLS-1$
        }
        resourceName = path + resourceName;
      }
      fIdentifier = resourceName;

      InstrumentationInfoNotification resultNotification =
          new InstrumentationInfoNotification(getManager().getPostOffice(), new ResultCallback());
      connector = new CallbackCloseConnector(resultNotification);
      closingNotification =
          new TemporaryInstrumentationNotification(getManager().getPostOffice(), new ClosingCallback());
      // The notification is recorded before sending, so the cleanup path sees it whether or not
      // the send succeeds.
      fClosingNotifications.add(closingNotification);
      // The duration comes from the trace controller, which startSession required to be positive.
      TemporaryInstrumentationCriteria duration = new TemporaryInstrumentationCriteria(
          fController.getDuration());

      if (criteria.getInstrumentationType() == DynamicInstrumentationCriteria.InstrumentationType.TEMPORARY) {
        // The controller's next sequence value is appended directly with no separator, and
        // fIdentifier then holds the suffixed name.
        resourceName += fController.getNextSequence();
        fIdentifier = resourceName;
        service.addTemporaryInstrumentation(getAgentName(), getManager().getSessionToken(),
            resultNotification, criteria.getCallingMethodSignature(),
            criteria.getCallingClassName(), criteria.getMethodSignature(), criteria.getClassName(),
            resourceName, criteria.getTracerType(), criteria.getGroupName(), duration,
            closingNotification);
        // Only this branch registers the controller with the trace controller.
        fController.addInstrumentationController(this);
      } else {
        // This form sends criteria.getResourceName() rather than the name built above, although
        // fIdentifier still holds the built name.
        service.addTemporaryInstrumentation(getAgentName(), getManager().getSessionToken(),
            resultNotification, criteria.getCallingMethodSignature(),
            criteria.getCallingClassName(), criteria.getResourceName(), duration,
            closingNotification);
      }
    } catch (Exception e) {
      getGenericServices().IGenericServices_getModuleFeedback().debug(e);
      // When a connector exists, the result connector is closed and the closing notification is
      // dropped from the list without being closed; the deregistration from the trace controller
      // runs whichever branch was taken.
      if (connector != null) {
        try {
          connector.close();
        } catch (ConnectionException e1) {
          getGenericServices().IGenericServices_getModuleFeedback().debug(
              Messages.getString("AddTemporaryInstrumentationController.ConnectorClosingFailure"), //$NON-NLS-1$
              e1);
        }
        if (closingNotification != null) {
          fClosingNotifications.remove(closingNotification);
        }
        fController.removeInstrumentationController(AddTemporaryInstrumentationController.this);
      } else {
        fireStatusEvent(false,
            Messages.getString("AddTemporaryInstrumentationController.RequestFailure"), null); //$NON-NLS-1$
      }
    }
  }

  private void removeTemporaryInstrumentation() {
    // The work is deferred to the Swing event thread, so repeated triggers from expiry, stop,
    // window close and closeSession run one after another.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        getGenericServices().IGenericServices_getModuleFeedback()
            .debug(Messages.getString("AddTemporaryInstrumentationController.RequestInProgress")); //$NON-NLS-1$
        // This guard stops a second run from removing an already removed controller listener;
        // removing the window listener again has no effect in AWT.
        if (fControllerListener != null
            && fController.hasTransactionTraceControllerListener(fControllerListener)) {
          fController.removeTransactionTraceControllerListener(fControllerListener);
        }
        if (fTrasactionTraceWindowListener != null) {
          fOwningWindow.removeWindowListener(fTrasactionTraceWindowListener);
        }

        for (Callback closeNotification : fClosingNotifications) {
          // The isClosed check skips notifications that are already closed, so running cleanup
          // twice closes each one at most once; clearing afterwards empties the list for the next
          // pass.
          if (closeNotification.isClosed() == false) {
            closeNotification.close();
          }
        }
        fClosingNotifications.clear();
      }
    });
  }
}
