/*
 * Exposes a filter event listener, whose setDataModel and clearDataModel callbacks are declared in
 * IJournaledSubscriptionSetFilterEventListener.
 */
package com.dorratra.introscope.util.subscription;

public interface IJournaledSubscriptionSetFilterEventHandler
{
    public IJournaledSubscriptionSetFilterEventListener IJournaledSubscriptionSetFilterEventHandler_getFilterEventListener();
}
