/*
 * Routes filter events from the final handleEvent into the set-data-model or clear-data-model
 * callback, after checking the class ID and casting.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.wilyassert.Assertion;

public abstract class AJournaledSubscriptionSetFilterEventListener
              implements IJournaledSubscriptionSetFilterEventListener
{
  // Helper:

  final public void handleEvent(AListenerEvent event) throws BadEventException {
    // Rejects events from other classes before the cast.
    Assertion.wilyAssert(event.getClassID() == AJournaledSubscriptionSetDataModelEvent.kClassSubscriptionSetFilterEvent);
    final JournaledSubscriptionSetFilterEvent dmEvent = (JournaledSubscriptionSetFilterEvent) event;
    switch (event.getEventID()) {
      case 6001: {
        IJournaledSubscriptionSetFilterEventListener_setDataModel(dmEvent);
        break;
      }

      case 6002: {
        IJournaledSubscriptionSetFilterEventListener_clearDataModel(dmEvent);
        break;
      }

      default: {
        // Any other event ID raises BadEventException.
        throw new BadEventException(dmEvent);
      }
    }
  }

  // Interface: ITrackableListener

  public String getTrackableListenerName() {
    return getClass().getName();
  }
}
