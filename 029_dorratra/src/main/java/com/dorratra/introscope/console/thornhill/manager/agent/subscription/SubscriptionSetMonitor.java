package com.dorratra.introscope.console.thornhill.manager.agent.subscription;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.util.subscription.DefaultJournaledSubscriptionSetDataModel;
import com.dorratra.introscope.util.subscription.IClampListener;
import com.dorratra.introscope.util.subscription.IExtendedLiveSubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetDataModel;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetDataModelModificationEventListener;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetFilterEventHandler;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetDataModelModificationEvent;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterAdapter;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterEvent;
import com.dorratra.introscope.util.subscription.PassthroughJournaledSubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.SubscriptionData;
import com.dorratra.introscope.util.subscription.SubscriptionKey;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.event.ITrackableListener;
import com.dorratra.util.event.ListenerTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

final class SubscriptionSetMonitor implements IExtendedLiveSubscriptionSetMonitor {

//_Class Constants_________________________________________________________________________________

    // The default time window to hold on to SubscriptionData (in milliseconds).
    private static final long kDefaultAgingWindowInMilliseconds = 1000 * 30;

//_Instance Variables______________________________________________________________________________

    private final long fAgingWindowInMilliseconds;

    // Hooks and services.
    private final SubscriptionOrganizer fSubscriptionOrganizer;
    /**
     * This lock guards fSubscriptions, fDefaultFrequency, fTornDown, the clamp state and the clamp
     * listener list. Java monitors are reentrant, so the nested synchronized calls below do not
     * block.
     */
    private final SubscriptionLock fSubscriptionLock;
    private final EventPump fEventPump;

    // Filter Support.
    private final HashSet<SubscriptionKey> fSubscriptions;
    /**
     * In this class fFilters is only read or changed inside tasks posted through invokeLater, not
     * under the subscription lock. The passthrough filter stays last, and the data model feeds the
     * first entry.
     */
    private final List<IJournaledSubscriptionSetFilter> fFilters;
    private final IJournaledSubscriptionSetFilter fPassthroughFilter;
    private ISubscriptionSetDataModelAdapter fAdapter;

    // Subscription support.
    private final SubscriptionDataHandler fSubscriptionDataHandler;

    // Data model support.
    private final DefaultJournaledSubscriptionSetDataModel fDataModel;
    private final ListenerTracker fDataModelListenerTracker;

    // Filter listener support.
    private final ListenerTracker fFilterListenerTracker;

    // The default frequency for metric subscriptions.
    private Frequency fDefaultFrequency;

    // This flag records batching state.
    // @see #updateBatchingState
    // @see #shouldBatch
    private boolean fShouldBatch;

    // Teardown support.
    private boolean fTornDown;

    // A map of the originally added filters vs their journaled adapter.
    // This is used in conjunction with add/removeFilter.
    private Map<ISubscriptionSetFilter, IJournaledSubscriptionSetFilter> fJournaledFilterMap;

    // A holder for metric data.
    private AMetricDataNotification fMetricDataNotification;
    // Clamp listener support.
    private EventListenerList fClampListenerList;

    /**
     * MAX_VALUE means not clamped, so listeners are only told once a clamped result set arrives or
     * the clamp count changes.
     */
    private int fClampedCount = Integer.MAX_VALUE;

    // Tracks closeables that are torn down with this monitor.
    private final CloseableTracker fCloseableTracker;

//_Constructor_____________________________________________________________________________________

    SubscriptionSetMonitor(SubscriptionOrganizer subscriptionOrganizer, SubscriptionLock subscriptionLock, EventPump eventPump, ISubscriptionSetDataModelAdapter adapter) {
        // Close over the hooks and services.
        fEventPump = eventPump;
        fAgingWindowInMilliseconds = SubscriptionSetMonitor.kDefaultAgingWindowInMilliseconds;
        fSubscriptionOrganizer = subscriptionOrganizer;
        fSubscriptionLock = subscriptionLock;
        // Create the subscription set.
        fSubscriptions = new HashSet<SubscriptionKey>();
        // Setup filter support.
        fFilters = new ArrayList<IJournaledSubscriptionSetFilter>(3);

        this.fMetricDataNotification = new MetricDataNotification();

        fCloseableTracker = new CloseableTracker(subscriptionOrganizer.getModuleFeedback());

        // Create the filter map.
        fJournaledFilterMap = Collections.synchronizedMap(new HashMap<ISubscriptionSetFilter, IJournaledSubscriptionSetFilter>());
        // Create the new data model, which is itself a filter.
        fDataModel = new DefaultJournaledSubscriptionSetDataModel(getModuleFeedback(), getEventPump(), fAgingWindowInMilliseconds);
        // Setup for the data model listener tracker.
        fDataModelListenerTracker = new ListenerTracker(getModuleFeedback(), Messages.getString("SubscriptionSetMonitor.DataModelListenerTracker_Log"), IJournaledSubscriptionSetDataModelModificationEventListener.class); //$NON-NLS-1$
        // Hookup the model listener.
        getEventPump().postAddBroadcastListener(getDataModelListenerTracker(), fDataModel.getEventListener());
        // Setup for the filter event listener tracker.
        fFilterListenerTracker = new ListenerTracker(getModuleFeedback(), Messages.getString("SubscriptionSetMonitor.FilterListenerTracker_Log"), ITrackableListener.class); //$NON-NLS-1$
        // Setup for clamp notification support.
        fClampListenerList = new EventListenerList();
        // Install the default frequency.
        ISubscriptionSetMonitor_setDefaultFrequency(Frequency.kDefaultSystemFrequency);

        // Create and install the passthrough filter.
        fPassthroughFilter = new PassthroughJournaledSubscriptionSetFilter(getModuleFeedback(), getEventPump(), fAgingWindowInMilliseconds);
        // This must be posted before addAdapter below, because both run later on the pump in
        // posting order and handleAddAdapter asserts that at least one filter is already in the
        // list.
        ISubscriptionSetMonitor_addFilter(fPassthroughFilter);

        // Add the adapter last.
        fAdapter = adapter;
        // The adapter attaches to whichever filter is last when its task runs, which is the
        // passthrough filter.
        addAdapter(fAdapter);

        // Make the subscription data handler.
        fSubscriptionDataHandler = new SubscriptionDataHandler();
        // Subscription batching is not on by default.
        fShouldBatch = false;
        // The monitor is alive.
        fTornDown = false;
    }

//_Accessing_______________________________________________________________________________________

