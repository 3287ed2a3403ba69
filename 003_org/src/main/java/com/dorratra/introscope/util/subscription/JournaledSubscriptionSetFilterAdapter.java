/*
 * Connects a plain ISubscriptionSetFilter to the journaled, event-marker based filter chain in
 * both directions. Incoming journaled events go through IncomingEventAdapter to the wrapped
 * filter. Before each one is passed on, the shared OutgoingCallbackAdapter's marker is set to the
 * event's marker, so any queries the wrapped filter makes while handling it read the upstream
 * journaled model as of that marker. When the wrapped filter fires its own events,
 * OutgoingEventAdapter posts them outward and gets back a new marker. It then stores, under that
 * marker in an EventMarkedQueue, a clone of the wrapped filter bound to a clone of the callback
 * adapter, and downstream queries carrying the marker are answered by that clone instead of the
 * live filter. An InvalidEventMarkerException leads to handleDataModelBehind, which posts a behind
 * notice, mutes incoming events and schedules a full resync on the event pump.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarkedQueue;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

/**
 * This class is a JournaledSubscriptionSetFilterAdapter, which is in turn a
 * 'adapter' in the design pattern sense.
 *
 * Our specific implementation takes calls made to the filter's
 * IJournaledSubscriptionSetFilter_setDataModel and
 * IJournaledSubscriptionSetFilter_clearDataModel methods, upcasts its
 * IJournaledSubscriptionSetDataModels into ISubscriptionSetDataModels, and
 * calls setDataModel on the filter being 'adapted' by this class.
 */
public class JournaledSubscriptionSetFilterAdapter extends AJournaledSubscriptionSetFilter
{
	/**
	 * The live wrapped filter. It receives forwarded incoming events, its own events are posted
	 * outward, and its data model is the shared OutgoingCallbackAdapter rather than the journaled
	 * model itself.
	 */
	private final ISubscriptionSetFilter fAdaptedFilter;

	/**
	 * We cache a copy of the adapted filter for every eventmarker that
	 * we've posted outward.
	 */
	private final EventMarkedQueue fClonedAdapedFiltersQueue;

	// Set in createDataModelEventListener and createOutgoingCallbackAdapter
	private IncomingEventAdapter fIncomingEventHandler;
	/**
	 * The one live callback adapter handed to the wrapped filter. Its marker is overwritten by
	 * each forwarded incoming event, which is why snapshots clone it instead of keeping a
	 * reference to it.
	 */
	private OutgoingCallbackAdapter fOutgoingCallbackAdapter;

	/**
	 * The aging window goes to both the superclass and the snapshot queue, so stored snapshots use
	 * the same window. The outgoing listener is registered at construction, so everything the
	 * wrapped filter fires from then on is posted outward, and snapshotted once a callback adapter
	 * exists.
	 */
	public JournaledSubscriptionSetFilterAdapter(IModuleFeedbackChannel feedback, EventPump eventPump, long agingWindowInMilliseconds, ISubscriptionSetFilter filter)
	{
		super(feedback, eventPump, agingWindowInMilliseconds);
		fAdaptedFilter = filter;
		// Snapshots are keyed by the markers returned from the outward posts, not by incoming
		// markers.
		fClonedAdapedFiltersQueue = new EventMarkedQueue(agingWindowInMilliseconds);
		fIncomingEventHandler = null;
		fOutgoingCallbackAdapter = null;

		// Listen to the filter we're adapting
		getAdaptedFilter().ISubscriptionSetDataModel_addListener(new OutgoingEventAdapter());

	}

	/**
	 * @return The adapted data model.
	 */
	protected ISubscriptionSetFilter getAdaptedFilter()
	{
		return fAdaptedFilter;
	}

	/**
	 * @see AJournaledSubscriptionSetFilter#createDataModelEventListener()
	 */
	protected IJournaledSubscriptionSetDataModelEventListener createDataModelEventListener()
	{
		// Kept in a field because handleDataModelBehind and its deferred resync must toggle this
		// handler's enabled flag and call its handleEntireSetChanged.
		fIncomingEventHandler = new IncomingEventAdapter();
		return fIncomingEventHandler;
	}

