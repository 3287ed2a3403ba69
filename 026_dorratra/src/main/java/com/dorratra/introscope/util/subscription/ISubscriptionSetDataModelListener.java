package com.dorratra.introscope.util.subscription;

/**
 * The listener for changes to an ISubscriptionSetDataModel.
 *
 */
public interface ISubscriptionSetDataModelListener
{
	/**
	 * The entire set of subscriptions in the model has changed.  This may mean that more than one
	 * subscription has been added, removed, changed, or otherwise modified.
	 */
	void ISubscriptionSetDataModelListener_entireSetChanged();

	/**
	 * A subscription in the model has changed.
	 * @param subscriptionIndex index of the subscription that changed.
	 */
	void ISubscriptionSetDataModelListener_subscriptionChanged(final int subscriptionIndex);

	/**
	 * A subscription was inserted at the specified index.
	 * @param subscriptionIndex index of inserted subscription
	 */
	void ISubscriptionSetDataModelListener_subscriptionInserted(final int subscriptionIndex);

	/**
	 * A subscription at given index was removed.
	 * @param subscriptionIndex index of removed subscription
	 */
	void ISubscriptionSetDataModelListener_subscriptionRemoved(final int subscriptionIndex);

	/**
	 * A subscription moved.
	 * @param oldSubscriptionIndex index of old subscription location
	 * @param newSubscriptionIndex index of new subscription location
	 */
	void ISubscriptionSetDataModelListener_subscriptionMoved(final int oldSubscriptionIndex,
												 final int newSubscriptionIndex);

	/**
	 * A dataset changed.
	 * @param subscriptionIndex index of the subscription that changed.
	 */
	void ISubscriptionSetDataModelListener_datasetChanged(final int subscriptionIndex);

	/**
	 * A quantum has changed
	 * @param quantum the quantum that has changed.
	 */
	void ISubscriptionSetDataModelListener_quantumChanged(final long quantum);

	/**
	 * A batch operation is about to occur.
	 */
	void ISubscriptionSetDataModelListener_startBatch();

	/**
	 * A batch operation is complete.
	 */
	void ISubscriptionSetDataModelListener_finishBatch();

	/**
	 * The data model is behind the number of subscription events allowed by the aging window.
	 */
	void ISubscriptionSetDataModelListener_dataModelBehind( );

}