    private SubscriptionOrganizer getSubscriptionOrganizer() {
        return fSubscriptionOrganizer;
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return getSubscriptionOrganizer().getModuleFeedback();
    }

    private EventPump getEventPump() {
        return fEventPump;
    }

    private ListenerTracker getDataModelListenerTracker() {
        return fDataModelListenerTracker;
    }

    private ListenerTracker getFilterListenerTracker() {
        return fFilterListenerTracker;
    }

    private SubscriptionLock getSubscriptionLock() {
        return fSubscriptionLock;
    }

//_ISubscriptionSetMonitor Interface_______________________________________________________________

    /**
     * Method ISubscriptionSetMonitor_getEventPump
     *
     * @return EventPump
     */
    @Override
    public EventPump ISubscriptionSetMonitor_getEventPump() {
        return this.getEventPump();
    }

    /**
     * Method ISubscriptionSetMonitor_getQuantumSizeInSeconds
     *
     * @return int
     */
    @Override
    public int ISubscriptionSetMonitor_getQuantumSizeInSeconds() {
        return this.getSubscriptionOrganizer().getQuantumInSeconds();
    }

    /**
     * Method ISubscriptionSetMonitor_getAgingWindowInMilliseconds
     *
     * @return long
     */
    @Override
    public long ISubscriptionSetMonitor_getAgingWindowInMilliseconds() {
        return SubscriptionSetMonitor.kDefaultAgingWindowInMilliseconds;
    }

    /**
     * Returns the value of the fAdapter property.
     *
     * @return ISubscriptionSetDataModelAdapter
     */
    @Override
    public ISubscriptionSetDataModelAdapter ISubscriptionSetMonitor_getDataModelAdapter() {
        return fAdapter;
    }

    /**
     * Method ISubscriptionSetMonitor_getSize
     *
     * @return int
     */
    @Override
    public int ISubscriptionSetMonitor_getSize() {
        return this.getSize();
    }

    /**
     * Returns the tracker of closeables owned by this monitor.
     *
     * @return CloseableTracker
     */
    public CloseableTracker getCloseableTracker() {
        return fCloseableTracker;
    }

    /**
     * Returns the size of the subscription set.
     *
     * @return The size of the subscription set.
     */
    private int getSize() {
        return fSubscriptions.size();
    }

    /**
     * Method ISubscriptionSetMonitor_setDefaultFrequency
     *
     * @param aFrequency Frequency
     */
    @Override
    public void ISubscriptionSetMonitor_setDefaultFrequency(Frequency aFrequency) {
        synchronized (getSubscriptionLock()) {
            // The assertion requires a period of at least 15 s. Setting an equal frequency again
            // does nothing.
            if (!isTornDown() && (!aFrequency.equals(fDefaultFrequency))) {
                assert aFrequency.getPeriodInMilliseconds() >= 15000;
                fDefaultFrequency = aFrequency;
                if (getSize() > 0) {
                    SubscriptionKey[] subscriptions = getSubscriptionKeys();
                    for (int i = 0; i < subscriptions.length; i++) {
                        // Every key is made with fDefaultFrequency, so the metrics are distinct
                        // and the re-keyed array holds no duplicates, which reset asserts.
                        subscriptions[i] = SubscriptionKey.getSubscriptionKey(subscriptions[i].getMetric(), fDefaultFrequency);
                    }
                    reset(subscriptions);
                }
            }
        }
    }

    private SubscriptionKey[] getSubscriptionKeys() {
        // This returns a new array that callers may overwrite without touching the set.
        return fSubscriptions.toArray(new SubscriptionKey[getSize()]);
    }

