/*
 * Narrows the base notification to method call results: receiveResult passes only
 * MethodCallsResult objects to the typed executeOnResult that subclasses write, and the base class
 * still closes after the last result.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AMethodCallsNotification extends ABaseDINotification implements
    IMethodCallsNotification {
	
  protected final void receiveResult(final DynamicInstrumentationResult result)
      throws ConnectionException {
    // Null results and results of other types are dropped without reaching the subclass.
    if ((result != null) && (result instanceof MethodCallsResult)) {
      // The cast selects the typed abstract overload rather than the final base method.
      executeOnResult((MethodCallsResult) result);
    }
  }

  public abstract void executeOnResult(final MethodCallsResult result)
      throws ConnectionException;

  /**
   * Names the interface that identifies this notification kind.
   */
  public Class getCharacterizingClass() {
    return IMethodCallsNotification.class;
  }
}
