/*
 * Limits a subscription set to at most the configured number of visible subscriptions, keeping one
 * MetricState per data model index. Each state comes from the TopNFilter: exclude list first, then
 * include list, otherwise normal. Included metrics take visible slots before normal ones, each
 * group in data model order, and excluded metrics are never shown. Each data model event rebuilds
 * the whole list and then hides or shows only the indexes whose visibility flipped, while an
 * entire-set change reapplies visibility to every index. Settings listeners receive the current
 * TopNFilter when they register and again whenever setFilterSettings installs a non-equal one.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.util.subscription.ASubscriptionSetRemovalFilter;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filter for the top N items
 */
public final class TopNSubscriptionSetFilter extends ASubscriptionSetRemovalFilter
{

    /**
     * Listeners for settings changes. The set's own monitor guards every add, every remove and
     * every notification.
     */
    private Set fFilterListeners;

    /**
     * Current settings, read on every state calculation. Only setFilterSettings replaces them and
     * triggers a rebuild.
     */
    private TopNFilter fFilterSettings;

    /**
     * These shared singleton states are compared with == throughout. That works because
     * MetricState's private constructor creates exactly these five instances.
     */
    private static final MetricState kNormalNotShownMetric = MetricState.getNormalNotShownState();
    private static final MetricState kNormalShownMetric = MetricState.getNormalShownState();
    private static final MetricState kExcludedMetric = MetricState.getExcludedState();
    private static final MetricState kIncludedNotShownMetric = MetricState.getIncludedNotShownState();
    private static final MetricState kIncludedShownMetric = MetricState.getIncludedShownState();

    // this list should at all times be the same size as the underlying data model
    // it is used as a cache of state, as an optimization.
    private List fMetricStates = new ArrayList(0);

    public TopNSubscriptionSetFilter( final TopNFilter filterSettings )
    {
        // The state list is empty at construction and grows only when a data model event rebuilds
        // it.
        fFilterListeners = new HashSet();
        fFilterSettings = filterSettings;
    }

    public void addFilterListenerWithRewind( final ITopNFilterListener listener )
    {
        synchronized(fFilterListeners)
        {
            // With assertions enabled, a duplicate listener fails here. With assertions disabled,
            // the set keeps a single copy, but the listener is still called again below.
            final boolean result = fFilterListeners.add(listener);
            assert result;

            final TopNFilter filter = getFilterSettings();
            // This callback runs while holding the lock, so a notifyListenersOfNewFilterSettings
            // call cannot slip in between registration and the first delivery.
            listener.ITopNFilterListener_filterChanged( filter );
        }
    }

    public void removeFilterListener(final ITopNFilterListener listener)
    {
        synchronized(fFilterListeners)
        {
            final boolean result = fFilterListeners.remove(listener);
            // Removing a listener that was never added trips the assertion.
            assert result;
        }
    }

    private void notifyListenersOfNewFilterSettings()
    {
        synchronized(fFilterListeners)
        {
            // Iterating over a copied array lets a listener add or remove listeners from its own
            // callback on this thread, since Java monitors are reentrant, without disturbing the
            // loop.
            final ITopNFilterListener[] listenerSnapshot = (ITopNFilterListener[]) fFilterListeners.toArray(new ITopNFilterListener[fFilterListeners.size()]);
            final TopNFilter filter = getFilterSettings();
            for (final ITopNFilterListener element : listenerSnapshot)
                element.ITopNFilterListener_filterChanged( filter );
        }
    }

    public TopNFilter getFilterSettings() {
        return fFilterSettings;
    }

    public void setFilterSettings(final TopNFilter filterSettings) throws InvalidEventMarkerException {
        // An equal TopNFilter is ignored: no listener calls and no rebuild. The field is assigned
        // before notifying, so both listeners and handleEntireSetChanged read the new settings
        // through getFilterSettings.
        if (!fFilterSettings.equals(filterSettings)) {
            fFilterSettings = filterSettings;
            notifyListenersOfNewFilterSettings();
            handleEntireSetChanged();
        }
    }