    /**
     * Method ISubscriptionSetMonitor_reset
     *
     * @param aMetrics Metric[]
     */
    @Override
    public void ISubscriptionSetMonitor_reset(Metric[] aMetrics) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                Assertion.wilyAssert(fDefaultFrequency != null);
                Assertion.wilyAssert(aMetrics != null);
                SubscriptionKey[] subscriptions = getSubscriptionKeys(aMetrics, fDefaultFrequency);
                reset(subscriptions);
            }
        }
    }

    /**
     * Method ISubscriptionSetMonitor_add
     *
     * @param aMetric Metric
     */
    @Override
    public void ISubscriptionSetMonitor_add(Metric aMetric) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                Assertion.wilyAssert(fDefaultFrequency != null);
                add(SubscriptionKey.getSubscriptionKey(aMetric, fDefaultFrequency));
            }
        }
    }

    /**
     * Method ISubscriptionSetMonitor_addAll
     *
     * @param aMetrics Metric[]
     */
    @Override
    public void ISubscriptionSetMonitor_addAll(Metric[] aMetrics) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                Assertion.wilyAssert(fDefaultFrequency != null);
                SubscriptionKey[] subscriptions = getSubscriptionKeys(aMetrics, fDefaultFrequency);
                addAll(subscriptions);
            }
        }
    }

    /**
     * Method ISubscriptionSetMonitor_remove
     *
     * @param aMetric Metric
     */
    @Override
    public void ISubscriptionSetMonitor_remove(Metric aMetric) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                Assertion.wilyAssert(fDefaultFrequency != null);
                remove(SubscriptionKey.getSubscriptionKey(aMetric, fDefaultFrequency));
            }
        }
    }

    private SubscriptionKey[] getSubscriptionKeys(Metric[] aMetrics, Frequency aDefaultFrequency) {
        SubscriptionKey[] subscriptions = new SubscriptionKey[aMetrics.length];
        for (int i = 0; i < aMetrics.length; i++) {
            subscriptions[i] = SubscriptionKey.getSubscriptionKey(aMetrics[i], aDefaultFrequency);
        }
        return subscriptions;
    }

    /**
     * Method ISubscriptionSetMonitor_removeAll
     *
     * @param aMetrics Metric[]
     */
    @Override
    public void ISubscriptionSetMonitor_removeAll(Metric[] aMetrics) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                Assertion.wilyAssert(fDefaultFrequency != null);
                SubscriptionKey[] subscriptions = getSubscriptionKeys(aMetrics, fDefaultFrequency);
                removeAll(subscriptions);
            }
        }
    }

    /**
     * Reset the managed set of subscriptions to the specified set of new subscriptions.
     *
     * @param aSubscriptions The set of new subscriptions.
     */
    private void reset(SubscriptionKey[] aSubscriptions) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                // Unsubscribe all the old subscriptions.
                for (SubscriptionKey subscription : fSubscriptions) {
                    unsubscribe(subscription);
                }
                // Clear all the subscriptions.
                fSubscriptions.clear();
                // Add in all the new subscriptions.
                for (int i = 0; i < aSubscriptions.length; i++) {
                    // Duplicate keys in the argument trip this assertion, because the set was
                    // cleared just before.
                    boolean result = fSubscriptions.add(aSubscriptions[i]);
                    Assertion.wilyAssert(result);
                }
                // Make sure connected filters know what's going on.
                notifyDataModelOfResetSubscriptions(aSubscriptions);
                // Update the batch state.
                updateBatchingState();
                // Subscribe to the new set of subscriptions.
                subscribe(aSubscriptions);
            }
        }
    }

    /**
     * Method reinitialize
     */
    public void reinitialize() {
        synchronized (getSubscriptionLock()) {
            if (fTornDown) {
                return;
            }
            // Resetting to an empty array unsubscribes everything and posts an empty reset before
            // the organizer is reset.
            ISubscriptionSetMonitor_reset(new Metric[0]);
            getSubscriptionOrganizer().resetSubscriptions();
        }
    }

    /**
     * Add a single subscription to the managed set of subscriptions.
     *
     * @param aSubscription The new subscription to add to the managed set.
     */
    private void add(SubscriptionKey aSubscription) {
        addAll(new SubscriptionKey[]{aSubscription});
    }

    /**
     * Add the specified set of subscriptions to the managed set.
     *
     * @param aSubscriptions The set of subscriptions to add to the managed set.
     */
    private void addAll(SubscriptionKey[] aSubscriptions) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                assert (aSubscriptions != null);
                // Callers must pass a non-empty array; add always passes one key.
                assert aSubscriptions.length > 0;
                List<SubscriptionKey> subscriptions = new ArrayList<SubscriptionKey>((Collection<? extends SubscriptionKey>) Arrays.asList(aSubscriptions));
                // Keys already in the set are dropped, so listeners and the organizer only hear
                // about keys that are truly new. If all keys are already present, nothing is
                // posted.
                subscriptions.removeAll(fSubscriptions);
                fSubscriptions.addAll(subscriptions);
                if (subscriptions.size() > 0) {
                    aSubscriptions = subscriptions.toArray(new SubscriptionKey[subscriptions.size()]);
                    notifyDataModelOfAddedSubscriptions(aSubscriptions);
                    updateBatchingState();
                    subscribe(aSubscriptions);
                }
            }
        }
    }

    /**
     * Add the specified subscriptions to the managed set. Subscriptions that are
     * not in the new set are collected but stay subscribed.
     *
     * @param aSubscriptions The new subscription set.
     */
    private void setSubscriptionSet(SubscriptionKey[] aSubscriptions) {
        synchronized (getSubscriptionLock()) {
            // An empty argument adds nothing. Keys missing from the argument are neither removed
            // nor unsubscribed.
            if (!isTornDown() && aSubscriptions.length > 0) {
                addAll(aSubscriptions);
            }
            if (fSubscriptions.size() > 0) {
                Set<SubscriptionKey> oldSubscriptions = (Set<SubscriptionKey>) fSubscriptions.clone();
                oldSubscriptions.removeAll(Arrays.asList(aSubscriptions));
                if (oldSubscriptions.size() > 0) {
                    SubscriptionKey[] keys = oldSubscriptions.toArray(new SubscriptionKey[oldSubscriptions.size()]);
                }

            }
        }
    }

    /**
     * Remove a single subscription from the managed set.
     *
     * @param aSubscription The subscription to remove from the managed set.
     */
    private void remove(SubscriptionKey aSubscription) {
        removeAll(new SubscriptionKey[]{aSubscription});
    }

    /**
     * Remove the specified set of subscriptions from the managed set.
     *
     * @param aSubscriptions The set of subscriptions to remove from the managed set.
     */
    private void removeAll(SubscriptionKey[] aSubscriptions) {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                // The specified subscriptions should already be in the set.
                assert fSubscriptions.containsAll(Arrays.asList(aSubscriptions));
                fSubscriptions.removeAll(Arrays.asList(aSubscriptions));
                // Removal may turn batching off.
                updateBatchingState();
                unsubscribe(aSubscriptions);
                notifyDataModelOfRemovedSubscriptions(aSubscriptions);
            }
        }
    }

