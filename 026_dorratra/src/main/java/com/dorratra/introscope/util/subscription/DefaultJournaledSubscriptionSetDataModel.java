/*
 * Keeps a journaled, ordered list of metric subscriptions and their sampled data, so readers can
 * query the set as it stood at a given event marker while writers keep changing it. Changes arrive
 * as modification events (reset, add, remove, data changed, quantum finished) on the listener from
 * getEventListener, which forwards each one to a private method of the enclosing model. Each of
 * those methods posts the matching notification through the inherited post methods. Most of them
 * then write the change into the JournaledList under the marker that the post call returns. The
 * read methods take an EventMarker, open a view of the list as of that marker, and either look up
 * one JournaledSubscriptionHolder by index or fold over all holders. Each holder pairs a
 * SubscriptionKey with a JournaledSubscriptionData whose aging window is counted in quanta.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.JournaledList;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes go through the marker-free "latest" accessors of the journaled list. Reads go through the
 * marker-aware accessors, so a reader holding an older marker sees the list as it was then.
 */
public final class DefaultJournaledSubscriptionSetDataModel extends AJournaledSubscriptionSetDataModel
{
	/**
	 * The aging window is kept both for the list and for every holder made later, since each
	 * holder turns it into a count of quanta for its own frequency.
	 */
	public DefaultJournaledSubscriptionSetDataModel(IModuleFeedbackChannel feedbackChannel, EventPump providedEventPump, long agingWindowInMilliseconds)
	{
		super(feedbackChannel, providedEventPump);
		fAgingWindowInMilliseconds = agingWindowInMilliseconds;
		// The list starts at the pump's last stable marker, so readers holding that marker get a
		// valid, empty view before any event arrives.
		fJournaledSubscriptionsList = new JournaledList(providedEventPump.getLastStableEventMarker(), agingWindowInMilliseconds);
		// One listener instance is shared by every caller of getEventListener.
		fModificationEventListener = new ModificationEventListener();
	}
	
	/**
	 * Feeding events to this listener is the only way the model's contents change.
	 */
	public IJournaledSubscriptionSetDataModelModificationEventListener getEventListener()
	{
		return fModificationEventListener;
	}

	/**
	 * Replaces the whole set in one journaled step: every new holder and the new contents are
	 * stamped with the same marker. Observers get one entire-set event instead of one event per
	 * key. An empty key array leaves an empty set but still posts that event.
	 */
	private void reset(EventMarker eventMarker, SubscriptionKey[] subscriptionKeys)
	{
		List journaledSubscriptionHolders = new LinkedList();
		for (SubscriptionKey key : subscriptionKeys) 
		{
			JournaledSubscriptionHolder subscriptionHolder = new JournaledSubscriptionHolder(eventMarker, fAgingWindowInMilliseconds, key);
			journaledSubscriptionHolders.add(subscriptionHolder);
		}
		fJournaledSubscriptionsList.setContents(eventMarker, journaledSubscriptionHolders);
		// Posted after setContents, so a listener reacting to it already finds the new contents in
		// the list.
		postEntireSetChanged();
	}
	
	/**
	 * Batch events wrap a change only when it has more than one item. A single add, remove or data
	 * change posts just its own event, and an empty array posts nothing at all. The matching
	 * finish method below uses the same test, so start and finish always pair.
	 */
	private void postStartBatchIfMultiple(int numSubscriptions)
	{
		if (numSubscriptions > 1) 
		{
			postStartBatch();
		}
	}

	private void postFinishBatchIfMultiple(int numSubscriptions)
	{
		if (numSubscriptions > 1) 
		{
			postFinishBatch();
		}
	}
	
	/**
	 * Appends each key in array order, so with three existing holders the keys land at indexes 3,
	 * 4 and 5. The passed marker stamps only the holders' own data journals. The list insertion
	 * uses the marker returned by the insertion post.
	 */
	private void add(EventMarker eventMarker, SubscriptionKey[] subscriptionKeys)
	{
		postStartBatchIfMultiple(subscriptionKeys.length);
		for (SubscriptionKey key: subscriptionKeys) 
		{
			JournaledSubscriptionHolder subscriptionHolder = new JournaledSubscriptionHolder(eventMarker, fAgingWindowInMilliseconds, key);
			//adding at end
			int beforeIndex = fJournaledSubscriptionsList.size();
			// Posting comes before the list change because the post call returns the marker under
			// which the insertion is journaled.
			EventMarker slaveEventPumpEventMarker = postSubscriptionInserted(beforeIndex);
			// The index is read again on every pass, so the second key of a batch goes after the
			// first one.
			fJournaledSubscriptionsList.add(slaveEventPumpEventMarker, beforeIndex, subscriptionHolder);
		}
		postFinishBatchIfMultiple(subscriptionKeys.length);
	}

