/*
 * Adapts the single handleEvent entry point into ten typed callbacks for subscription-set data
 * model events. It checks the class ID, casts the event, and calls the callback matching the event
 * ID, so subclasses implement only those callbacks.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.wilyassert.Assertion;

public abstract class AJournaledSubscriptionSetDataModelEventListener
              implements IJournaledSubscriptionSetDataModelEventListener
{
  // Helper:

  public void handleEvent(AListenerEvent event) throws BadEventException {
    // The class ID is asserted before the cast below, which would otherwise fail with
    // ClassCastException on a foreign event.
    Assertion.wilyAssert(event.getClassID() == AJournaledSubscriptionSetDataModelEvent.kClassSubscriptionSetDataModelEvent);
    final JournaledSubscriptionSetDataModelEvent dmEvent = (JournaledSubscriptionSetDataModelEvent) event;
    switch (event.getEventID()) {
      case 4001: {
        IJournaledSubscriptionSetDataModelEventListener_entireSetChanged(dmEvent);
        break;
      }

      case 4002: {
        IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged(dmEvent);
        break;
      }

      case 4003: {
        IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted(dmEvent);
        break;
      }

      case 4004: {
        IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved(dmEvent);
        break;
      }

      case 4005: {
        IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved(dmEvent);
        break;
      }

      case 4006: {
        IJournaledSubscriptionSetDataModelEventListener_dataChanged(dmEvent);
        break;
      }

      case 4007: {
        IJournaledSubscriptionSetDataModelEventListener_quantumChanged(dmEvent);
        break;
      }

      case 4008: {
        IJournaledSubscriptionSetDataModelEventListener_startBatch(dmEvent);
        break;
      }

      case 4009: {
        IJournaledSubscriptionSetDataModelEventListener_finishBatch(dmEvent);
        break;
      }

      case 4010: {
        IJournaledSubscriptionSetDataModelEventListener_dataModelBehind(dmEvent);
        break;
      }

      default: {
        // Any event ID outside the ten handled ones raises BadEventException instead of being
        // ignored.
        throw new BadEventException(dmEvent);
      }
    }
  }

  // Interface: ITrackableListener

  public String getTrackableListenerName() {
    // The tracking name is the runtime class name, so each subclass reports its own concrete name.
    return getClass().getName();
  }
}