//_Filter Management_______________________________________________________________________________

    /**
     * Method ISubscriptionSetMonitor_addFilter
     *
     * @param aFilter ISubscriptionSetFilter
     */
    @Override
    public void ISubscriptionSetMonitor_addFilter(final ISubscriptionSetFilter aFilter) {
        // The plain filter is wrapped and remembered, so removeFilter with the same object can
        // find its wrapper.
        IJournaledSubscriptionSetFilter journaledFilter = createAndCacheJournaledFilter(aFilter);
        ISubscriptionSetMonitor_addFilter(journaledFilter);
    }

    /**
     * Method ISubscriptionSetMonitor_addFilter
     *
     * @param aFilter IJournaledSubscriptionSetFilter
     */
    @Override
    public void ISubscriptionSetMonitor_addFilter(final IJournaledSubscriptionSetFilter aFilter) {
        // Chain changes run on the event pump, so they are ordered with the events being delivered
        // to the filters.
        getEventPump().invokeLater(new IEventMarkedRunnable() {
            @Override
            public void IEventMarkedRunnable_run(EventMarker aSourceMarker) {
                handleAddFilter(aFilter);
            }
        });
    }

    /**
     * Method ISubscriptionSetMonitor_removeFilter
     *
     * @param aFilter ISubscriptionSetFilter
     */
    @Override
    public void ISubscriptionSetMonitor_removeFilter(ISubscriptionSetFilter aFilter) {
        // The passthrough filter must never be removed, because handleRemoveFilter needs a filter
        // after the one removed.
        Assertion.wilyAssert(aFilter != fPassthroughFilter);
        // Only filters added through the plain overload are in the map; the assertion fails for
        // any other filter.
        IJournaledSubscriptionSetFilter journaledFilter = removeJournaledFilter(aFilter);
        ISubscriptionSetMonitor_removeFilter(journaledFilter);
    }

    /**
     * Method ISubscriptionSetMonitor_removeFilter
     *
     * @param aFilter IJournaledSubscriptionSetFilter
     */
    @Override
    public void ISubscriptionSetMonitor_removeFilter(final IJournaledSubscriptionSetFilter aFilter) {
        getEventPump().invokeLater(new IEventMarkedRunnable() {
            @Override
            public void IEventMarkedRunnable_run(EventMarker aSourceMarker) {
                handleRemoveFilter(aFilter);
            }
        });
    }

    /**
     * Method ISubscriptionSetMonitor_addDataModelModificationListener
     *
     * @param aListener IJournaledSubscriptionSetDataModelModificationEventListener
     */
    @Override
    public void ISubscriptionSetMonitor_addDataModelModificationListener(IJournaledSubscriptionSetDataModelModificationEventListener aListener) {
        synchronized (getSubscriptionLock()) {
            // This is done under the lock, so the key snapshot, the add event and the recent
            // histories all describe the same set.
            SubscriptionKey[] subscriptions = fSubscriptions.toArray(new SubscriptionKey[getSize()]);
            // Post an add event to be broadcast.
            JournaledSubscriptionSetDataModelModificationEvent event = JournaledSubscriptionSetDataModelModificationEvent.getAddEvent(subscriptions);
            getEventPump().postAddBroadcastListener(getDataModelListenerTracker(), aListener, event);
            // Collect the recent data for the current subscriptions.
            SubscriptionData[] datasets = fSubscriptionOrganizer.getRecentHistories(subscriptions);
            JournaledSubscriptionSetDataModelModificationEvent dataEvent = JournaledSubscriptionSetDataModelModificationEvent.getDataChangedEvent(datasets);
            // Post the data to just the new listener.
            getEventPump().postTargetedEvent(getDataModelListenerTracker(), aListener, dataEvent);
        }
    }

    /**
     * Method ISubscriptionSetMonitor_removeDataModelModificationListener
     *
     * @param aListener IJournaledSubscriptionSetDataModelModificationEventListener
     */
    @Override
    public void ISubscriptionSetMonitor_removeDataModelModificationListener(IJournaledSubscriptionSetDataModelModificationEventListener aListener) {
        // Removal is posted through the pump, so events already queued may still reach the
        // listener.
        getEventPump().postRemoveBroadcastListener(getDataModelListenerTracker(), aListener);
    }

    /**
     * Method addAdapter
     *
     * @param aAdapter IJournaledSubscriptionSetFilterEventHandler
     */
    private void addAdapter(final IJournaledSubscriptionSetFilterEventHandler aAdapter) {
        Assertion.wilyAssert(aAdapter != null);
        getEventPump().invokeLater(new IEventMarkedRunnable() {
            @Override
            public void IEventMarkedRunnable_run(EventMarker aSourceMarker) {
                handleAddAdapter(aAdapter);
            }
        });
    }

    /**
     * Method handleAddFilter
     *
     * @param aFilter IJournaledSubscriptionSetFilter
     */
    private void handleAddFilter(IJournaledSubscriptionSetFilter aFilter) {
        noticeAddFilter(aFilter);

        // The new filter goes just before the last entry, so the passthrough filter, added first,
        // always stays at the tail where the adapter is attached. With [P], adding A uses index 0:
        // the data model feeds A, A feeds P, giving [A, P]. Adding B then uses index 1: A feeds B,
        // B feeds P, giving [A, B, P].
        int insertionIndex = (fFilters.size() > 0) ? fFilters.size() - 1 : 0;

        // The upstream source is the data model for the first slot and otherwise the filter just
        // before the slot; every filter can serve as a data model for the next one.
        Object fDataModel1 = fDataModel;
        if (insertionIndex > 0) {
            fDataModel1 = fFilters.get(insertionIndex - 1);
        }
        IJournaledSubscriptionSetFilter nextFilter = null;
        if (fFilters.size() > insertionIndex) {
            nextFilter = fFilters.get(insertionIndex);
        }

        // The list is updated before the connect events are posted, so a later queued add or
        // remove sees the new chain.
        fFilters.add(insertionIndex, aFilter);

        connectFilter((IJournaledSubscriptionSetDataModel) fDataModel1, aFilter);
        if (nextFilter != null) {
            connectFilter(aFilter, nextFilter);
        }
    }

    /**
     * Method handleRemoveFilter
     *
     * @param aFilter IJournaledSubscriptionSetFilter
     */
    private void handleRemoveFilter(IJournaledSubscriptionSetFilter aFilter) {
        noticeRemoveFilter(aFilter);

        int index = fFilters.indexOf(aFilter);
        // The removed filter always has a successor, at minimum the passthrough filter.
        Assertion.wilyAssert(index < fFilters.size() - 1); // There should be at least one after this.

        if (index != -1) {
            Object fDataModel1 = fDataModel;
            if (index > 0) {
                fDataModel1 = fFilters.get(index - 1);
            }
            IJournaledSubscriptionSetFilter nextFilter = fFilters.get(index + 1);

            fFilters.remove(index);

            // The predecessor, or the data model, is wired to the successor before the removed
            // filter is cleared, so the chain has no gap.
            connectFilter((IJournaledSubscriptionSetDataModel) fDataModel1, nextFilter);
            disconnectFilter(aFilter);
        }
        // If the filter is not in the filters list... que sera.
    }

    /**
     * Method handleAddAdapter
     *
     * @param aAdapter IJournaledSubscriptionSetFilterEventHandler
     */
    private void handleAddAdapter(IJournaledSubscriptionSetFilterEventHandler aAdapter) {
        // Only the adapter given to the constructor is attached here.
        Assertion.wilyAssert(aAdapter == fAdapter);
        Assertion.wilyAssert(fFilters.size() > 0);
        IJournaledSubscriptionSetDataModel dataModel = fFilters.get(fFilters.size() - 1);
        connectFilter(dataModel, aAdapter);
    }

    /**
     * Method connectFilter
     *
     * @param aDataModel IJournaledSubscriptionSetDataModel
     * @param aFilter    IJournaledSubscriptionSetFilterEventHandler
     */
    private void connectFilter(IJournaledSubscriptionSetDataModel aDataModel, final IJournaledSubscriptionSetFilterEventHandler aFilter) {
        // The event tells the filter which data model to read from; a clear event from
        // disconnectFilter detaches it.
        JournaledSubscriptionSetFilterEvent event = JournaledSubscriptionSetFilterEvent.getSetDataModelEvent(aDataModel);

        getEventPump().postTargetedSlaveEvent(getFilterListenerTracker(), aFilter.IJournaledSubscriptionSetFilterEventHandler_getFilterEventListener(), event);
    }

    /**
     * Method disconnectFilter
     *
     * @param aFilter IJournaledSubscriptionSetFilterEventHandler
     */
    private void disconnectFilter(IJournaledSubscriptionSetFilterEventHandler aFilter) {
        JournaledSubscriptionSetFilterEvent event = JournaledSubscriptionSetFilterEvent.getClearDataModelEvent();
        getEventPump().postTargetedSlaveEvent(getFilterListenerTracker(), aFilter.IJournaledSubscriptionSetFilterEventHandler_getFilterEventListener(), event);
    }

    /**
     * Method createAndCacheJournaledFilter
     *
     * @param aFilter ISubscriptionSetFilter
     * @return IJournaledSubscriptionSetFilter
     */
    private IJournaledSubscriptionSetFilter createAndCacheJournaledFilter(ISubscriptionSetFilter aFilter) {
        assert aFilter != null;
        IJournaledSubscriptionSetFilter journaledFilter = new JournaledSubscriptionSetFilterAdapter(getModuleFeedback(), getEventPump(), fAgingWindowInMilliseconds, aFilter);
        fJournaledFilterMap.put(aFilter, journaledFilter);
        return journaledFilter;
    }

    /**
     * Method removeJournaledFilter
     *
     * @param aFilter ISubscriptionSetFilter
     * @return IJournaledSubscriptionSetFilter
     */
    private IJournaledSubscriptionSetFilter removeJournaledFilter(ISubscriptionSetFilter aFilter) {
        assert aFilter != null;
        IJournaledSubscriptionSetFilter journaledFilter = fJournaledFilterMap.remove(aFilter);
        assert journaledFilter != null;
        return journaledFilter;
    }

    /**
     * Method ISubscriptionSetMonitor_teardown
     */
    @Override
    public void ISubscriptionSetMonitor_teardown() {
        // Teardown runs only once. Later calls and most public methods see fTornDown and do
        // nothing.
        synchronized (getSubscriptionLock()) {
            if (isTornDown()) {
                return;
            }
            // Tracked closeables are closed before any subscriptions are dropped.
            fCloseableTracker.teardown();
            // Remove subscriptions.
            for (SubscriptionKey subscription : fSubscriptions) {
                unsubscribe(subscription);
            }
            // Clear subs
            fSubscriptions.clear();
            // Cleanup the subscription handler.
            fSubscriptionDataHandler.teardown();
            // Tear down the data model.
            getEventPump().postRemoveBroadcastListener(getDataModelListenerTracker(), fDataModel.getEventListener());
            // Tell the SO that the monitor is going away.
            fSubscriptionOrganizer.tearDown();
            // Release the clamp listener list
            fClampListenerList = null;
            // Note that the tracker has reached its end of life..
            fTornDown = true;
        }
    }

    /**
     * Returns the known teardown status of this monitor.
     *
     * @return <code>true</code> if the monitor has been told to teardown.
     */
    public boolean isTornDown() {
        synchronized (getSubscriptionLock()) {
            return fTornDown;
        }
    }

    /**
     * Method ISubscriptionSetMonitor_getMonitoredMetrics
     *
     * @return Metric[]
     */
    @Override
    public Metric[] ISubscriptionSetMonitor_getMonitoredMetrics() {
        synchronized (getSubscriptionLock()) {
            if (!isTornDown()) {
                // The result comes from set iteration and has no fixed order. After teardown an
                // empty array is returned, not null.
                Metric[] result = new Metric[fSubscriptions.size()];
                SubscriptionKey key;
                int count = 0;
                for (SubscriptionKey subscription : fSubscriptions) {
                    key = subscription;
                    result[count++] = key.getMetric();
                }
                return result;
            } else {
                return new Metric[0];
            }
        }
    }

