/*
 * Holds a subscription-set data model that is pushed in through filter events, and tags it with an
 * event marker. A nested listener is created once with the adapter and returned on every request,
 * and it forwards set and clear events to the inherited data-model methods. Replacing the marker
 * with one that is not equal fires a whole-set change. A behind notice is answered at once.
 */
package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

import com.dorratra.introscope.util.subscription.AJournaledSubscriptionSetFilterEventListener;
import com.dorratra.introscope.util.subscription.ASubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetFilterEventListener;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterEvent;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.wilyassert.Assertion;

/*
 * A model with a static collection of subscriptions
 */
public final class StaticSubscriptionSetDataModelAdapter extends ASubscriptionSetDataModelAdapter
{
    private final IJournaledSubscriptionSetFilterEventListener fFilterEventListener = new FilterEventListener();
    private EventMarker fEventMarker;
    
    public StaticSubscriptionSetDataModelAdapter(EventPump eventPump, EventMarker eventMarker)
    {
        super(eventPump);
        // The field starts null, so this call assigns the marker and fires one whole-set change
        // during construction.
        setEventMarker(eventMarker);
    }

    public void ISubscriptionSetDataModelAdapter_handleDataModelBehind()
    {
        fireDataModelBehind(); //we have the data, we're ready to send it out.
    }

    public void setEventMarker(EventMarker eventMarker)
    {
        Assertion.wilyAssert(eventMarker != null);
        // An equal marker is ignored, so repeated calls with the same marker fire nothing, and
        // null is skipped even if the assertion returns.
        if(eventMarker != null && !eventMarker.equals(fEventMarker))
        {
            fEventMarker = eventMarker;
            fireEntireSetChanged();
        }
    }
    
    @Override
    public IJournaledSubscriptionSetFilterEventListener IJournaledSubscriptionSetFilterEventHandler_getFilterEventListener()
    {
        return fFilterEventListener;
    }

    protected EventMarker getEventMarker()
    {
        return fEventMarker;
    }

    private class FilterEventListener extends AJournaledSubscriptionSetFilterEventListener
    {
        public void IJournaledSubscriptionSetFilterEventListener_setDataModel(JournaledSubscriptionSetFilterEvent event)
        {
            StaticSubscriptionSetDataModelAdapter.this.setDataModel(event.getDataModel());
        }

        public void IJournaledSubscriptionSetFilterEventListener_clearDataModel(JournaledSubscriptionSetFilterEvent event)
        {
            StaticSubscriptionSetDataModelAdapter.this.clearDataModel();
        }
    }
}