	/**
	 * Each key is found in the current list and removed under the marker returned by its removal
	 * post. A key not in the list gives -1, and the index test below then skips it without posting
	 * anything.
	 */
	private void remove(EventMarker eventMarker, SubscriptionKey[] subscriptionKeys)
	{
		postStartBatchIfMultiple(subscriptionKeys.length);	
		for (SubscriptionKey key: subscriptionKeys) 
		{
			// The index is looked up again for each key, because earlier removals in the same
			// batch shift later holders down.
			int foundIndex = getLatestIndexForSubscription(key);
			Assertion.wilyAssert(foundIndex != -1);
			if (foundIndex >= 0) 
			{
				EventMarker slaveEventPumpEventMarker = postSubscriptionRemoved(foundIndex);
				fJournaledSubscriptionsList.remove(slaveEventPumpEventMarker, foundIndex);
			}
		}
		postFinishBatchIfMultiple(subscriptionKeys.length);
	}

	/**
	 * Adds each dataset to its holder under the marker returned by the data-changed post for that
	 * index. Datasets for subscriptions not in the current list are ignored without posting.
	 */
	private void dataChanged(EventMarker eventMarker, SubscriptionData[] subscriptionDatasets)
	{
		postStartBatchIfMultiple(subscriptionDatasets.length);
		for (SubscriptionData data: subscriptionDatasets) 
		{
			int foundIndex = getLatestIndexForSubscription(data.getSubscription());
			if (foundIndex >= 0) 
			{
				EventMarker slaveEventPumpEventMarker = postDataChanged(foundIndex);
				// The holder is taken from the latest list, not from a marker view, because the
				// write must reach the current holder object.
				JournaledSubscriptionHolder holder = getLatestJournaledSubscriptionHolderAtIndex(foundIndex);
				holder.addSubscriptionData(slaveEventPumpEventMarker, data);
			}
		}
		postFinishBatchIfMultiple(subscriptionDatasets.length);
	}

	/**
	 * Unlike dataChanged, this stamps every dataset with the incoming marker and posts no batch or
	 * per-subscription events. It posts one quantum-changed event after all holders are updated,
	 * so listeners see the whole quantum at once.
	 */
	private void quantumFinished(EventMarker eventMarker, long latestQuantum, SubscriptionData[] valuesSets)
	{
		for (SubscriptionData data: valuesSets) 
		{
			int foundIndex = getLatestIndexForSubscription(data.getSubscription());
			if (foundIndex >= 0) 
			{
				JournaledSubscriptionHolder holder = getLatestJournaledSubscriptionHolderAtIndex(foundIndex);
				holder.addSubscriptionData(eventMarker, data);
			}
		}
		// Posted even when the array is empty or no subscription matched.
		postQuantumChanged(latestQuantum);
	}

	/**
	 * Returns the size of the list as of the marker, which can differ from the current size if
	 * adds or removes came later.
	 */
	@Override
	public int IJournaledSubscriptionSetDataModel_getSubscriptionCount(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
        return fJournaledSubscriptionsList.size(eventMarker);
	}
	
	@Override
	public long IJournaledSubscriptionSetDataModel_getLatestQuantum(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		// With no holders, or none reporting a quantum above zero, the result is 0.
		return calculateLatestQuantum(eventMarker, fJournaledSubscriptionsList);
	}