//_ Local _________________________________________________________________________________________

    /**
     * Subscribe to the specified set of subscriptions.
     *
     * @param aSubscriptions The new subscription set.
     */
    private void subscribe(SubscriptionKey[] aSubscriptions) {
        // When the server is unavailable, the keys stay in fSubscriptions but are not subscribed.
        try {
            getSubscriptionOrganizer().subscribe(aSubscriptions, fSubscriptionDataHandler);
        } catch (ServerNotAvailableException exc) {
            // Ignored while the server is not available.
        } catch (ESEPermissionException exc) {
            Assertion.wilyAssert(false); // Not expected here.
        }
    }

    /**
     * Unsubscribe from the specified subscription.
     *
     * @param aSubscription The subscription to get rid of.
     */
    private void unsubscribe(SubscriptionKey aSubscription) {
        getSubscriptionOrganizer().unsubscribe(aSubscription, fSubscriptionDataHandler);
    }

    /**
     * Unsubscribe from the specified subscriptions.
     *
     * @param aSubscriptions The subscriptions to get rid of.
     */
    private void unsubscribe(SubscriptionKey[] aSubscriptions) {
        getSubscriptionOrganizer().unsubscribe(aSubscriptions, fSubscriptionDataHandler);
    }

//_ Model Notification ____________________________________________________________________________

    /**
     * Method notifyDataModelOfResetSubscriptions
     *
     * @param aSubscriptions SubscriptionKey[]
     */
    private void notifyDataModelOfResetSubscriptions(SubscriptionKey[] aSubscriptions) {
        JournaledSubscriptionSetDataModelModificationEvent event = JournaledSubscriptionSetDataModelModificationEvent.getResetEvent(aSubscriptions);
        getEventPump().postBroadcastEvent(getDataModelListenerTracker(), event);
    }

    /**
     * Method notifyDataModelOfAddedSubscriptions
     *
     * @param aSubscriptions SubscriptionKey[]
     */
    private void notifyDataModelOfAddedSubscriptions(SubscriptionKey[] aSubscriptions) {
        JournaledSubscriptionSetDataModelModificationEvent event = JournaledSubscriptionSetDataModelModificationEvent.getAddEvent(aSubscriptions);
        getEventPump().postBroadcastEvent(getDataModelListenerTracker(), event);
    }

    /**
     * Method notifyDataModelOfRemovedSubscriptions
     *
     * @param aSubscriptions SubscriptionKey[]
     */
    private void notifyDataModelOfRemovedSubscriptions(SubscriptionKey[] aSubscriptions) {
        JournaledSubscriptionSetDataModelModificationEvent event = JournaledSubscriptionSetDataModelModificationEvent.getRemoveEvent(aSubscriptions);
        getEventPump().postBroadcastEvent(getDataModelListenerTracker(), event);
    }

    /**
     * Method notifyDataModelOfChangedDataSets
     *
     * @param aDatasets SubscriptionData[]
     */
    private void notifyDataModelOfChangedDataSets(SubscriptionData[] aDatasets) {
        JournaledSubscriptionSetDataModelModificationEvent event = JournaledSubscriptionSetDataModelModificationEvent.getDataChangedEvent(aDatasets);
        getEventPump().postBroadcastEvent(getDataModelListenerTracker(), event);
    }

    /**
     * Method notifyDataModelOfNewTimeslice
     *
     * @param aQuantum long
     * @param aDatasets SubscriptionData[]
     */
    private void notifyDataModelOfNewTimeslice(long aQuantum, SubscriptionData[] aDatasets) {
        JournaledSubscriptionSetDataModelModificationEvent event = JournaledSubscriptionSetDataModelModificationEvent.getQuantumFinishedEvent(aQuantum, aDatasets);
        getEventPump().postBroadcastEvent(getDataModelListenerTracker(), event);
    }

    private boolean shouldBatch() {
        return fShouldBatch;
    }

