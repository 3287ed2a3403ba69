/*
 * Final dispatch for data-model modification events. handleEvent asserts the class ID, casts to
 * JournaledSubscriptionSetDataModelModificationEvent and routes each of five event IDs to its own
 * handler, throwing BadEventException on any other ID. Subclasses supply the handlers but cannot
 * change the routing.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.wilyassert.Assertion;

public abstract class AJournaledSubscriptionSetDataModelModificationEventListener implements
                                                                                  IJournaledSubscriptionSetDataModelModificationEventListener
{
    public final void handleEvent(AListenerEvent event) throws BadEventException
    {
        Assertion.wilyAssert(event.getClassID() == 3002);
        JournaledSubscriptionSetDataModelModificationEvent e = (JournaledSubscriptionSetDataModelModificationEvent)event;
        // For example, ID 3005 goes only to the quantumFinished handler, and each case returns at
        // once.
        switch (event.getEventID())
        {
            case 3001:
                IJournaledSubscriptionSetDataModelModificationEventListener_reset((JournaledSubscriptionSetDataModelModificationEvent)e);
                return;
            case 3002:
                IJournaledSubscriptionSetDataModelModificationEventListener_add((JournaledSubscriptionSetDataModelModificationEvent)e);
                return;
            case 3003:
                IJournaledSubscriptionSetDataModelModificationEventListener_remove((JournaledSubscriptionSetDataModelModificationEvent)e);
                return;
            case 3004:
                IJournaledSubscriptionSetDataModelModificationEventListener_dataChanged((JournaledSubscriptionSetDataModelModificationEvent)e);
                return;
            case 3005:
                IJournaledSubscriptionSetDataModelModificationEventListener_quantumFinished((JournaledSubscriptionSetDataModelModificationEvent)e);
                return;
            default:
                throw new BadEventException(e);
        }
    }

    /**
     * Every instance of one subclass reports the same name, its runtime class name.
     */
    public String getTrackableListenerName()
    {
        return getClass().getName();
    }
}