	/**
	 * @return the IncomingEventAdapter.
	 */
	private IncomingEventAdapter getIncomingEventHandler()
	{
		return fIncomingEventHandler;
	}

	private void createOutgoingCallbackAdapter(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		// If getDataModel throws InvalidEventMarkerException, the assignment never happens and the
		// field keeps its previous adapter, or null if there was none.
		fOutgoingCallbackAdapter = new OutgoingCallbackAdapter(getDataModel(eventMarker), eventMarker);
	}

	/**
	 * Null before createOutgoingCallbackAdapter has been called
	 *
	 * @return Null before createOutgoingCallbackAdapter has been called,
	 * otherwise, the OutgoingCallbackAdapter.
	 */
	private OutgoingCallbackAdapter getOutgoingCallbackAdapter()
	{
		return fOutgoingCallbackAdapter;
	}

	/**
	 * Gives the adapted filter a callback adapter over the new data model.
	 */
	protected void noticeNewDataModel(EventMarker eventMarker)
	{
		try
		{
			// Must run before the set call below, which reads the field. If it throws, the wrapped
			// filter keeps its old data model and the behind handling runs instead.
			createOutgoingCallbackAdapter(eventMarker);
			
			// The adapted filter only sees the callback adapter, so it
			// never hears about the real event marker.
			getAdaptedFilter().ISubscriptionSetFilter_setDataModel(getOutgoingCallbackAdapter());
		}
		catch (InvalidEventMarkerException e)
		{
			// Turns a stale marker into a behind notice plus a later resync, instead of letting
			// the exception reach the caller.
			handleDataModelBehind();
		}
	}
	
	/**
	 * Clears the data model of the adapted filter.
	 */
	protected void noticeClearedDataModel(EventMarker eventMarker)
	{
		// The marker is not used. The wrapped filter is only told that its model is gone, and the
		// stored callback adapter field is left as it is.
		getAdaptedFilter().ISubscriptionSetFilter_clearDataModel();
	}

	/**
	 * @see IJournaledSubscriptionSetDataModel#IJournaledSubscriptionSetDataModel_getSubscriptionCount(EventMarker)
	 */
	public int IJournaledSubscriptionSetDataModel_getSubscriptionCount(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		// Looks up the snapshot stored when this marker was posted and asks it. The count
		// therefore reflects the wrapped filter at that event, even after later events have
		// changed the live filter. An InvalidEventMarkerException from the lookup goes to the
		// caller uncaught.
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getSubscriptionCount();
	}

	/**
	 * @see IJournaledSubscriptionSetDataModel#IJournaledSubscriptionSetDataModel_getValueRange(EventMarker, double)
	 */
	public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException
	{
		// Every query below follows the same two steps: fetch the snapshot for the marker, then
		// call the matching non-journaled method on it. The snapshot's cloned callback adapter in
		// turn queries the upstream journaled model with the marker that was current when the
		// snapshot was taken.
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getValueRange(defaultValue);
	}

	/**
	 * @see IJournaledSubscriptionSetDataModel#IJournaledSubscriptionSetDataModel_getMinRange(EventMarker, double)
	 */
	public Range IJournaledSubscriptionSetDataModel_getMinRange(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException
	{
		// defaultValue is passed through untouched; its meaning is left to the snapshot filter.
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getMinRange(defaultValue);
	}
	/**
	 * @see IJournaledSubscriptionSetDataModel#IJournaledSubscriptionSetDataModel_getMaxRange(EventMarker, double)
	 */
	public Range IJournaledSubscriptionSetDataModel_getMaxRange(EventMarker eventMarker, double defaultValue) throws InvalidEventMarkerException
	{
		// Same lookup-then-delegate as the min range above, for the max series.
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getMaxRange(defaultValue);
	}

	/**
	 * subscriptionIndex is read against the snapshot's subscription list. It therefore matches the
	 * indices in events posted up to this marker, not the live filter's current order.
	 */
	public Metric IJournaledSubscriptionSetDataModel_getMetricForSubscription(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getMetricForSubscription(subscriptionIndex);
	}

	/**
	 * The frequency comes from the snapshot, so it stays consistent with the metric returned for
	 * the same marker and index.
	 */
	public Frequency IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getFrequencyForSubscription(subscriptionIndex);
	}