//_ Subscription Batching Support _________________________________________________________________

    /**
     * This routine updates the state of a cache flag used to determine
     * if subscriptions results need to be batched before firing off
     * to the filter model.
     */
    private void updateBatchingState() {
        // Batching turns on once the set holds 10 keys. For example, 9 keys plus 1 added turns it
        // on, and dropping back to 9 turns it off and flushes the pending batch.
        boolean newState = calculateShouldBatch();
        if (newState && !fShouldBatch) {
            fShouldBatch = true;
        } else if (!newState && fShouldBatch) {
            // Batching is transitioning off. We thus need to flush
            // the existing batch (if any).
            fSubscriptionDataHandler.sendBatch();
            fShouldBatch = false;
        }
    }

    /**
     * Batching is used once the subscription set holds at least ten subscriptions.
     *
     * @return boolean
     */
    private boolean calculateShouldBatch() {
        if (fSubscriptions.size() >= 10) {
            return true;
        }

        return false;
    }

    /**
     * Flushes any batched data sets to the data model.
     */
    public void batchTimeoutNotification() {
        // This posts whatever has built up since the last flush; nothing is posted when the batch
        // is empty.
        fSubscriptionDataHandler.sendBatch();
    }

//_Embedded Classes_______________________________________________________________________________

    private final class SubscriptionDataHandler implements ITimesliceSubscription {

//_Instance Variables__________________________________________________________________________

        private ArrayList<SubscriptionData> fTimesliceData;
        // For batching required.
        private ArrayList<SubscriptionData> fBatchedDatasets;

//_Constructor_________________________________________________________________________________

        /**
         * Constructor SubscriptionDataHandler
         */
        public SubscriptionDataHandler() {
            super();

            fTimesliceData = new ArrayList<SubscriptionData>();
            fBatchedDatasets = new ArrayList<SubscriptionData>();
        }

//_Local_______________________________________________________________________________________

        /**
         * Method teardown
         */
        public void teardown() {
            // Batched data is dropped here without being posted.
            fBatchedDatasets.clear();
        }

        /**
         * Method addToBatch
         *
         * @param aData SubscriptionData
         */
        private void addToBatch(SubscriptionData aData) {
            fBatchedDatasets.add(aData);
        }

        /**
         * Method sendBatch
         */
        public void sendBatch() {
            if (!fBatchedDatasets.isEmpty()) {
                SubscriptionData[] datasets = fBatchedDatasets.toArray(new SubscriptionData[fBatchedDatasets.size()]);
                notifyDataModelOfChangedDataSets(datasets);
                fBatchedDatasets.clear();
            }
        }

//_ ITimesliceSubscription Interface____________________________________________________________

        /**
         * Method ITimesliceSubscription_datasetChanged
         *
         * @param aData SubscriptionData
         */
        @Override
        public void ITimesliceSubscription_datasetChanged(SubscriptionData aData) {
            if (shouldBatch()) {
                addToBatch(aData);
            } else {
                // Without batching, each change is posted at once as a one-element event.
                notifyDataModelOfChangedDataSets(new SubscriptionData[]{aData});
            }
        }

        /**
         * Method ITimesliceSubscription_timesliceStart
         *
         * @param aQuantum long
         */
        @Override
        public void ITimesliceSubscription_timesliceStart(long aQuantum) {
            // Changes batched before a timeslice starts are posted ahead of that timeslice's
            // values.
            sendBatch();
        }

        /**
         * Method ITimesliceSubscription_timesliceValue
         *
         * @param aQuantum long
         * @param aData SubscriptionData
         */
        @Override
        public void ITimesliceSubscription_timesliceValue(long aQuantum, SubscriptionData aData) {
            // Values build up between start and finish of a timeslice.
            fTimesliceData.add(aData);
        }

        /**
         * Method ITimesliceSubscription_timesliceFinish
         *
         * @param aQuantum long
         */
        @Override
        public void ITimesliceSubscription_timesliceFinish(long aQuantum) {
            // This posts even when no values arrived, then empties the buffer for the next
            // timeslice.
            notifyDataModelOfNewTimeslice(aQuantum, fTimesliceData.toArray(new SubscriptionData[fTimesliceData.size()]));
            fTimesliceData.clear();
        }

    }

