/*
 * Base for data-provider trackers that fetch metric data asynchronously and optionally narrow it
 * to a top-N set. doStartTracking resets the monitor, installs three journaled filters when top-N
 * is enabled, and runs executeHistoricalQuery over the live range. executeHistoricalQuery closes
 * earlier result sets, checks non-live ranges against the clock, registers a new
 * AsyncMetricDataResultSet with the monitor's closeable tracker and hands off to the subclass's
 * executeQuery. For top-N with a period under 60 seconds, TopNDataCallback takes the primary
 * query's matched metrics and reissues an exact-match query on the event pump, whose data reaches
 * the caller through FirstTopNSetDataCallback.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryFunctionHelper;
import com.dorratra.introscope.spec.server.beans.metricdata.NormalizedQueryTime;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.filter.JournaledCurrentValueSubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.filter.JournaledDataValueSubscriptionSetSorter;
import com.dorratra.introscope.util.subscription.filter.JournaledTopNSubscriptionSetFilter;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AAsyncMetricDataDataProviderTracker
    extends ADataProviderTracker
{
    /**
     * Current primary result set. It is replaced after the old one is closed, and doStopTracking
     * clears it; a ServiceException or ConnectionException during start also clears it.
     */
    private final AtomicReference<AsyncMetricDataResultSet> fAsyncMetricDataResultSet;
    /**
     * Current top-N re-query set. The runnable that issues a re-query compares its own set against
     * this reference, so replacing or nulling it stops a pending re-query from being sent.
     */
    private final AtomicReference<AsyncMetricDataResultSet> fTopNAsyncMetricDataResultSet;

    /**
     * The three filter fields are non-null only between a top-N start and doStopTracking, so the
     * exact instances added can be removed again.
     */
    private JournaledDataValueSubscriptionSetSorter fSorter;

    private JournaledCurrentValueSubscriptionSetFilter fCurrentValueFilter;
    private JournaledTopNSubscriptionSetFilter fTopNFilter;

    public AAsyncMetricDataDataProviderTracker(SessionToken sessionToken, EventPump eventPump,
            IDataProviderTrackerAdapter adapter, IConnectionManager connectionManager,
            IPreferencesManager preferencesManager, TopNFilter topNFilter)
    {
        super(sessionToken, eventPump, adapter, connectionManager, preferencesManager, topNFilter);
        fAsyncMetricDataResultSet = new AtomicReference<AsyncMetricDataResultSet>();
        fTopNAsyncMetricDataResultSet = new AtomicReference<AsyncMetricDataResultSet>();
    }

    /**
     * Null-tolerant close, because both references hold null before the first query and after
     * stopping.
     */
    private void closeResultSet(AsyncMetricDataResultSet resultSet)
    {
        if (resultSet != null)
        {
            resultSet.close();
        }
    }

    @Override
    protected void doStartTracking()
    {
        // Nothing runs without a monitor that is not torn down. Resetting it to an empty metric
        // array first drops whatever an earlier run left in it.
        if (hasMonitor() && !getMonitor().isTornDown())
        {
            getMonitor().ISubscriptionSetMonitor_reset(new Metric[] {});
            if (isTopNFilterEnabled())
            {
                fCurrentValueFilter = new JournaledCurrentValueSubscriptionSetFilter(getModuleFeedback(), getMonitor(),
                        getTopNFilter().getIncludeList());
                getMonitor().ISubscriptionSetMonitor_addFilter(fCurrentValueFilter);

                // The sorter gets the inverse of isTop(): false for a top-N filter, true
                // otherwise.
                fSorter = new JournaledDataValueSubscriptionSetSorter(getModuleFeedback(), getMonitor(), !getTopNFilter()
                        .isTop());
                getMonitor().ISubscriptionSetMonitor_addFilter(fSorter);

                fTopNFilter = new JournaledTopNSubscriptionSetFilter(getModuleFeedback(), getMonitor(), getTopNFilter());
                getMonitor().ISubscriptionSetMonitor_addFilter(fTopNFilter);
            }
            try
            {
                // Each start queries the live range and passes the monitor's own notification as
                // the data callback.
                executeHistoricalQuery(getLiveHistoricalQueryRange(), getMonitor().getMetricDataNotification());
            }
            catch (ServiceException e)
            {
                // ServiceException clears the reference and becomes an error. ConnectionException
                // only clears it, leaving tracking with no active query. MetricQueryException is
                // logged and leaves the reference as executeHistoricalQuery set it.
                fAsyncMetricDataResultSet.set(null);
                throw new UnexpectedExceptionError(e);
            }
            catch (ConnectionException e)
            {
                fAsyncMetricDataResultSet.set(null);
            }
            catch (MetricQueryException e)
            {
                getModuleFeedback().verbose(e);
                getModuleFeedback().error(e.toString());
            }
            catch (IllegalSessionException e)
            {
                throw new UnexpectedExceptionError(e);
            }
        }

    }

    @Override
    public final AsyncMetricDataResultSet executeHistoricalQuery(HistoricalQueryRange queryRange,
            AMetricDataNotification dataCallback) throws IllegalSessionException, ConnectionException,
            MetricQueryException, ServiceException
    {
        // Both earlier sets are closed before any check, so even the early return for a future
        // range leaves no query running.
        closeResultSet(fAsyncMetricDataResultSet.get());

        closeResultSet(fTopNAsyncMetricDataResultSet.get());

        // Only non-live ranges are compared with the clock.
        if (!queryRange.isLive())
        {
            final long now = ClockManager.currentTimeMillis();
            // A range that starts after now can have no data. The callback gets queryComplete at
            // once and null is returned, so callers must accept null.
            if (queryRange.computeActualStartTime(now) > now)
            {
                dataCallback.queryComplete();
                return null;
            }

            // A range ending in the future is rebuilt with the same start cookie, start time and
            // frequency. The other two constructor arguments become 31 and 0L.
            if (queryRange.computeActualEndTime(now) > now)
            {
                queryRange = new HistoricalQueryRange(queryRange.getStartCookie(), queryRange.getStartTime(),
                        31, 0L, queryRange.getFrequency());
            }
        }

        // The set is stored before executeQuery runs, so getAsyncMetricDataResultSet() already
        // returns it during the subclass call.
        fAsyncMetricDataResultSet.set(new AsyncMetricDataResultSet(getPostOffice(), this.getMetricDataNotification(
                queryRange, dataCallback)));
        if (getMonitor() != null)
        {
            getMonitor().getCloseableTracker().addCloseable(fAsyncMetricDataResultSet.get());
        }
        executeQuery(queryRange);
        return fAsyncMetricDataResultSet.get();
    }

    private AMetricDataNotification getMetricDataNotification(HistoricalQueryRange queryRange,
            AMetricDataNotification dataCallback)
    {
        // Example: with top-N on and a 15-second period, data goes through a TopNDataCallback
        // wrapper. With a 60-second or longer period, or with no top-N, the caller's callback is
        // used unchanged.
        return isTopNFilterEnabled() && (getFrequency().getPeriodInSeconds() < 60) ? new TopNDataCallback(queryRange,
                dataCallback) : dataCallback;
    }

    /**
     * Implementations control how the query is initiated, for example by adding constraints or changing the sub type
     * of the query.
     */
    protected abstract void executeQuery(HistoricalQueryRange queryRange) throws ConnectionException,
            MetricQueryException, IllegalSessionException, ServiceException;

    @Override
    protected void doStopTracking()
    {
        // getAndSet hands each non-null set to only one caller, so two stop calls cannot both
        // close the same set. Nulling the re-query reference also makes a queued re-query runnable
        // return without querying.
        closeResultSet(fAsyncMetricDataResultSet.getAndSet(null));
        closeResultSet(fTopNAsyncMetricDataResultSet.getAndSet(null));

        // Filters are removed only while a monitor exists; without one the filter fields keep
        // their values.
        if (getMonitor() != null)
        {
            if (fCurrentValueFilter != null)
            {
                getMonitor().ISubscriptionSetMonitor_removeFilter(fCurrentValueFilter);
                fCurrentValueFilter = null;
            }
            if (fSorter != null)
            {
                getMonitor().ISubscriptionSetMonitor_removeFilter(fSorter);
                fSorter = null;

            }
            if (fTopNFilter != null)
            {
                getMonitor().ISubscriptionSetMonitor_removeFilter(fTopNFilter);
                fTopNFilter = null;
            }
        }

    }

    @Override
    protected void finalize()
        throws Throwable
    {
        // The superclass finalizer runs first, then doStopTracking. This closes queries and
        // removes filters when a tracker is collected without an explicit stop.
        super.finalize();
        doStopTracking();
    }

    protected void configureDataQuery(MetricDataQuery query)
    {
        // With top-N, the query carries the filter and non-live ranges aggregate over time.
        // Without top-N, the match count is capped at the viewer metric limit instead.
        if (isTopNFilterEnabled())
        {
            TopNFilter topNFilter = getTopNFilter();
            query.setFilter(topNFilter);

            // historical queries have all their results aggregated over time
            if (!query.getTimeRange().isLive())
            {
                query.setTimeAggregateAllResults(true);
            }
        }
        else
        {
            query.setMaximumMetricMatches(getViewerMetricLimit());
        }
    }

    /**
     * Null before the first query, after doStopTracking, or after a connection failure during
     * start.
     */
    public AsyncMetricDataResultSet getAsyncMetricDataResultSet()
    {
        return fAsyncMetricDataResultSet.get();
    }

    /**
     * Rebinds the primary set to the given notification and closes the previous one. Unlike
     * executeHistoricalQuery, it leaves the top-N re-query set alone and issues no query.
     */
    public AsyncMetricDataResultSet getAsyncMetricDataResultSet(AMetricDataNotification dataNotification)
    {
        closeResultSet(fAsyncMetricDataResultSet.get());
        fAsyncMetricDataResultSet.set(new AsyncMetricDataResultSet(getPostOffice(), dataNotification));
        if (getMonitor() != null)
        {
            getMonitor().getCloseableTracker().addCloseable(fAsyncMetricDataResultSet.get());
        }
        return fAsyncMetricDataResultSet.get();
    }

    /**
     * Sits between the primary top-N query and the caller's callback. Blob data is gathered per
     * metric into fTreeMap, and a null blob ends the batch: getResults turns the map into
     * timesliced sets using the top-N filter with no size limit, and handleData(array) receives
     * them. If that array names any metrics, an exact-match re-query replaces the primary data.
     */
    private class TopNDataCallback
        extends AMetricDataNotification
    {

        private final AMetricDataNotification fDataNotification;
        private final HistoricalQueryRange fHistoricalQueryRange;

        private NormalizedQueryTime fQueryTime;
        private TreeMap<Long, ITimeslicedResultSet> fTreeMap;

        /**
         * Cleared once a re-query is issued, so the primary query's completion is no longer
         * forwarded. The re-query's callback forwards its own queryComplete.
         */
        private volatile boolean fCloseQueryWhenPrimaryQueryCompletes = true;

        public TopNDataCallback(HistoricalQueryRange queryRange, AMetricDataNotification notification)
        {
            super();
            fDataNotification = notification;
            fTreeMap = new TreeMap<Long, ITimeslicedResultSet>();
            fHistoricalQueryRange = queryRange;
        }

        @Override
        public void handleData(ITimeslicedResultSet[] incomingData)
        {
            if (incomingData.length == 0)
            {
                return;
            }

            // Any earlier re-query is closed before the new batch is examined. Only the first
            // slice's metric names decide whether to re-query.
            closeResultSet(fTopNAsyncMetricDataResultSet.get());

            final Metric[] matchedMetrics = incomingData[0].getMetricNames();
            if (matchedMetrics.length == 0)
            {
                // nothing came back - just propagate this downwards
                fDataNotification.handleData(incomingData);
            }
            else
            {
                // we got some metrics back, so now we need to requery just for them using new primitives
                fCloseQueryWhenPrimaryQueryCompletes = false;

                getModuleFeedback().debug(
                        Messages.getString("AAsyncMetricDataDataProviderTracker.ReissuingQueryMsg_Log",
                                Integer.valueOf(incomingData[0].getMetricNames().length)));
                // The new set is published before the runnable is queued, so the identity check
                // inside run() sees it unless a later batch or doStopTracking replaces it first.
                final AsyncMetricDataResultSet newResultSet = new AsyncMetricDataResultSet(getPostOffice(),
                        new FirstTopNSetDataCallback(fDataNotification));
                fTopNAsyncMetricDataResultSet.set(newResultSet);
                if(getMonitor() != null){
                    getMonitor().getCloseableTracker().addCloseable(newResultSet);
                }
                final IMetricSpecifier metricSpec = MatchExactMetricSpecifier.getMetricSetSpecifier(matchedMetrics);
                // Live ranges are turned into a top-N live range, and historical ranges are reused
                // as given.
                final HistoricalQueryRange queryRange = fHistoricalQueryRange.isLive() ? getLiveTopNHistoricalQueryRange(fHistoricalQueryRange)
                        : fHistoricalQueryRange;
                final MetricDataQuery query = new MetricDataQuery(metricSpec, queryRange);
                try
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Runs only if newResultSet is still the current re-query set,
                                // so a replaced or stopped re-query is not issued.
                                if (fTopNAsyncMetricDataResultSet.get() != newResultSet)
                                {
                                    return;
                                }
                                getMetricDataManager().executeAsyncQuery(getSessionToken(), query,
                                        newResultSet);
                            }
                            catch (Exception e)
                            {
                                // Any failure, including one from executeAsyncQuery, surfaces as
                                // UnexpectedExceptionError on the event pump thread.
                                throw new UnexpectedExceptionError(e);
                            }
                        }
                    };

                    // The query is sent later on the event pump rather than from inside this data
                    // callback.
                    getEventPump().execute(runnable);

                }
                catch (Exception e)
                {
                    throw new UnexpectedExceptionError(e);
                }
            }
        }

        @Override
        public void handleData(NormalizedQueryTime queryTime) throws ConnectionException
        {
            // Kept for processBlob, so the query time must arrive before the blobs it applies to.
            fQueryTime = queryTime;
        }

        @Override
        public void handleData(Metric metric, IDataBlob incomingBlob)
            throws ConnectionException
        {
            if (incomingBlob != null)
            {
                // fTotalCount and fClampedCount are fields of the notification base class.
                MetricQueryFunctionHelper.processBlob(metric, incomingBlob, fQueryTime, fTotalCount, fClampedCount,
                        fTreeMap);
            }
            else
            {
                handleData(MetricQueryFunctionHelper.getResults(fTreeMap, getTopNFilter(), Integer.MAX_VALUE));
                // Clearing after each batch keeps results from one batch out of the next.
                fTreeMap.clear();
            }
        }

        @Override
        public void handleData(int totalCount, int clampedCount)
            throws ConnectionException
        {
            // Counts pass straight through, whether or not a re-query follows.
            fDataNotification.handleData(totalCount, clampedCount);
        }

        @Override
        public void queryComplete()
        {
            if (fCloseQueryWhenPrimaryQueryCompletes)
            {
                // Forwarded only when no re-query was issued, so the caller sees one completion.
                fDataNotification.queryComplete();
            }
        }

        @Override
        public void reportException(Exception e)
        {
            fDataNotification.reportException(e);
        }

        @Override
        public void entireSetChanged()
        {
            fDataNotification.entireSetChanged();
        }

    }

    /**
     * Forwards every call to the wrapped notification. Before the first data arrives, in either
     * array or blob form, it reinitialises the monitor once.
     */
    private class FirstTopNSetDataCallback
        extends AMetricDataNotification
    {

        private final AMetricDataNotification fMetricDataNotification;

        /**
         * Shared by both data forms, so whichever arrives first causes the single reinitialise.
         * Each re-query gets a new instance and resets the monitor again.
         */
        volatile boolean isFirstSet = true;

        public FirstTopNSetDataCallback(AMetricDataNotification notification)
        {
            fMetricDataNotification = notification;
        }

        @Override
        public void handleData(ITimeslicedResultSet[] incomingData)
        {
            if (isFirstSet)
            {
                isFirstSet = false;
                if (getMonitor() != null)
                {
                    getMonitor().reinitialize();
                }
            }
            fMetricDataNotification.handleData(incomingData);
        }

        @Override
        public void handleData(Metric metric, IDataBlob incomingBlob)
            throws ConnectionException
        {

            if (isFirstSet)
            {
                isFirstSet = false;
                if (getMonitor() != null)
                {
                    // reset the subscription tracker - our first data for the new query
                    // is starting to come in, so we need to reset.
                    getMonitor().reinitialize();
                }
            }

            fMetricDataNotification.handleData(metric, incomingBlob);
        }

        @Override
        public void handleData(int totalCount, int clampedCount)
            throws ConnectionException
        {
            fMetricDataNotification.handleData(totalCount, clampedCount);
        }

        @Override
        public void handleData(NormalizedQueryTime queryTime)
            throws ConnectionException
        {
            // Query time, counts, completion, exceptions and set changes pass through without
            // touching the first-set flag.
            fMetricDataNotification.handleData(queryTime);
        }

        @Override
        public void queryComplete()
        {
            fMetricDataNotification.queryComplete();
        }

        @Override
        public void reportException(Exception e)
        {
            fMetricDataNotification.reportException(e);
        }

        @Override
        public void entireSetChanged()
        {
            fMetricDataNotification.entireSetChanged();
        }

    }
}