	/**
	 * The answer is as of the snapshot's marker. The live filter may have gained or lost data
	 * since then.
	 */
	public boolean IJournaledSubscriptionSetDataModel_hasData(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_hasData(subscriptionIndex);
	}

	/**
	 * Counts come from the same snapshot as hasData, so the two agree for a given marker.
	 */
	public int IJournaledSubscriptionSetDataModel_getValueCount(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getValueCount(subscriptionIndex);
	}

	/**
	 * Delegated unchanged; the snapshot decides what counts as a hole value.
	 */
	public int IJournaledSubscriptionSetDataModel_getHoleValueCount(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getHoleValueCount(subscriptionIndex);
	}

	/**
	 * Per-subscription overload of the value range. Unlike the set-wide version above, it takes an
	 * index before the default value.
	 */
	public Range IJournaledSubscriptionSetDataModel_getValueRange(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getValueRange(subscriptionIndex, defaultValue);
	}

	/**
	 * index and subscriptionIndex name the same kind of argument across these methods; both are
	 * passed straight to the snapshot.
	 */
	public long IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getEarliestQuantumForSubscription(index);
	}

	/**
	 * Set-wide query with no index, answered by the snapshot for this marker.
	 */
	public long IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getEarliestTimestampInSeconds();
	}

	/**
	 * Pairs with the earliest-quantum query above and uses the same snapshot for the same marker.
	 */
	public long IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getLatestQuantumForSubscription(index);
	}

	/**
	 * The timestamps array for one subscription, as seen by the snapshot.
	 */
	public double[] IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(EventMarker eventMarker, int subscriptionIndex) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getAllTimestampsAsDoubles(subscriptionIndex);
	}

	/**
	 * Values array for one subscription; defaultValue is forwarded as given.
	 */
	public double[] IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getAllValuesAsDoubles(subscriptionIndex, defaultValue);
	}

	/**
	 * Same delegation as the values array, for the min series.
	 */
	public double[] IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getAllMinsAsDoubles(subscriptionIndex, defaultValue);
	}

	/**
	 * Same delegation as the values array, for the max series.
	 */
	public double[] IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(EventMarker eventMarker, int subscriptionIndex, double defaultValue) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getAllMaxesAsDoubles(subscriptionIndex, defaultValue);
	}

	/**
	 * Raw data values for one subscription, as held by the snapshot for this marker.
	 */
	public IMetricDataValue[] IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(EventMarker eventMarker, int index) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getAllValuesForSubscription(index);
	}

	/**
	 * Latest quantum across the set, taken from the snapshot rather than the live filter.
	 */
	public long IJournaledSubscriptionSetDataModel_getLatestQuantum(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getLatestQuantum();
	}

	/**
	 * Latest timestamp across the set, taken from the snapshot for this marker.
	 */
	public long IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getLatestTimestampInSeconds();
	}

	/**
	 * Both the subscription index and the quantum are interpreted by the snapshot filter.
	 */
	public IMetricDataValue IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(EventMarker eventMarker, int index, long quantum) throws InvalidEventMarkerException
	{
		ISubscriptionSetFilter adaptedFilter = getAdaptedFilterForEventMarker(eventMarker);

		return adaptedFilter.ISubscriptionSetDataModel_getQuantumValueForSubscription(index, quantum);
	}

	/**
	 * Stores a clone of the adapted filter, bound to a clone of the callback adapter,
	 * so later queries at this event marker see the state of this moment.
	 */
	private void snapshotAdaptedFilterAtEventMarker(EventMarker eventMarker)
	{
		// Taken right after the outward post, so it captures the wrapped filter as it stood when
		// the event was fired, before any later incoming event changes it.
		ISubscriptionSetFilter clonedFilter = (ISubscriptionSetFilter) getAdaptedFilter().clone();

		// Before the first data model arrives there is no callback adapter. In that case nothing
		// is stored, and this marker has no snapshot in the queue.
		if (fOutgoingCallbackAdapter != null)
		{
			// The clone keeps the current event marker of the callback adapter.
			OutgoingCallbackAdapter adapter = (OutgoingCallbackAdapter) getOutgoingCallbackAdapter().clone();

			// Binding the clone to its own copy of the adapter keeps its queries at this marker
			// while the live adapter moves on to later markers.
			clonedFilter.ISubscriptionSetFilter_silentSetDataModel(adapter);

			// Stored under the outgoing marker, which is the key getAdaptedFilterForEventMarker
			// uses to look it up.
			fClonedAdapedFiltersQueue.add(eventMarker, clonedFilter);
		}
	}

	private ISubscriptionSetFilter getAdaptedFilterForEventMarker(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		// The cast holds because, in this class, only ISubscriptionSetFilter clones are added to
		// the queue.
		return (ISubscriptionSetFilter) fClonedAdapedFiltersQueue.get(eventMarker);
	}

	/**
	 * This MUST be called before the outgoing event has been fired.
	 *
	 * @param eventMarker the marker the adapted filter's callbacks will use
	 */
	private void setLatestEventMarker(EventMarker eventMarker)
	{
		// This changes the shared live adapter. The wrapped filter's next queries, and any
		// snapshot cloned after this call, read upstream at this marker.
		getOutgoingCallbackAdapter().setEventMarker(eventMarker);
	}

	/**
	 * Posts a data model behind and disables incoming events until a later
	 * entire set changed on the event pump.
	 *
	 * Does nothing when already disabled.
	 */
	protected final void handleDataModelBehind()
	{
		// The guard makes repeated failures before the resync produce one behind notice and one
		// resync. For example, with two InvalidEventMarkerExceptions in a row, the first posts,
		// disables and schedules, and the second finds the handler disabled and does nothing.
		if ( getIncomingEventHandler().isEnabled() )
		{
			// Posted before disabling. While the handler is disabled, every forwarding handler
			// except startBatch, finishBatch and dataModelBehind drops its event.
			postDataModelBehind();
			// Disabled until we eventually get that push
			getIncomingEventHandler().setEnabled(false);

			// If, later on in the event pump, this event handler is still disabled,
			// we'll re-enable him, and do an entire set changed.
			getEventPump().invokeLater(
				new IEventMarkedRunnable()
				{
					// eventMarker here is the pump's marker when the runnable runs, not the stale
					// marker that caused the failure.
					public void IEventMarkedRunnable_run(EventMarker eventMarker)
					{
						// Skips the resync if the handler is already enabled by the time the
						// runnable runs.
						if ( !getIncomingEventHandler().isEnabled() )
						{
							// Must come before the resync call, because handleEntireSetChanged
							// ignores the call while the handler is disabled.
							getIncomingEventHandler().setEnabled(true);

							// Use the event pump's current marker for the entire set changed.
							getIncomingEventHandler().handleEntireSetChanged(eventMarker);
						}
					}
				}
			);
		}

	}

	/**
	 * Runs the runnable later on the event pump. If it throws an
	 * InvalidEventMarkerException, the data model behind is handled.
	 *
	 * @param runnable The runnable to be invoked on the event pump.
	 */
	protected final void wrapAndCallOnEventPumpThread(IFilterRunnable runnable)
	{
		// The pump's marker given to the wrapper is not passed on to the runnable.
		getEventPump().invokeLater(
			new IEventMarkedRunnable()
			{
				public void IEventMarkedRunnable_run(EventMarker eventMarker)
				{
					try
					{
						// Only InvalidEventMarkerException is caught here; any other exception
						// from the runnable propagates into the event pump.
						runnable.IFilterRunnable_run();
					}
					catch (InvalidEventMarkerException e)
					{
						handleDataModelBehind();
					}
				}
			}
		);
	}

	/**
	 * Lets a filter get the adaptedFilter of another filter, e.g. to walk through the chain of filters.
	 *
	 * @return ISubscriptionSetFilter
	 */
	public ISubscriptionSetFilter debug_getAdaptedFilter()
	{
		// Returns the live filter, not a snapshot for any marker.
		return getAdaptedFilter();
	}

	/**
	 * This class listens to incoming journaled events and passes them on to the
	 * adapted filter.
	 */
	private final class IncomingEventAdapter extends
		AJournaledSubscriptionSetDataModelEventListener
	{
		/**
		 * True from construction. It is false from a handleDataModelBehind until the deferred
		 * resync on the event pump re-enables it.
		 */
		private boolean fEnabled;

		/**
		 * Constructor for IncomingEventAdapter.
		 */
		public IncomingEventAdapter()
		{
			fEnabled = true;
		}

		public boolean isEnabled()
		{
			return fEnabled;
		}

		public void setEnabled(boolean enabled)
		{
			fEnabled = enabled;
		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_entireSetChanged(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_entireSetChanged(
			JournaledSubscriptionSetDataModelEvent event)
		{
			// Delegates so that real events and the deferred resync share one path.
			handleEntireSetChanged(event.getEventMarker());
		}

		/**
		 * Public so the deferred resync in handleDataModelBehind can drive it with the pump's
		 * marker, which comes without an event object.
		 */
		public void handleEntireSetChanged(EventMarker eventMarker)
		{
			if(isEnabled())
			{
				// Set first so the wrapped filter's queries during the rebuild read upstream at
				// this marker. In the reverse order it would read at the previous event's marker.
				setLatestEventMarker(eventMarker);
				getAdaptedFilter().ISubscriptionSetDataModelListener_entireSetChanged();
			}
		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged(
			JournaledSubscriptionSetDataModelEvent event)
		{
			if(isEnabled())
			{
				setLatestEventMarker(event.getEventMarker());
				// The journaled event's subscription index passes through unchanged.
				getAdaptedFilter().ISubscriptionSetDataModelListener_subscriptionChanged(event.getSubscriptionIndex());
			}

		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted(
			JournaledSubscriptionSetDataModelEvent event)
		{
			if(isEnabled())
			{
				setLatestEventMarker(event.getEventMarker());
				// Same marker-first order as the other handlers, so queries about the inserted
				// subscription resolve at this event's marker.
				getAdaptedFilter().ISubscriptionSetDataModelListener_subscriptionInserted(event.getSubscriptionIndex());
			}
		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved(
			JournaledSubscriptionSetDataModelEvent event)
		{
			if(isEnabled())
			{
				setLatestEventMarker(event.getEventMarker());
				// Removal is forwarded by index; the wrapped filter's later queries see the
				// journaled model without the removed subscription.
				getAdaptedFilter().ISubscriptionSetDataModelListener_subscriptionRemoved(event.getSubscriptionIndex());
			}

		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved(
			JournaledSubscriptionSetDataModelEvent event)
		{
			if(isEnabled())
			{
				setLatestEventMarker(event.getEventMarker());
				// Old and new indices are taken from the event and passed in that order.
				getAdaptedFilter().ISubscriptionSetDataModelListener_subscriptionMoved(
					event.getOldSubscriptionIndex(),
					event.getNewSubscriptionIndex());
			}

		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_dataChanged(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_dataChanged(
			JournaledSubscriptionSetDataModelEvent event)
		{
			if(isEnabled())
			{
				setLatestEventMarker(event.getEventMarker());
				// A journaled dataChanged maps to the wrapped filter's datasetChanged.
				getAdaptedFilter().ISubscriptionSetDataModelListener_datasetChanged(event.getSubscriptionIndex());
			}

		}

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_quantumChanged(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_quantumChanged(
			JournaledSubscriptionSetDataModelEvent event)
		{
			if(isEnabled())
			{
				setLatestEventMarker(event.getEventMarker());
				// The quantum is forwarded as is, after the marker is set.
				getAdaptedFilter().ISubscriptionSetDataModelListener_quantumChanged(event.getQuantum());
			}
		}

		/**
		 * Passed on whether or not this handler is enabled.
		 *
		 * @param event the Event which has come in.
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_startBatch(JournaledSubscriptionSetDataModelEvent event)
		{
			// Not gated by the enabled flag, so the wrapped filter sees batch starts and finishes
			// even while other events are being dropped.
			setLatestEventMarker(event.getEventMarker());
			getAdaptedFilter().ISubscriptionSetDataModelListener_startBatch();
		}

		/**
		 * Passed on whether or not this handler is enabled.
		 *
		 * @param event the Event which has come in.
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_finishBatch(JournaledSubscriptionSetDataModelEvent event)
		{
			// Also ungated, so it matches any startBatch forwarded while the handler was disabled.
			setLatestEventMarker(event.getEventMarker());
			getAdaptedFilter().ISubscriptionSetDataModelListener_finishBatch();
		}
		
		

		/**
		 * @see IJournaledSubscriptionSetDataModelEventListener#IJournaledSubscriptionSetDataModelEventListener_dataModelBehind(JournaledSubscriptionSetDataModelEvent)
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_dataModelBehind(
			JournaledSubscriptionSetDataModelEvent event)
		{
			// Only pass the news on; unlike handleDataModelBehind, this does not disable the handler.
			postDataModelBehind();
		}
	}
	
	/**
	 * This class listens to out 'adapted filter' and makes
	 * a sort 'congruent' set of events.
	 */
	private class OutgoingEventAdapter implements ISubscriptionSetDataModelListener
	{
		
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_entireSetChanged()
		 */
		public void ISubscriptionSetDataModelListener_entireSetChanged()
		{
			// The marker returned by the outward post is the key for the snapshot. Downstream
			// listeners that receive this event can then query the exact state that produced it.
			EventMarker slaveMarker = postEntireSetChanged();
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}
	
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_subscriptionChanged(int)
		 */
		public void ISubscriptionSetDataModelListener_subscriptionChanged(int index)
		{
			// Posted first, then snapshotted, so the stored clone already reflects the change to
			// this subscription.
			EventMarker slaveMarker = postSubscriptionChanged(index);
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}
	
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_subscriptionInserted(int)
		 */
		public void ISubscriptionSetDataModelListener_subscriptionInserted(int index)
		{
			// The index passed outward is the wrapped filter's index, which the snapshot stored
			// under this marker also uses.
			EventMarker slaveMarker = postSubscriptionInserted(index);
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}
	
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_subscriptionRemoved(int)
		 */
		public void ISubscriptionSetDataModelListener_subscriptionRemoved(int index)
		{
			// Snapshotting after the post lets queries at this marker see the set without the
			// removed subscription.
			EventMarker slaveMarker = postSubscriptionRemoved(index);
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}
	
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_subscriptionMoved(int, int)
		 */
		public void ISubscriptionSetDataModelListener_subscriptionMoved(int oldIndex, int newIndex)
		{
			// Both indices are posted outward unchanged.
			EventMarker slaveMarker = postSubscriptionMoved(oldIndex, newIndex);
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}
	
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_datasetChanged(int)
		 */
		public void ISubscriptionSetDataModelListener_datasetChanged(int index)
		{
			// The wrapped filter's datasetChanged is posted outward as a data change.
			EventMarker slaveMarker = postDataChanged(index);
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}
	
		/**
		 * @see ISubscriptionSetDataModelListener#ISubscriptionSetDataModelListener_quantumChanged(long)
		 */
		public void ISubscriptionSetDataModelListener_quantumChanged(long quantum)
		{
			// The quantum goes out with the event, and the snapshot captures the filter after the
			// quantum change.
			EventMarker slaveMarker = postQuantumChanged(quantum);
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}

		public void ISubscriptionSetDataModelListener_startBatch()
		{
			// Batch markers also get a snapshot, so a query at a batch start marker has a stored
			// filter to answer it.
			EventMarker slaveMarker = postStartBatch();
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}

		public void ISubscriptionSetDataModelListener_finishBatch()
		{
			// Same post-and-snapshot step for the batch end.
			EventMarker slaveMarker = postFinishBatch();
			snapshotAdaptedFilterAtEventMarker(slaveMarker);
		}

		public void ISubscriptionSetDataModelListener_dataModelBehind()
		{
			// A behind report from the wrapped filter is treated as a local failure: it disables
			// incoming events and schedules a resync. This differs from an incoming behind notice,
			// which is only passed on.
			handleDataModelBehind();
		}
	}

	
	/**
	 * Serves as the wrapped filter's data model. Each query is forwarded to the journaled model
	 * with this adapter's current marker, turning a marker-less API into a marker-bound one. It is
	 * Cloneable so that a snapshot can keep a fixed marker.
	 */
	private final class OutgoingCallbackAdapter implements ISubscriptionSetDataModel, Cloneable
	{
		private final IJournaledSubscriptionSetDataModel fJournaledSubscriptionSetDataModel;

		/**
		 * The adapter's only mutable state. The live instance is updated by setLatestEventMarker,
		 * while clones keep the value they had when copied.
		 */
		private EventMarker fEventMarker;

		/**
		 * Created by createOutgoingCallbackAdapter with the new data model and the marker of the
		 * event that delivered it.
		 */
		public OutgoingCallbackAdapter(IJournaledSubscriptionSetDataModel journaledSubscriptionSetDataModel, EventMarker eventMarker)
		{
			fJournaledSubscriptionSetDataModel = journaledSubscriptionSetDataModel;


			setEventMarker(eventMarker);
		}

		/**
		 * Shallow copy: shares the data model, keeps its own event marker.
		 *
		 * @return the copy, or null if cloning is not supported
		 */
		public Object clone()
		{
			try
			{

				// Object.clone copies both fields, so the copy shares the journaled model and
				// starts with the same marker.
				return super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// Not reached while the class implements Cloneable, since Object.clone throws
				// CloneNotSupportedException only when it does not.
				Assertion.wilyFail();
				return null;
			}
		}

		/**
		 * Sets the eventMarker associated with this call.
		 *
		 * @param eventMarker the event marker.
		 */
		public void setEventMarker(EventMarker eventMarker)
		{
			fEventMarker = eventMarker;
		}

		/**
		 * @return the event marker used for calls to the data model
		 */
		private EventMarker getEventMarker()
		{
			return fEventMarker;
		}

		/**
		 * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_addListener(ISubscriptionSetDataModelListener)
		 */
		public void ISubscriptionSetDataModel_addListener(ISubscriptionSetDataModelListener listener)
		{
			// do nothing, it never listens
		}


		/**
		 * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_removeListener(ISubscriptionSetDataModelListener)
		 */
		public void ISubscriptionSetDataModel_removeListener(ISubscriptionSetDataModelListener listener)
		{
			// do nothing, it can't remove, it never listens
		}

		/**
		 * @see com.dorratra.introscope.util.subscription.ISubscriptionSetDataModel#ISubscriptionSetDataModel_getSubscriptionCount()
		 */
		public int ISubscriptionSetDataModel_getSubscriptionCount() throws InvalidEventMarkerException
		{
			// Every query in this adapter follows this pattern. An InvalidEventMarkerException
			// from the journaled model propagates up through the wrapped filter's call.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getSubscriptionCount(getEventMarker());
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getLatestQuantum()
		 */
		public long ISubscriptionSetDataModel_getLatestQuantum() throws InvalidEventMarkerException
		{
			// Uses whatever marker this instance holds, so the live adapter and a snapshot's clone
			// can return different values.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getLatestQuantum(getEventMarker());
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getLatestTimestampInSeconds()
		 */
		public long ISubscriptionSetDataModel_getLatestTimestampInSeconds() throws InvalidEventMarkerException
		{
			// Marker-bound read of the latest timestamp.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getLatestTimestampInSeconds(getEventMarker());
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getEarliestTimestampInSeconds()
		 */
		public long ISubscriptionSetDataModel_getEarliestTimestampInSeconds() throws InvalidEventMarkerException
		{
			// Marker-bound read of the earliest timestamp.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getEarliestTimestampInSeconds(getEventMarker());
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getValueRange(double)
		 */
		public Range ISubscriptionSetDataModel_getValueRange(double defaultValue) throws InvalidEventMarkerException
		{
			// The set-wide range query, with the marker inserted as the first argument.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getValueRange(getEventMarker(), defaultValue);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getMinRange(double)
		 */
		public Range ISubscriptionSetDataModel_getMinRange(double defaultValue) throws InvalidEventMarkerException
		{
			// Same marker insertion for the min range.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getMinRange(getEventMarker(), defaultValue);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getMaxRange(double)
		 */
		public Range ISubscriptionSetDataModel_getMaxRange(double defaultValue) throws InvalidEventMarkerException
		{
			// Same marker insertion for the max range.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getMaxRange(getEventMarker(), defaultValue);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getMetricForSubscription(int)
		 */
		public Metric ISubscriptionSetDataModel_getMetricForSubscription(int index) throws InvalidEventMarkerException
		{
			// index is passed through after the marker, matching the journaled method's argument
			// order.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getMetricForSubscription(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getFrequencyForSubscription(int)
		 */
		public Frequency ISubscriptionSetDataModel_getFrequencyForSubscription(int index) throws InvalidEventMarkerException
		{
			// Frequency for the subscription at index, as of this adapter's marker.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getFrequencyForSubscription(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_hasData(int)
		 */
		public boolean ISubscriptionSetDataModel_hasData(int index) throws InvalidEventMarkerException
		{
			// Marker-bound hasData check.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_hasData(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getValueCount(int)
		 */
		public int ISubscriptionSetDataModel_getValueCount(int index) throws InvalidEventMarkerException
		{
			// Marker-bound value count.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getValueCount(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getHoleValueCount(int)
		 */
		public int ISubscriptionSetDataModel_getHoleValueCount(int index) throws InvalidEventMarkerException
		{
			// Marker-bound hole value count.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getHoleValueCount(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getValueRange(int, double)
		 */
		public Range ISubscriptionSetDataModel_getValueRange(int index, double defaultValue) throws InvalidEventMarkerException
		{
			// Per-subscription range; the marker goes first, then index and defaultValue.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getValueRange(getEventMarker(), index, defaultValue);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getEarliestQuantumForSubscription(int)
		 */
		public long ISubscriptionSetDataModel_getEarliestQuantumForSubscription(int index) throws InvalidEventMarkerException
		{
			// Earliest quantum for one subscription at this adapter's marker.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getEarliestQuantumForSubscription(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getLatestQuantumForSubscription(int)
		 */
		public long ISubscriptionSetDataModel_getLatestQuantumForSubscription(int index) throws InvalidEventMarkerException
		{
			// Latest quantum for one subscription at this adapter's marker.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getLatestQuantumForSubscription(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllTimestampsAsDoubles(int)
		 */
		public double[] ISubscriptionSetDataModel_getAllTimestampsAsDoubles(int index) throws InvalidEventMarkerException
		{
			// Timestamps array fetched at this adapter's marker.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getAllTimestampsAsDoubles(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllValuesAsDoubles(int, double)
		 */
		public double[] ISubscriptionSetDataModel_getAllValuesAsDoubles(int index, double defaultValue) throws InvalidEventMarkerException
		{
			// Values array fetched at this adapter's marker, with defaultValue forwarded.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getAllValuesAsDoubles(getEventMarker(), index, defaultValue);
		}

		/**
		 * The min and max arrays use the same marker and defaultValue passing as the values array
		 * above.
		 */
		public double[] ISubscriptionSetDataModel_getAllMinsAsDoubles(int index, double defaultValue) throws InvalidEventMarkerException
		{
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getAllMinsAsDoubles(getEventMarker(), index, defaultValue);
		}

		public double[] ISubscriptionSetDataModel_getAllMaxesAsDoubles(int index, double defaultValue) throws InvalidEventMarkerException
		{
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getAllMaxesAsDoubles(getEventMarker(), index, defaultValue);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getAllValuesForSubscription(int)
		 */
		public IMetricDataValue[] ISubscriptionSetDataModel_getAllValuesForSubscription(int index) throws InvalidEventMarkerException
		{
			// Raw data values for the subscription at this adapter's marker.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getAllValuesForSubscription(getEventMarker(), index);
		}

		/**
		 * @see ISubscriptionSetDataModel#ISubscriptionSetDataModel_getQuantumValueForSubscription(int, long)
		 */
		public IMetricDataValue ISubscriptionSetDataModel_getQuantumValueForSubscription(int index, long quantum) throws InvalidEventMarkerException
		{
			// Both index and quantum follow the marker, in the journaled method's order.
			return fJournaledSubscriptionSetDataModel.IJournaledSubscriptionSetDataModel_getQuantumValueForSubscription(getEventMarker(), index, quantum);
		}
	}


	/**
	 * An interface for a runnable which may be invoked on the event pump. If it throws an
	 * InvalidEventMarkerException, the filter handles the data model being behind.
	 */
	public interface IFilterRunnable
	{
		/**
		 * Declaring the checked exception lets callers of wrapAndCallOnEventPumpThread skip their
		 * own try/catch for stale markers.
		 */
		public void IFilterRunnable_run() throws InvalidEventMarkerException;
	}

}
