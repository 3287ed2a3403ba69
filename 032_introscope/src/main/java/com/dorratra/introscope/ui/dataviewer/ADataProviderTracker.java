/*
 * Tracks one data provider on behalf of a viewer. Start and stop requests are queued on the event
 * pump, and subclasses do the real work in doStartTracking and doStopTracking. Listener changes
 * and threshold or force-disable notifications are forwarded to the adapter. It also works out the
 * live historical query range from the current frequency, the live query duration, the
 * single-timeslice flag and the Top N filter. The monitor and tracking flag are set and cleared
 * only inside the pump runnables, so a tracker must be stopped before it is started again.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.internal.UIPluginActivator;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

public abstract class ADataProviderTracker implements IDataProviderTracker {
	/**
	 * Top N data is never queried more often than this many seconds; getTopNFrequency uses it as a
	 * lower bound.
	 */
	protected final static int kDefaultTopNSetQueryFrequencyInSeconds = 60;

	private final EventPump fEventPump;

	private final IDataProviderTrackerAdapter fAdapter;

	/**
	 * Null when not tracking, and also while tracking with no monitor.
	 */
	private ISubscriptionSetMonitor fMonitor;

	private boolean fIsTracking;

	private Frequency fFrequency;

	private TopNFilter fTopNFilter;

	private boolean fIsSingleTimesliceDataViewer;

	private final SessionToken fSessionToken; // session token is immutable

	private final IConnectionManager fConnectionManager;

	private final IPreferencesManager fPreferencesManager;

	//Duration of live queries in minutes.
    private long liveQueryDurationInMins;

	//Flag to indicate if live queries may span the configured duration. This will be set 
	//based on the server property "introscope.enterprisemanager.workstation.extendedLiveQuery". 
    private boolean extendedLiveQueryAllowed;

	protected ADataProviderTracker(SessionToken sessionToken, final EventPump eventPump, IDataProviderTrackerAdapter adapter, IConnectionManager connectionManager, IPreferencesManager preferencesManager, TopNFilter topNFilter) {

		Assertion.wilyAssert(preferencesManager != null);

		fEventPump = eventPump;
		fAdapter = adapter;
		fMonitor = null;
		fIsTracking = false;
		fFrequency = Frequency.kDefaultSystemFrequency;
		fConnectionManager = connectionManager;
		fPreferencesManager = preferencesManager;

		fTopNFilter = topNFilter;

		fSessionToken = sessionToken;
	}

	protected final IModuleFeedbackChannel getModuleFeedback() {
		return UIPluginActivator.getDefault().getModuleFeedback();
	}

	protected int getViewerMetricLimit() {
		return fPreferencesManager.getViewerMetricLimit();
	}

	protected final EventPump getEventPump() {
		return fEventPump;
	}

	protected final IDataProviderTrackerAdapter getAdapter() {
		return fAdapter;
	}

	protected final ISubscriptionSetMonitor getMonitor() {
		return fMonitor;
	}

	protected final boolean hasMonitor() {
		return (fMonitor != null) ? true : false;
	}

	protected final void resetMonitor() {
		if (hasMonitor()) {
			// Resetting with an empty metric array clears the monitor's current set without giving
			// it new metrics.
			getMonitor().ISubscriptionSetMonitor_reset(new Metric[0]);
		}
	}

	public final void IDataProviderTracker_startTracking(final ISubscriptionSetMonitor monitor) {

		// a monitor that is already torn down is not tracked
		if ((monitor != null) && (monitor.isTornDown() == true)) {
			return;
		}

		getEventPump().invokeLater(new IEventMarkedRunnable() {
			public void IEventMarkedRunnable_run(EventMarker m) {
				startTracking(monitor);
			}
		});
	}

	// convenience method just for starting to track
	protected final void startTracking(ISubscriptionSetMonitor monitor) {
		// Starting twice without a stop in between breaks this assertion, because stopTracking is
		// what clears fMonitor.
		assert hasMonitor() == false;

		fIsTracking = true;
		fMonitor = monitor;
		if (fMonitor != null) {
			// The monitor is reinitialized before doStartTracking so subclasses see it in a fresh
			// state.
			fMonitor.reinitialize();
		}
		doStartTracking();
	}

	protected abstract void doStartTracking();

	public void setSingleTimesliceDataViewer(boolean isSingleTimesliceViewer) {
		fIsSingleTimesliceDataViewer = isSingleTimesliceViewer;
	}

	protected boolean isSingleTimesliceDataViewer() {
		return fIsSingleTimesliceDataViewer;
	}

    protected HistoricalQueryRange getLiveHistoricalQueryRange() {
        //Calculate the number of data points.
        int noOfDataPoints = (int)((liveQueryDurationInMins * 60) / fFrequency.getPeriodInSeconds());
        
        //Find out whether extended live query is enabled on the server.
        extendedLiveQueryAllowed = fPreferencesManager.getServerPropertyAsSafeBoolean("introscope.enterprisemanager.workstation.extendedLiveQuery", false);
        
        // Recalculate the live query start time.
        long relativeStartTime = noOfDataPoints * fFrequency.getPeriodInMilliseconds();
        Frequency queryFrequency = fFrequency;
        //Fall back to 32 data points if extended live query is disabled or fewer than 2 data points were requested.
        if(!extendedLiveQueryAllowed || noOfDataPoints < 2) {            
            // With extended queries disallowed, or a duration under two periods (for example the
            // default duration of 0), the range is 32 periods: at 15 s that is 480,000 ms instead
            // of 3,600,000 ms.
            noOfDataPoints = 32;            
            relativeStartTime = noOfDataPoints * fFrequency.getPeriodInMilliseconds();       
        }
        
        if (this.isSingleTimesliceDataViewer() == true) {
            // A single-timeslice viewer only needs the last two periods, 30,000 ms at 15 s,
            // whatever the duration.
            relativeStartTime = 2 * fFrequency.getPeriodInMilliseconds();
        } else if (this.isTopNFilterEnabled() == true) {
            // query a single Top N period if the frequency is shorter than it
            if(fFrequency.getPeriodInSeconds() < kDefaultTopNSetQueryFrequencyInSeconds) {
                // At 15 s this widens the start to one 60 s Top N period (60,000 ms); at 60 s or
                // slower the earlier start time is kept.
                relativeStartTime = getTopNFrequency().getPeriodInMilliseconds();
            }
            queryFrequency = getTopNFrequency();            
        }
        
        // The start time is negative, meaning that many milliseconds before an end time of 0.
        return new HistoricalQueryRange(37, -(relativeStartTime), 34, 0, queryFrequency);
    }

    protected Frequency getTopNFrequency() {
        // Rounds the frequency up to at least the Top N minimum: 15 s becomes 60 s, while 120 s
        // stays 120 s.
        return Frequency.getFrequencyInSeconds(Math.max(ADataProviderTracker.kDefaultTopNSetQueryFrequencyInSeconds, fFrequency
                .getPeriodInSeconds()));
    }

    protected Frequency getFrequency() {
        return fFrequency;
    }

	protected HistoricalQueryRange getLiveTopNHistoricalQueryRange(HistoricalQueryRange historicalQueryRange) {
		// Keeps the given range's cookies and end time but replaces its start with 32 current
		// periods back, for example -480,000 ms at 15 s, and uses the current frequency.
		return new HistoricalQueryRange(historicalQueryRange.getStartCookie(), -(fFrequency.getPeriodInMilliseconds() * 32), historicalQueryRange.getEndCookie(), historicalQueryRange.getEndTime(), fFrequency);
	}

	public void IDataProviderTracker_stopTracking() {

		final ISubscriptionSetMonitor monitor = fMonitor;

		// close everything tracked by the monitor
		if (monitor != null) {
			// Closeables are closed at once on the caller's thread, while the rest of the shutdown
			// waits for the pump.
			monitor.getCloseableTracker().closeAll();
		}

		getEventPump().invokeLater(new IEventMarkedRunnable() {
			public void IEventMarkedRunnable_run(EventMarker m) {
				stopTracking();
			}
		});
	}

	protected final void stopTracking() {
		// do post close activity
		doStopTracking();
		fMonitor = null;
		fIsTracking = false;
	}

	protected boolean isTracking() {
		return fIsTracking;
	}

	protected abstract void doStopTracking();

	public void IDataProviderTracker_addListener(final IDataProviderTrackerListener listener) {
		assert listener != null;
		// Adding listeners, like removing them, takes effect only once earlier queued pump events
		// have run.
		getEventPump().invokeLater(new IEventMarkedRunnable() {
			public void IEventMarkedRunnable_run(EventMarker m) {
				getAdapter().IDataProviderTrackerAdapter_addListener(listener);
			}
		});
	}

	public void IDataProviderTracker_removeListener(final IDataProviderTrackerListener listener) {
		assert listener != null;
		getEventPump().invokeLater(new IEventMarkedRunnable() {
			public void IEventMarkedRunnable_run(EventMarker m) {
				getAdapter().IDataProviderTrackerAdapter_removeListener(listener);
			}
		});
	}

	public Frequency IDataProviderTracker_getHistoricalFrequency() {
		// Null, false and null from these three getters are the base defaults.
		return null;
	}

	public boolean IDataProviderTracker_getHistoricalQueryForceDisable() {
		return false;
	}

	public ThresholdValue IDataProviderTracker_getThresholdValue() {
		return null;
	}

	protected final void notifyListenersOfThresholdChange(ThresholdValue oldThreshold, ThresholdValue newThreshold) {
		getAdapter().IDataProviderTrackerListener_thresholdChanged(oldThreshold, newThreshold);
	}

	protected final void notifyListenersOfHistoricalQueryForceDisableChange(boolean oldForceDisable, boolean newForceDisable) {
		getAdapter().IDataProviderTrackerListener_historicalQueryForceDisableChanged(oldForceDisable, newForceDisable);
	}

	protected final IConnectionManager getConnectionManager() {
		return fConnectionManager;
	}

	protected final PostOffice getPostOffice() {
		try {
			return fConnectionManager.getMainPO();
		} catch (ServerNotAvailableException e) {
			// Turns the checked server-unavailable exception into an unchecked error, so callers
			// of getPostOffice cannot recover from it.
			throw new UnexpectedExceptionError(e);
		}
	}

	protected final SessionToken getSessionToken() {
		return fSessionToken;
	}

	/**
	 * Retrieve an {@link IMetricDataManager} object from the service
	 * interface.
	 * 
	 * @return the metric data manager
	 * @throws ConnectionException
	 */
	protected IMetricDataManager getMetricDataManager() throws ConnectionException {
		// Looks the service up through the main post office, so it fails the same way
		// getPostOffice does when no server is available.
		return MessageServiceFactory2.getServiceSafe(getPostOffice(), IMetricDataManager.class);
	}

	public void noticeFrequencyChanged(Frequency newFrequency) {
		// Only swaps the frequency; a running query is not rebuilt, and the next range calculation
		// picks up the new value.
		fFrequency = newFrequency;
	}

	public TopNFilter getTopNFilter() {
		return fTopNFilter;
	}

	protected boolean isTopNFilterEnabled() {
		return (fTopNFilter != null) && fTopNFilter.isActive();
	}

    //Sets the live query duration in minutes.
	public void setLiveQueryDuration(long timeRangeInMins) {
        this.liveQueryDurationInMins = timeRangeInMins;

    }

    //Sets the frequency from a period in seconds.
    public void setFrequency(int frequencyInSeconds) {
        
        // Same effect as noticeFrequencyChanged, but takes a period in seconds and converts it to
        // a Frequency.
        this.fFrequency = Frequency.getFrequencyInSeconds(frequencyInSeconds);
        
    }
}
