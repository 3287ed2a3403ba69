/*
 * Routes modification events from the final handleEvent into five typed callbacks: reset, add,
 * remove, data changed and quantum finished. Subclasses cannot override the dispatch, only those
 * callbacks.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.wilyassert.Assertion;

public abstract class AJournaledSubscriptionSetDataModelModificationEventListener
              implements IJournaledSubscriptionSetDataModelModificationEventListener
{
  // Helper:

  final public void handleEvent(AListenerEvent event) throws BadEventException {
    // The class ID is checked before the cast below.
    Assertion.wilyAssert(event.getClassID() == AJournaledSubscriptionSetDataModelEvent.kClassSubscriptionSetDataModelModificationEvent);
    final JournaledSubscriptionSetDataModelModificationEvent dmEvent = (JournaledSubscriptionSetDataModelModificationEvent) event;
    switch (event.getEventID()) {
      case 3001: {
        IJournaledSubscriptionSetDataModelModificationEventListener_reset(dmEvent);
        break;
      }

      case 3002: {
        IJournaledSubscriptionSetDataModelModificationEventListener_add(dmEvent);
        break;
      }

      case 3003: {
        IJournaledSubscriptionSetDataModelModificationEventListener_remove(dmEvent);
        break;
      }

      case 3004: {
        IJournaledSubscriptionSetDataModelModificationEventListener_dataChanged(dmEvent);
        break;
      }

      case 3005: {
        IJournaledSubscriptionSetDataModelModificationEventListener_quantumFinished(dmEvent);
        break;
      }

      default: {
        // An unrecognized event ID raises BadEventException.
        throw new BadEventException(dmEvent);
      }
    }
  }

  // Interface: ITrackableListener

  public String getTrackableListenerName() {
    // Reports the concrete subclass name for listener tracking.
    return getClass().getName();
  }
}
