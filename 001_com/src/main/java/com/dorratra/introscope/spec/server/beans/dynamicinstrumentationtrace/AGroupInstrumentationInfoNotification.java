/*
 * Narrows the base notification to group instrumentation info: receiveResult passes only
 * GroupInstrumentationInfoResult objects to the typed executeOnResult that subclasses write, while
 * the base class still closes after the last result.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AGroupInstrumentationInfoNotification extends ABaseDINotification 
    implements IGroupInstrumentationInfoNotification {

  protected final void receiveResult(final DynamicInstrumentationResult result)
      throws ConnectionException {
    // Null results and results of any other type are dropped without reaching the subclass.
    if ((result != null) && (result instanceof GroupInstrumentationInfoResult)) {
    	// The cast selects the typed abstract overload rather than the final base method.
    	executeOnResult((GroupInstrumentationInfoResult) result);
    }
  }

  public abstract void executeOnResult(final GroupInstrumentationInfoResult result)
      throws ConnectionException;

  /**
   * Names the interface that identifies this notification kind.
   */
  public Class getCharacterizingClass() {
    return IGroupInstrumentationInfoNotification.class;
  }
}
