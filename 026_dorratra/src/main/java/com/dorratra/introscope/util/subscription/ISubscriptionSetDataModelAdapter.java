package com.dorratra.introscope.util.subscription;

/**
 * Combines the queue handling methods of {@link IJournaledSubscriptionSetFilterEventHandler}
 * with the subscription set handling methods of {@link ISubscriptionSetDataModel}.
 */
public interface ISubscriptionSetDataModelAdapter extends ISubscriptionSetDataModel,
                                                          IJournaledSubscriptionSetFilterEventHandler
{

	/**
	 * Handles the data model falling behind its journal.
	 */
	void ISubscriptionSetDataModelAdapter_handleDataModelBehind();

}
