/*
 * Final dispatch for filter events: after the class-ID check, event ID 6001 goes to setDataModel,
 * 6002 goes to clearDataModel, and any other ID raises BadEventException.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.wilyassert.Assertion;

public abstract class AJournaledSubscriptionSetFilterEventListener implements
                                                                  IJournaledSubscriptionSetFilterEventListener
{
    public final void handleEvent(AListenerEvent event) throws BadEventException
    {
        Assertion.wilyAssert(event.getClassID() == 3003);
        JournaledSubscriptionSetFilterEvent e = (JournaledSubscriptionSetFilterEvent)event;
        switch (event.getEventID())
        {
            case 6001:
                IJournaledSubscriptionSetFilterEventListener_setDataModel((JournaledSubscriptionSetFilterEvent)e);
                return;
            case 6002:
                IJournaledSubscriptionSetFilterEventListener_clearDataModel((JournaledSubscriptionSetFilterEvent)e);
                return;
            default:
                throw new BadEventException(e);
        }
    }

    /**
     * Named by the runtime class, shared by every instance of a subclass.
     */
    public String getTrackableListenerName()
    {
        return getClass().getName();
    }
}
