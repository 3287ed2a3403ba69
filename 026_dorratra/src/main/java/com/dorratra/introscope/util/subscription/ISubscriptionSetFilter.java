package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.InvalidEventMarkerException;

/**
 * This interface combines a subscription set data model base class with a subscription set data model listener.
 */
public interface ISubscriptionSetFilter extends ISubscriptionSetDataModel,
											ISubscriptionSetDataModelListener,
											Cloneable
{

	/**
	 * Set the parent data model.
	 * @param dataModel parent data model
	 */
	void ISubscriptionSetFilter_setDataModel( ISubscriptionSetDataModel dataModel ) throws InvalidEventMarkerException;

	/**
	 * Set the parent data model without notification.
	 * @param dataModel parent data model
	 */
	void ISubscriptionSetFilter_silentSetDataModel(final ISubscriptionSetDataModel dataModel);


	/**
	 * Remove all data model relationships.
	 */
	void ISubscriptionSetFilter_clearDataModel();

	/**
	 * clone this data model
	 * @return clone of this data model
	 */
	Object clone();

}