//_Debug Support___________________________________________________________________________________

    /**
     * Hook called before a filter is added.
     *
     * @param aFilter IJournaledSubscriptionSetFilter
     */
    private void noticeAddFilter(IJournaledSubscriptionSetFilter aFilter) {
    }

    /**
     * Hook called before a filter is removed.
     *
     * @param aFilter IJournaledSubscriptionSetFilter
     */
    private void noticeRemoveFilter(IJournaledSubscriptionSetFilter aFilter) {
    }

    /**
     * Returns the value of the fMetricDataNotification property.
     *
     * @return AMetricDataNotification
     */
    @Override
    public AMetricDataNotification getMetricDataNotification() {
        return fMetricDataNotification;
    }

    // Computes the clamp count for a timeslice result set.
    private int getTimesliceClampValue(ITimeslicedResultSet aTimeslicedResultSet) {
        boolean clamped = aTimeslicedResultSet.isClamped();
        // A non-clamped set reports MAX_VALUE, the same value fClampedCount starts with.
        return clamped ? aTimeslicedResultSet.getClampedCount() : Integer.MAX_VALUE;
    }

    public void fireSubscriptions(ITimeslicedResultSet[] aDataset) {
        synchronized (getSubscriptionLock()) {
            if (fTornDown) {
                return;
            }
            // An empty array changes nothing, not even the first-set flag.
            if (aDataset.length == 0) {
                return;
            }

            // this is used to compute the clamp property.
            int clampCount = Integer.MAX_VALUE;

            Metric[] metrics;
            // The cast holds because the constructor always assigns a MetricDataNotification here.
            // The first delivery, or any delivery with several result sets, is treated as a full
            // history. A later single result set counts as one new timeslice.
            if (((MetricDataNotification) fMetricDataNotification).isFirstSet || aDataset.length != 1) {
                if (!fDefaultFrequency.equals(aDataset[0].getPeriod())) {
                    // Clearing first leaves the set empty, so the frequency change does not re-key
                    // and resubscribe the old metrics at the old period.
                    reinitialize();
                    ISubscriptionSetMonitor_setDefaultFrequency(aDataset[0].getPeriod());
                }
                Set<Metric> metricsSet = new HashSet<Metric>();
                for (int i = 0; i < aDataset.length; i++) {
                    // Metrics are merged across all result sets; the set removes duplicates
                    // between them.
                    metricsSet.addAll(Arrays.asList(aDataset[i].getMetricNames()));
                }
                metrics = metricsSet.toArray(new Metric[metricsSet.size()]);
                // The clamp state comes from the newest, last result set.
                clampCount = getTimesliceClampValue(aDataset[aDataset.length - 1]);
            } else {
                metrics = aDataset[0].getMetricNames();
                clampCount = getTimesliceClampValue(aDataset[0]);
            }
            // Listeners are told only when the clamp count changes, and they are called while the
            // lock is held.
            if (clampCount != fClampedCount) {
                fClampedCount = clampCount;
                noticeClampCountChanged();
            }

            SubscriptionKey[] currentKeys = getSubscriptionKeys(metrics, fDefaultFrequency);
            // Metrics that are new are added and subscribed; metrics already present are kept.
            setSubscriptionSet(currentKeys);

            // For example, a 30 s period with a 15 s organizer quantum gives 2, and 15 s with 15 s
            // gives 1. A period shorter than the quantum gives 0.
            long quantumInSeconds = fDefaultFrequency.getPeriodInSeconds() / fSubscriptionOrganizer.getQuantumInSeconds();
            // We don't expect zero.
            assert quantumInSeconds != 0;

            for (int d = 0; d < aDataset.length; d++) {
                ITimeslicedResultSet incomingData = aDataset[d];
                // The division is long division and truncates before Math.ceil. For example, index
                // 7 with a step of 2 gives 7 / 2 = 3, then 6.
                long quantum = incomingData.getTimeMarker().getTimesliceIndex();
                // Align the timeslice index to a multiple of quantumInSeconds.
                quantum = ((long) Math.ceil(quantum / quantumInSeconds)) * quantumInSeconds;
                // Hand the metric values over to the organizer.
                noticeRemoteTimesliceDataArrival(quantum, incomingData.toArray());
            }

            // The flag is cleared only after the whole set is processed. It is volatile and is
            // read on each delivery.
            if (((MetricDataNotification) fMetricDataNotification).isFirstSet) {
                ((MetricDataNotification) fMetricDataNotification).isFirstSet = false;
            }
        }
    }

    /**
     * Populate the data that arrived back from agent in the journal history dataset
     *
     * @param aQuantum
     * @param aMetricDataArray
     */
    private void noticeRemoteTimesliceDataArrival(long aQuantum, MetricData[] aMetricDataArray) {
        synchronized (getSubscriptionLock()) {
            fSubscriptionOrganizer.noticeRemoteTimesliceDataArrival(aQuantum, aMetricDataArray);
        }
    }

    private void noticeClampCountChanged() {
        synchronized (getSubscriptionLock()) {
            // Listeners are called with the lock held.
            IClampListener[] listeners = fClampListenerList.getListeners(IClampListener.class);
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].clampValueChanged(fClampedCount);
            }
        }
    }

    /**
     * This forwards data delivered for this monitor to fireSubscriptions. A changed metric set or
     * a closing notification clears all subscriptions through reinitialize.
     */
    private class MetricDataNotification extends AMetricDataNotification {
        volatile boolean isFirstSet = true;

        /**
         * Process the resulting data from the notifier.
         *
         * @param aIncomingData the incoming data, fired from the notifier
         */
        public void handleData(ITimeslicedResultSet[] aIncomingData) {
            SubscriptionSetMonitor.this.fireSubscriptions(aIncomingData);
        }

        /**
         * Method reportException
         *
         * @param e Exception
         */
        @Override
        public void reportException(Exception e) {
            // The message is logged as an error and the full exception at debug level.
            getModuleFeedback().error(e.toString());
            getModuleFeedback().debug(e);
        }

        /**
         * Handle the event when the whole set of monitored metrics changed.
         */
        public void entireSetChanged() {
            SubscriptionSetMonitor.this.reinitialize();
        }

        /**
         * Handle the closing of the notification.
         */
        public void closing() {
            SubscriptionSetMonitor.this.reinitialize();
        }
    }

    /**
     * Method addClampListener
     *
     * @param aClampListener IClampListener
     */
    public void addClampListener(IClampListener aClampListener) {
        synchronized (getSubscriptionLock()) {
            if (!fTornDown) {
                fClampListenerList.add(IClampListener.class, aClampListener);
            }
        }
    }

    /**
     * Method removeClampListener
     *
     * @param aClampListener IClampListener
     */
    public void removeClampListener(IClampListener aClampListener) {
        synchronized (getSubscriptionLock()) {
            if (!fTornDown) {
                fClampListenerList.remove(IClampListener.class, aClampListener);
            }
        }
    }

    /**
     * Method ISubscriptionSetMonitor_setMaxDataPointsSize
     *
     * @param aMaxDataPointsSize int
     */
    @Override
    public void ISubscriptionSetMonitor_setMaxDataPointsSize(int aMaxDataPointsSize) {
        fSubscriptionOrganizer.setMaxDataPointsCount(aMaxDataPointsSize);
    }
}