    // -----------------------------------------------------
    // --------- "SHORTCUTS" INTO PARAMETER CLASS----------
    // -----------------------------------------------------


    private int getFilterSize()
    {
        return getFilterSettings().getFilterSize();
    }

    private Metric[] getIncludedMetrics()
    {
        return getFilterSettings().getIncludeList();
    }

    private Metric[] getExcludedMetrics()
    {
        return getFilterSettings().getExcludeList();
    }


    private boolean isIncludedMetric( final Metric metric )
    {
        // The list is scanned linearly and equals is called on each entry, so entries must be
        // non-null. Each state calculation costs the combined length of the include and exclude
        // lists.
        final Metric[] includedMetrics = getIncludedMetrics();
        for (final Metric element : includedMetrics) {
            if (element.equals(metric))
                return true;
        }
        return false;
    }

    private boolean isExcludedMetric( final Metric metric )
    {
        final Metric[] excludedMetrics = getExcludedMetrics();
        for (final Metric element : excludedMetrics) {
            if (element.equals(metric))
                return true;
        }
        return false;
    }


    // -----------------------------------------------------
    // ------------------ METRIC LIST UPDATING -------------
    // -----------------------------------------------------

    private int getSize() {
        return fMetricStates.size();
    }

    private MetricState getMetricState( final int index )
    {
        return (MetricState) fMetricStates.get(index);
    }


    /**
     * Exclusion is checked first, so a metric in both lists counts as excluded. Only the NotShown
     * variants are returned here; buildNewMetricList assigns visibility afterwards.
     */
    private MetricState calculateMetricState( final int index ) throws InvalidEventMarkerException {
        final Metric metric = getDataModel().ISubscriptionSetDataModel_getMetricForSubscription(index);
        if (isExcludedMetric(metric)) {
            return kExcludedMetric;
        }
        if (isIncludedMetric(metric)) {
            return kIncludedNotShownMetric;
        }
        return kNormalNotShownMetric;
    }

    /*
     * Included metrics are shown first, up to the filter size; the remaining
     * slots go to normal metrics in data model order.
     */
    private List buildNewMetricList() throws InvalidEventMarkerException {
        int count;
        int numIncludedToShow;
        int numNormalToShow;

        int totalNumIncluded = 0;

        // The count comes from the data model, not the old list, so the result always matches the
        // model's current size.
        count = getDataModel().ISubscriptionSetDataModel_getSubscriptionCount();
        final ArrayList list = new ArrayList(count);

        for (int i = 0; i < count; i++) {
            final MetricState state = calculateMetricState(i);
            if( state == kIncludedNotShownMetric )
                ++totalNumIncluded;
            list.add(state);
        }

        // Example with filter size 3 and states [normal, included, excluded, normal, normal]:
        // there is one included metric, so numIncludedToShow is 1 and numNormalToShow is 2. The
        // pass below shows indexes 0, 1 and 3, leaves 2 excluded and leaves 4 hidden. With more
        // included metrics than slots, only the earliest included ones show and no normal metric
        // does.
        numIncludedToShow = totalNumIncluded;
        if( numIncludedToShow > getFilterSize() )
            numIncludedToShow = getFilterSize();

        numNormalToShow = getFilterSize() - numIncludedToShow;

        for (int i = 0; i < count; i++) {
            final MetricState state = (MetricState) list.get(i);

            if ((state == kIncludedNotShownMetric) && (numIncludedToShow > 0)) {
                list.set(i, kIncludedShownMetric);
                --numIncludedToShow;
            }
            else if ((state == kNormalNotShownMetric) && (numNormalToShow > 0)) {
                list.set(i, kNormalShownMetric);
                --numNormalToShow;
            }
        }

        return list;
    }

