/*
 * Narrows the base notification to instrumentation info: receiveResult passes only
 * InstrumentationInfoResult objects to the typed executeOnResult that subclasses write, and the
 * base class still closes after the last result.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AInstrumentationInfoNotification extends ABaseDINotification 
    implements IInstrumentationInfoNotification {

  protected final void receiveResult(final DynamicInstrumentationResult result)
      throws ConnectionException {
    // Null results and results of other types are dropped without reaching the subclass.
    if ((result != null) && (result instanceof InstrumentationInfoResult)) {
    	// The cast selects the typed abstract overload, not the final base method.
    	executeOnResult((InstrumentationInfoResult) result);
    }
  }

  public abstract void executeOnResult(final InstrumentationInfoResult result)
      throws ConnectionException;

  /**
   * Names the interface that identifies this notification kind.
   */
  public Class getCharacterizingClass() {
    return IInstrumentationInfoNotification.class;
  }
}
