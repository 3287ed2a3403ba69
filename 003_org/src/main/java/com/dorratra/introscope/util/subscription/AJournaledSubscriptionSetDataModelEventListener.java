/*
 * Base class for data-model listeners that turns a generic listener event into a call on one of
 * ten typed handler methods, chosen by the event's ID. handleEvent asserts the event's class ID,
 * casts the event to JournaledSubscriptionSetDataModelEvent and throws BadEventException for any
 * ID outside the ten. The handlers themselves are left to concrete subclasses. Unlike the
 * modification and filter bases, handleEvent here is not final, so a subclass may replace the
 * dispatch.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.wilyassert.Assertion;

public abstract class AJournaledSubscriptionSetDataModelEventListener implements
                                                                     IJournaledSubscriptionSetDataModelEventListener
{
    public void handleEvent(AListenerEvent event) throws BadEventException
    {
        // The cast on the next line assumes this event type, so an event of another class ID is
        // meant to fail here first.
        Assertion.wilyAssert(event.getClassID() == 3001);
        JournaledSubscriptionSetDataModelEvent e = (JournaledSubscriptionSetDataModelEvent)event;
        // Each case calls exactly one handler and returns, so nothing falls through; for example,
        // ID 4003 reaches only the subscriptionInserted handler.
        switch (event.getEventID())
        {
            case 4001:
                IJournaledSubscriptionSetDataModelEventListener_entireSetChanged((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4002:
                IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4003:
                IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4004:
                IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4005:
                IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4006:
                IJournaledSubscriptionSetDataModelEventListener_dataChanged((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4007:
                IJournaledSubscriptionSetDataModelEventListener_quantumChanged((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4008:
                IJournaledSubscriptionSetDataModelEventListener_startBatch((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4009:
                IJournaledSubscriptionSetDataModelEventListener_finishBatch((JournaledSubscriptionSetDataModelEvent)e);
                return;
            case 4010:
                IJournaledSubscriptionSetDataModelEventListener_dataModelBehind((JournaledSubscriptionSetDataModelEvent)e);
                return;
            default:
                // Any ID without a case here, including a new one added to the event, surfaces as
                // a BadEventException that carries the event.
                throw new BadEventException(e);
        }
    }

    /**
     * The name comes from the runtime class, so every instance of one subclass reports the same
     * name.
     */
    public String getTrackableListenerName()
    {
        return getClass().getName();
    }
}
