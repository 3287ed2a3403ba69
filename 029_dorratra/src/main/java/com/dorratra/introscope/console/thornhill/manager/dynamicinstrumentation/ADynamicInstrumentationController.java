/*
 * Runs one dynamic-instrumentation request against an agent off the Swing event thread and reports
 * its outcome to registered listeners. startSession hands a fresh InstrumentationWorker to a
 * cancelable wrapper around the console executor. The worker calls the subclass's executeQuery,
 * which reaches the agent through getService. Subclasses and failures report through
 * fireStatusEvent, which logs the message and then notifies each listener.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.agentdynamicinstrumentationproxy.IAgentDynamicInstrumentationProxyServiceWithCallbacks;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.CancelableExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

public abstract class ADynamicInstrumentationController {
  private class InstrumentationWorker extends SwingWorker<Boolean, Void> {
    @Override
    protected Boolean doInBackground() throws Exception {
      try {
        executeQuery();
      } catch (DynamicInstrumentationException e) {
        // Listeners learn of the failure here, before the rethrow, because done() reads nothing
        // back from the worker.
        fireStatusEvent(false, e.toString(), null);
        throw e;
      }
      return Boolean.TRUE;
    }

    @Override
    protected void done() {}
  }

  private IGenericServices fGenericServices;
  private DynamicInstrumentationManager fManager;
  private AgentName fAgentName;
  private DynamicInstrumentationCriteria fCriteria;
  private CancelableExecutor fExecutor;
  /**
   * Because this is a set, adding the same listener twice notifies it only once, and a single
   * remove call drops it.
   */
  private Set<IDynamicInstrumentationStatusListener> fListeners =
      new HashSet<IDynamicInstrumentationStatusListener>();

  public ADynamicInstrumentationController(IGenericServices genericServices,
      DynamicInstrumentationManager manager, AgentName agentName,
      DynamicInstrumentationCriteria criteria) {
    fGenericServices = genericServices;
    fManager = manager;
    fAgentName = agentName;
    fCriteria = criteria;
    // The constructor needs manager.getConsole() to be non-null, and each controller gets its own
    // cancelable wrapper.
    fExecutor = new CancelableExecutor(manager.getConsole().getExecutor());
  }

  public IGenericServices getGenericServices() {
    return fGenericServices;
  }

  public DynamicInstrumentationManager getManager() {
    return fManager;
  }

  public AgentName getAgentName() {
    return fAgentName;
  }

  public DynamicInstrumentationCriteria getCriteria() {
    return fCriteria;
  }

  public IAgentDynamicInstrumentationProxyServiceWithCallbacks getService()
      throws ConnectionException, ServiceException {
    // A service proxy is looked up through the manager's post office on every call, so each
    // session asks for it afresh.
    IAgentDynamicInstrumentationProxyServiceWithCallbacks service =
        MessageServiceFactory2
            .getService(fManager.getPostOffice(),
                IAgentDynamicInstrumentationProxyServiceWithCallbacks.class);
    return service;
  }

  public void startSession() throws DynamicInstrumentationException {
    // Each call queues a new worker, so calling this twice sends the request twice.
    fExecutor.execute(new InstrumentationWorker());
  }

  public void addStatusListener(IDynamicInstrumentationStatusListener listener) {
    fListeners.add(listener);
  }

  public void removeStatusListener(IDynamicInstrumentationStatusListener listener) {
    fListeners.remove(listener);
  }

  protected final void fireStatusEvent(boolean success, String message,
      List<DynamicInstrumentationCriteria> criterias) {
    fGenericServices.IGenericServices_getModuleFeedback().debug(message);
    // This loop runs on the caller's thread; when the worker calls it, that is a background
    // thread, not the Swing event thread.
    for (IDynamicInstrumentationStatusListener listener : fListeners)
      listener.statusUpdate(success, message, criterias);
  }

  protected abstract void executeQuery() throws DynamicInstrumentationException;
}