	/**
	 * Takes the largest latest timestamp over all holders visible at the marker. The running value
	 * starts at 0, so an empty set gives 0 and negative timestamps never win.
	 */
	@Override
	public long IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		long latestTimestamp = 0L;
		for (Iterator iterator = fJournaledSubscriptionsList.iterator(eventMarker); iterator.hasNext();) 
		{
			JournaledSubscriptionHolder subscriptionHolder = (JournaledSubscriptionHolder) iterator.next();
			long tmpValue = subscriptionHolder.getJournaledSubscriptionData().getLatestTimestampInSeconds(eventMarker);
			if (tmpValue > latestTimestamp) 
			{
				latestTimestamp = tmpValue;
			}
		}
		return latestTimestamp;
	}

	@Override
	public long IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		// Long.MAX_VALUE marks that no holder has reported a smaller timestamp yet.
		long earliestTimestamp = Long.MAX_VALUE;
		for (Iterator iterator = fJournaledSubscriptionsList.iterator(eventMarker); iterator.hasNext();) 
		{
			JournaledSubscriptionHolder subscriptionHolder = (JournaledSubscriptionHolder) iterator.next();
			long tmpValue = subscriptionHolder.getJournaledSubscriptionData().getEarliestTimestampInSeconds(eventMarker);
			if (tmpValue < earliestTimestamp) 
			{
				earliestTimestamp = tmpValue;
			}
		}
		// When nothing lowered the sentinel, for example with an empty set, Long.MIN_VALUE is
		// returned rather than Long.MAX_VALUE.
		if (earliestTimestamp == Long.MAX_VALUE) 
		{
			return Long.MIN_VALUE;
		}
		return earliestTimestamp;
	}

	/**
	 * The three set-wide range queries share one pattern: fold every holder's bounds, then put the
	 * caller's default in place of any bound no holder filled.
	 */
	@Override
	public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return calculateValueRange(eventMarker, fJournaledSubscriptionsList, defaultValueIfNoData);
	}

	@Override
	public Range IJournaledSubscriptionSetDataModel_getMinRange(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return calculateMinRange(eventMarker, fJournaledSubscriptionsList, defaultValueIfNoData);
	}

	@Override
	public Range IJournaledSubscriptionSetDataModel_getMaxRange(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return calculateMaxRange(eventMarker, fJournaledSubscriptionsList, defaultValueIfNoData);
	}

	/**
	 * The per-subscription getters below find the holder by its index in the view at the marker,
	 * then delegate to it. Metric and frequency come from the key alone; the others read the
	 * holder's journaled data at the same marker.
	 */
	@Override
	public Metric IJournaledSubscriptionSetDataModel_getMetricForSubscription(EventMarker eventMarker, int subscriptionIndex)	throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getMetric();
	}

	@Override
	public Frequency IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getFrequency();
	}

	@Override
	public boolean IJournaledSubscriptionSetDataModel_hasData(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).hasData(eventMarker);
	}

	@Override
	public int IJournaledSubscriptionSetDataModel_getValueCount(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getValueCount(eventMarker);
	}

	@Override
	public int IJournaledSubscriptionSetDataModel_getHoleValueCount(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getHoleValueCount(eventMarker);
	}
	
	/**
	 * Each bound falls back to the default separately, so a holder with no data gives a range
	 * whose two ends both equal the default.
	 */
	@Override
	public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, int subscriptionIndex, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		JournaledSubscriptionHolder journaledSubscription = getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex);
		double minimum = journaledSubscription.getValueMinimumAsDouble(eventMarker, defaultValueIfNoData);
		double maximum = journaledSubscription.getValueMaximumAsDouble(eventMarker, defaultValueIfNoData);
		return new Range(minimum, maximum);
	}

	@Override
	public long IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getEarliestQuantum(eventMarker);
	}

	@Override
	public long IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getLatestQuantum(eventMarker);
	}

	@Override
	public double[] IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getAllTimestampsAsDoubles(eventMarker);
	}
	
	@Override
	public double[] IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getAllValuesAsDoubles(eventMarker, defaultValue);
	}

	@Override
	public double[] IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getAllMinsAsDoubles(eventMarker, defaultValue);
	}
	
	@Override
	public double[] IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getAllMaxesAsDoubles(eventMarker, defaultValue);
	}

	@Override
	public IMetricDataValue[] IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getAllValues(eventMarker);
	}

	/**
	 * Looks up the value the holder's data gives for the quantum as of the marker.
	 */
	@Override
	public IMetricDataValue IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(EventMarker eventMarker, int subscriptionIndex, long quantum) throws InvalidEventMarkerException
	{
		Assertion.wilyAssert(eventMarker != null);
		return getJournaledSubscriptionHolderAtIndex(eventMarker, subscriptionIndex).getValueForQuantum(eventMarker, quantum);
	}

	/**
	 * The index is read against the list as seen at the marker, so callers must take indexes from
	 * a count read with the same marker.
	 */
	private JournaledSubscriptionHolder getJournaledSubscriptionHolderAtIndex(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		return (JournaledSubscriptionHolder)fJournaledSubscriptionsList.get(eventMarker, subscriptionIndex);
	}

	/**
	 * Reads the current list without a marker; only the write paths use this.
	 */
	private JournaledSubscriptionHolder getLatestJournaledSubscriptionHolderAtIndex(final int subscriptionIndex)
	{
		return (JournaledSubscriptionHolder)fJournaledSubscriptionsList.get(subscriptionIndex);
	}
	
	/**
	 * Finds a key's current position by building a throwaway holder and letting indexOf compare it
	 * through JournaledSubscriptionHolder.equals, which looks at the key only. The probe gets a
	 * null creation marker because its data is never used.
	 */
	private int getLatestIndexForSubscription(SubscriptionKey subscription) 
	{	
		JournaledSubscriptionHolder tmpJournaledSubscriptionHolder = new JournaledSubscriptionHolder(null, fAgingWindowInMilliseconds, subscription);
		return fJournaledSubscriptionsList.indexOf(tmpJournaledSubscriptionHolder);
	}

	// calculate utility doubles
	private static Range calculateValueRange(EventMarker eventMarker, JournaledList journaledSubscriptionsList, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		// Infinite starting bounds let any finite holder value replace them. Each holder is asked
		// with the same infinities as its default, so holders without data never move the bounds.
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		for (Iterator iterator = journaledSubscriptionsList.iterator(eventMarker); iterator.hasNext();) 
		{
			JournaledSubscriptionHolder subscriptionHolder = (JournaledSubscriptionHolder) iterator.next();
			// Example: holders with values in [2, 5], [-1, 3] and one with no data give minimum -1
			// and maximum 5.
			double curMin = subscriptionHolder.getValueMinimumAsDouble(eventMarker, Double.POSITIVE_INFINITY);
			if (curMin < minimum) 
			{
				minimum = curMin;
			}
			double curMax = subscriptionHolder.getValueMaximumAsDouble(eventMarker, Double.NEGATIVE_INFINITY);
			if (curMax > maximum) 
			{
				maximum = curMax;	
			}
		}
		
		// Reached only when no holder supplied a finite minimum. With the default 0 and all
		// holders empty, the result is Range(0, 0).
		if (minimum == Double.POSITIVE_INFINITY) 
		{
			minimum = defaultValueIfNoData;
		}
		if (maximum == Double.NEGATIVE_INFINITY) 
		{
			maximum = defaultValueIfNoData;
		}
		return new Range(minimum, maximum);
	}
	/**
	 * Same folding as calculateValueRange, applied to each holder's lower and upper bound of the
	 * per-sample minimum series.
	 */
	private static Range calculateMinRange(EventMarker eventMarker, JournaledList journaledSubscriptionsList, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		for (Iterator iterator = journaledSubscriptionsList.iterator(eventMarker); iterator.hasNext();) 
		{
			JournaledSubscriptionHolder subscriptionHolder = (JournaledSubscriptionHolder) iterator.next();
			double curMin = subscriptionHolder.getMinMinimumAsDouble(eventMarker, Double.POSITIVE_INFINITY);
			if (curMin < minimum) 
			{
				minimum = curMin;
			}
			double curMax = subscriptionHolder.getMinMaximumAsDouble(eventMarker, Double.NEGATIVE_INFINITY);
			if (curMax > maximum) 
			{
				maximum = curMax;
			}
		}
		if (minimum == Double.POSITIVE_INFINITY) 
		{
			minimum = defaultValueIfNoData;
		}
		if (maximum == Double.NEGATIVE_INFINITY) 
		{
			maximum = defaultValueIfNoData;
		}
		return new Range(minimum, maximum);
	}
	/**
	 * Same folding as calculateValueRange, applied to each holder's lower and upper bound of the
	 * per-sample maximum series.
	 */
	private static Range calculateMaxRange(EventMarker eventMarker, JournaledList journaledSubscriptionsList, double defaultValueIfNoData) throws InvalidEventMarkerException
	{
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		for (Iterator iterator = journaledSubscriptionsList.iterator(eventMarker); iterator.hasNext();) 
		{
			JournaledSubscriptionHolder subscriptionHolder = (JournaledSubscriptionHolder) iterator.next();
			double curMin = subscriptionHolder.getMaxMinimumAsDouble(eventMarker, Double.POSITIVE_INFINITY);
			if (curMin < minimum) 
			{
				minimum = curMin;
			}
			double curMax = subscriptionHolder.getMaxMaximumAsDouble(eventMarker, Double.NEGATIVE_INFINITY);
			if (curMax > maximum) 
			{
				maximum = curMax;	
			}
		}
		if (minimum == Double.POSITIVE_INFINITY) 
		{
			minimum = defaultValueIfNoData;
		}
		if (maximum == Double.NEGATIVE_INFINITY) 
		{
			maximum = defaultValueIfNoData;
		}
		return new Range(minimum, maximum);
	}

	/**
	 * Returns the largest latest quantum over all holders visible at the marker, or 0 when none
	 * exceed 0.
	 */
	private static long calculateLatestQuantum(EventMarker eventMarker, JournaledList journaledSubscriptionsList) throws InvalidEventMarkerException
	{
		long latestQuantum = 0L;
		for (Iterator iterator = journaledSubscriptionsList.iterator(eventMarker); iterator.hasNext();) 
		{
			JournaledSubscriptionHolder journaledSubscription = (JournaledSubscriptionHolder) iterator.next();
			long curQuantum = journaledSubscription.getLatestQuantum(eventMarker);
			if (curQuantum > latestQuantum) 
			{
				latestQuantum = curQuantum;
			}
		}
		return latestQuantum;
	}

	/**
	 * Pairs a subscription key with its journaled data. Holder identity is the key alone, which is
	 * what lets index lookups find a stored holder from a freshly built one.
	 */
	private static final class JournaledSubscriptionHolder
	{
		private final SubscriptionKey fSubscription;
		private final JournaledSubscriptionData fJournaledSubscriptionData;

		public JournaledSubscriptionHolder(EventMarker creationEventMarker,
				final long agingWindowInMilliseconds,
				final SubscriptionKey subscription)
		{
			fSubscription = subscription;
			// Turns the aging window from milliseconds into quanta of this subscription's period,
			// with a floor of three. Example: a 60000 ms window at a 15000 ms period gives 4
			// quanta; at a 30000 ms period the quotient 2 is raised to 3.
			final long agingWindowInQuantums = Math.max(3, agingWindowInMilliseconds / subscription.getFrequency().getPeriodInMilliseconds());
			fJournaledSubscriptionData = new JournaledSubscriptionData(creationEventMarker, agingWindowInQuantums);
		}

		public SubscriptionKey getSubscription()
		{
			return fSubscription;
		}

		public Metric getMetric()
		{
			return getSubscription().getMetric();
		}
		
		public Frequency getFrequency()
		{
			return getSubscription().getFrequency();
		}
		
		/**
		 * Equality ignores the journaled data, so two holders for the same key are equal whatever
		 * samples they hold.
		 */
		public boolean equals(Object o)
		{
			if (o.getClass() == JournaledSubscriptionHolder.class) 
			{
				JournaledSubscriptionHolder otherHolder = (JournaledSubscriptionHolder)o;
				return this.fSubscription.equals(otherHolder.fSubscription);
			}
			return false;
		}
		
		/**
		 * Kept consistent with equals by hashing only the key.
		 */
		public int hashCode()
		{
			return fSubscription.hashCode();
		}

		public void addSubscriptionData(EventMarker eventMarker, SubscriptionData subscriptionData)
		{
			fJournaledSubscriptionData.addSubscriptionData(eventMarker, subscriptionData);
		}
		
		public JournaledSubscriptionData getJournaledSubscriptionData()
		{
			return fJournaledSubscriptionData;
		}

		/**
		 * True exactly when the data reports at least one value at the marker.
		 */
		public boolean hasData(EventMarker eventMarker) throws InvalidEventMarkerException 
		{
			if (getJournaledSubscriptionData().getValueCount(eventMarker) > 0) 
			{
				return true;
			}
			return false;
		}

		public int getValueCount(EventMarker eventMarker) throws InvalidEventMarkerException 
		{
			return getJournaledSubscriptionData().getValueCount(eventMarker);
		}

		public int getHoleValueCount(EventMarker eventMarker) throws InvalidEventMarkerException 
		{
			return getJournaledSubscriptionData().getHoleValueCount(eventMarker);
		}
		
		public double getValueMinimumAsDouble(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getValueMinimumAsDouble(eventMarker, defaultValueIfNoData);
		}
		
		public double getValueMaximumAsDouble(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getValueMaximumAsDouble(eventMarker, defaultValueIfNoData);
		}
		
		public double getMinMinimumAsDouble(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getMinMinimumAsDouble(eventMarker, defaultValueIfNoData);
		}
		
		public double getMinMaximumAsDouble(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getMinMaximumAsDouble(eventMarker, defaultValueIfNoData);
		}
		
		public double getMaxMinimumAsDouble(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getMaxMinimumAsDouble(eventMarker, defaultValueIfNoData);
		}

		public double getMaxMaximumAsDouble(EventMarker eventMarker, double defaultValueIfNoData) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getMaxMaximumAsDouble(eventMarker, defaultValueIfNoData);
		}

		public long getEarliestQuantum(EventMarker eventMarker) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getEarliestQuantum(eventMarker);
		}

		public long getLatestQuantum(EventMarker eventMarker) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getLatestQuantum(eventMarker);
		}

		public double[] getAllTimestampsAsDoubles(EventMarker eventMarker) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getAllTimestampsAsDoubles(eventMarker);
		}

		public double[] getAllValuesAsDoubles(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getAllValuesAsDoubles(eventMarker, defaultValue);
		}

		public double[] getAllMaxesAsDoubles(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getAllMaxesAsDoubles(eventMarker, defaultValue);
		}
		
		public double[] getAllMinsAsDoubles(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getAllMinsAsDoubles(eventMarker, defaultValue);
		}

		public IMetricDataValue[] getAllValues(EventMarker eventMarker) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getAllValues(eventMarker);
		}

		public IMetricDataValue getValueForQuantum(EventMarker eventMarker, long quantum) throws InvalidEventMarkerException
		{
			return getJournaledSubscriptionData().getValueForQuantum(eventMarker, quantum);
		}
	}

	/**
	 * A non-static inner class, so each callback reaches the enclosing model. Every event type
	 * unpacks the marker and the payload it needs and calls the matching private method.
	 */
	private class ModificationEventListener extends AJournaledSubscriptionSetDataModelModificationEventListener
	{
		public void IJournaledSubscriptionSetDataModelModificationEventListener_reset(JournaledSubscriptionSetDataModelModificationEvent modificationEvent)
		{
			DefaultJournaledSubscriptionSetDataModel.this.reset(modificationEvent.getEventMarker(), modificationEvent.getSubscriptions());
		}
		
		public void IJournaledSubscriptionSetDataModelModificationEventListener_add(JournaledSubscriptionSetDataModelModificationEvent modificationEvent)
		{
			DefaultJournaledSubscriptionSetDataModel.this.add(modificationEvent.getEventMarker(), modificationEvent.getSubscriptions());
		}
		
		public void IJournaledSubscriptionSetDataModelModificationEventListener_remove(JournaledSubscriptionSetDataModelModificationEvent modificationEvent)
		{
			DefaultJournaledSubscriptionSetDataModel.this.remove(modificationEvent.getEventMarker(), modificationEvent.getSubscriptions());
		}
		
		public void IJournaledSubscriptionSetDataModelModificationEventListener_dataChanged(JournaledSubscriptionSetDataModelModificationEvent modificationEvent)
		{
			DefaultJournaledSubscriptionSetDataModel.this.dataChanged(modificationEvent.getEventMarker(), modificationEvent.getData());
		}
		
		/**
		 * Passes the event's quantum along with its data; quantumFinished posts that quantum once
		 * all holders are updated.
		 */
		public void IJournaledSubscriptionSetDataModelModificationEventListener_quantumFinished(JournaledSubscriptionSetDataModelModificationEvent modificationEvent)
		{
			DefaultJournaledSubscriptionSetDataModel.this.quantumFinished(modificationEvent.getEventMarker(), modificationEvent.getQuantum(), modificationEvent.getData());
		}
	}
	
	/**
	 * Created once in the constructor and handed out by getEventListener.
	 */
	private final ModificationEventListener fModificationEventListener;
	/**
	 * Holds JournaledSubscriptionHolder elements in subscription order. Each element's index is
	 * the subscription index the read methods use.
	 */
	private final JournaledList fJournaledSubscriptionsList; 
	/**
	 * Milliseconds. Each holder divides it by its own period to size its data journal.
	 */
	private final long fAgingWindowInMilliseconds;
}
