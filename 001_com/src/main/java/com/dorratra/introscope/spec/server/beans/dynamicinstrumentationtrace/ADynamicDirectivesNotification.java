/*
 * Narrows the base notification to directive results: receiveResult passes only
 * DynamicDirectivesResult objects to the typed executeOnResult that subclasses write. Closing on
 * the last result is still done by the base class.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class ADynamicDirectivesNotification extends ABaseDINotification implements
    IDynamicDirectivesNotification {
  
  protected final void receiveResult(final DynamicInstrumentationResult result)
      throws ConnectionException {
    // Null results and results of other types are dropped here without a call to the subclass.
    if (result != null && result instanceof DynamicDirectivesResult) {
      // Because the cast gives the narrower static type, this call reaches the abstract typed
      // overload, not the final base executeOnResult.
      executeOnResult((DynamicDirectivesResult) result);
    }
  }
  
  public abstract void executeOnResult(final DynamicDirectivesResult result)
  throws ConnectionException;
	
	
  /**
   * Names the callback interface that identifies this notification kind.
   */
  public Class getCharacterizingClass() {
    return IDynamicDirectivesNotification.class;
  }
}