    /**
     * Calls showIndex or hideIndex for every index, without per-index notifications. It is used
     * after the whole list has been replaced.
     */
    private void showVisibleMetrics() throws InvalidEventMarkerException {
        for (int i = 0; i < getSize(); i++)
        {
            final MetricState state = getMetricState(i);
            if (state.isShown())
                showIndex(i);
            else
                hideIndex(i);
        }
    }

    private void showChangedMetrics( final List oldList, final List newList ) throws InvalidEventMarkerException {
        // States are compared position by position, so callers must first align the old list with
        // the model, as the insertion and removal handlers do.
        assert oldList.size() == newList.size();

        for (int i = 0; i < newList.size(); i++) {
            final MetricState oldState = (MetricState)oldList.get(i);
            final MetricState newState = (MetricState)newList.get(i);

            // Only visibility flips are reported. A move between two shown states, such as normal
            // shown to included shown, produces no call.
            if( oldState.isShown() && !newState.isShown() )
                hideIndexAndNotify(i);
            else if( !oldState.isShown() && newState.isShown() )
                showIndexAndNotify(i);
        }
    }

    @Override
    protected void noticeEntireSetChanged() throws InvalidEventMarkerException
    {
        // The list is replaced outright rather than diffed, because the model's size may no longer
        // match the old list, which showChangedMetrics requires.
        fMetricStates = buildNewMetricList();
        showVisibleMetrics();
    }

    @Override
    protected void handleSubscriptionChanged(int index) throws InvalidEventMarkerException {
        // View indexes are captured before and after the rebuild; -1 is treated as not visible.
        final int previousIndex = dataModelToView(index);
        noticeSubscriptionChanged(index);
        final int updatedIndex = dataModelToView(index);

        // A change event is fired only when the subscription stayed visible; if it appeared or
        // vanished, showChangedMetrics has already notified. The assertion requires its view
        // position to stay the same across the rebuild.
        if (previousIndex != -1 && updatedIndex != -1) {
            assert previousIndex == updatedIndex;
            fireSubscriptionChanged(updatedIndex);
        }
    }

    @Override
    protected void noticeSubscriptionChanged(int index) throws InvalidEventMarkerException {
        final List oldMetricStates = fMetricStates;
        fMetricStates = buildNewMetricList();
        showChangedMetrics( oldMetricStates, fMetricStates );
    }

    @Override
    protected void handleSubscriptionInserted(int index) throws InvalidEventMarkerException {
        // Insertion sends no event beyond the show or hide notifications that showChangedMetrics
        // may issue.
        noticeSubscriptionInserted(index);
    }

    @Override
    protected void noticeSubscriptionInserted(int index) throws InvalidEventMarkerException {
        // inserting an index means that any later metrics have moved down.
        fMetricStates.add( index, kNormalNotShownMetric );

        // The NotShown placeholder inserted at index keeps the old list the same size as the
        // model. Example with size 2: the old list [normal shown, normal shown] plus an insert at
        // 0 becomes old [placeholder, shown, shown] and new [shown, shown, hidden], so index 0 is
        // shown and index 2 is hidden.
        final List oldMetricStates = fMetricStates;
        fMetricStates = buildNewMetricList();
        showChangedMetrics( oldMetricStates, fMetricStates );
    }

    @Override
    protected void noticeSubscriptionRemoved(int index) throws InvalidEventMarkerException {
        // Dropping the removed entry first aligns the old list with the shrunken model. The
        // removed subscription gets no hide call here, and a metric after it that was hidden may
        // now become shown.
        fMetricStates.remove(index);
        final List oldMetricStates = fMetricStates;
        fMetricStates = buildNewMetricList();
        showChangedMetrics( oldMetricStates, fMetricStates );
    }


    @Override
    protected void handleSubscriptionMoved(int oldIndex, int newIndex, int previousViewIndex)
            throws InvalidEventMarkerException {
        // After the rebuild, a move fires a single entire-set change instead of per-index move
        // events.
        noticeSubscriptionMoved(oldIndex, newIndex);
        fireEntireSetChanged();
    }

