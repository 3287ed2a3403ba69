/*
 * Combines a journaled data model with IJournaledSubscriptionSetFilterEventHandler and adds
 * nothing of its own.
 */
package com.dorratra.introscope.util.subscription;

public interface IJournaledSubscriptionSetFilter extends
    IJournaledSubscriptionSetDataModel,
    IJournaledSubscriptionSetFilterEventHandler
{
}
