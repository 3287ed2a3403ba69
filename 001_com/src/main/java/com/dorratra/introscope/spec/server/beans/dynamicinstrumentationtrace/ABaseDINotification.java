/*
 * Base for dynamic instrumentation listeners. Each result goes to the subclass's receiveResult,
 * and once a result reports that it is the last one, the listener closes itself. Closing runs
 * executeOnClosing at most once, then closes the parent Callback that BaseDINotification linked
 * through setParentCallback.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;

public abstract class ABaseDINotification implements IBaseDINotification { 
  
  public abstract void executeOnClosing() throws ConnectionException;

  private synchronized boolean isClosed() {
    return fIsClosed;
  }

  /**
   * Returns the previous flag while setting it, so only the first caller sees false;
   * synchronization makes this check-and-set atomic across threads.
   */
  private synchronized boolean setClosed() {
    boolean beforeClosing = fIsClosed;
    fIsClosed = true;
    return beforeClosing;
  }

  public final void executeOnResult(final DynamicInstrumentationResult result)
      throws ConnectionException {
    // The result is delivered before the last-result check, so the final result still reaches the
    // subclass before closing begins.
    receiveResult(result);
    if (result.isLastResult()) {
      close();
    }
  }

  protected abstract void receiveResult(DynamicInstrumentationResult result)
      throws ConnectionException;

  public final void closing() throws ConnectionException {
    // Whether closing comes from close or from an external caller, executeOnClosing runs only on
    // the first call.
    if (!setClosed()) {
      executeOnClosing();
    }
  }

  private boolean fIsClosed = false;
  private Callback fParentCallback;

  void setParentCallback(Callback callback) {
    fParentCallback = callback;
  }

  /**
   * Clearing the parent afterwards means a repeated close does not close the parent Callback
   * again.
   */
  private void close() throws ConnectionException {
    closing();
    if (fParentCallback != null) {
      fParentCallback.close();
    }
    fParentCallback = null;
  }
}