    @Override
    protected void noticeSubscriptionMoved(int oldIndex, int newIndex) throws InvalidEventMarkerException {
        // Old states are compared position by position with states computed from the model's
        // current order.
        final List oldMetricStates = fMetricStates;
        fMetricStates = buildNewMetricList();
        showChangedMetrics( oldMetricStates, fMetricStates );
    }
    // dummy methods
    @Override
    protected void noticeDatasetChanged(int index) {
    }

    /**
     * States depend only on metric identity and the settings lists, so dataset and quantum changes
     * leave visibility untouched.
     */
    @Override
    protected void noticeQuantumChanged(long quantum) {
    }

    // copies the list of metric states so the clone does not share it
    @Override
    public Object clone()
    {
        // The settings object is shared with the original. The clone starts with no listeners, so
        // listeners of the original hear nothing about the clone's settings changes.
        final TopNSubscriptionSetFilter clone = (TopNSubscriptionSetFilter)super.clone();
        clone.fFilterSettings = fFilterSettings;
        clone.fMetricStates = new ArrayList( fMetricStates );
        clone.fFilterListeners = new HashSet();
        return clone;
    }

    // private helper class to express the various states we need to know about

    private static final class MetricState
    {
        /**
         * An internal code from 1 to 5 naming one of the five states; only the predicates below
         * read it.
         */
        private final int fState;

        private static final int kNormalNotShownState = 1;
        private static final int kNormalShownState = 2;
        private static final int kExcludedState = 3;
        private static final int kIncludedNotShownState = 4;
        private static final int kIncludedShownState = 5;

        private static final MetricState sNormalNotShownMetricState = new MetricState( kNormalNotShownState );
        private static final MetricState sNormalShownMetricState = new MetricState( kNormalShownState );
        private static final MetricState sExcludedMetricState = new MetricState( kExcludedState );
        private static final MetricState sIncludedNotShownMetricState = new MetricState( kIncludedNotShownState );
        private static final MetricState sIncludedShownMetricState = new MetricState( kIncludedShownState );


        public static MetricState getNormalNotShownState() {
            return sNormalNotShownMetricState;
        }

        public static MetricState getNormalShownState() {
            return sNormalShownMetricState;
        }

        public static MetricState getExcludedState() {
            return sExcludedMetricState;
        }

        public static MetricState getIncludedNotShownState() {
            return sIncludedNotShownMetricState;
        }

        public static MetricState getIncludedShownState() {
            return sIncludedShownMetricState;
        }

        private MetricState( final int state ) {
            fState = state;
        }

        /**
         * Shown covers both the normal shown and the included shown states; the excluded state is
         * never shown.
         */
        public boolean isShown() {
            if( (fState == kNormalShownState) || (fState == kIncludedShownState) ) {
                return true;
            }
            return false;
        }

        public boolean isNormalState() {
            if( (fState == kNormalNotShownState) || (fState == kNormalShownState) ) {
                return true;
            }
            return false;
        }

        public boolean isIncludeState()
        {
            if ((fState == kIncludedNotShownState) || (fState == kIncludedShownState)) {
                return true;
            }
            return false;
        }

        public boolean isExcludeState()
        {
            if (fState == kExcludedState) {
                return true;
            }
            return false;
        }

        /**
         * Compares category only and ignores visibility, so normal shown and normal not shown
         * count as the same core state.
         */
        public boolean isSameCoreState( final MetricState state )
        {
            if( isNormalState() )
                return state.isNormalState();

            if( isExcludeState() )
                return state.isExcludeState();

            if( isIncludeState() )
                return state.isIncludeState();

            // Reached only when fState falls outside all three categories, which none of the five
            // instances can produce.
            Assertion.wilyFail();
            return false;
        } 
    }
}
