package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.AlphabeticalSubscriptionSetSorter;
import com.dorratra.introscope.util.subscription.HoleValueSubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.IExtendedLiveSubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;

/*
 * See: ALiveMetricViewer
 * 
 * This abstract base class implements the behavior on a MetricViewer Figure that is common
 * among live viewers (i.e. those that manage a LiveMetricViewer).
 *
 * Any figure that displays a LiveMetricViewer should be derived from this class.
 */
public abstract class ALiveMetricViewerFigure extends AMetricViewerFigure {

    private ISubscriptionSetMonitor fMonitor;
	private Frequency fFrequency;

	// used when no usable HistoricalQueryRange has been set
    private static final long LIVE_QUERY_DEFAULT_DURATION_MINS = HistoricalQueryRange.getLast8Minutes().getDurationMinutes();
    private HistoricalQueryRange fHistoricalQueryRange;
    
    /* whether more data points than the default may be requested for live queries */
    private boolean extendedLiveQueryAllowed;
    
    /**
     * Leaves fFrequency null; setHistoricalQueryRange treats null as replaceable.
     */
    protected ALiveMetricViewerFigure() {
        super();
    }

    public ALiveMetricViewerFigure(IDataViewerServices viewerServices, Container parent) {
        super(viewerServices, parent);
        fMonitor = null;
        fFrequency = kDefaultFrequency;
        extendedLiveQueryAllowed = viewerServices.IDataViewerServices_getPreferencesManager()
                .getServerPropertyAsSafeBoolean("introscope.enterprisemanager.workstation.extendedLiveQuery", false);
    }

    protected abstract ALiveMetricViewer createLiveMetricViewer(ISubscriptionSetMonitor subscriptionMonitor);

    /**
     * fMonitor must already be created by createSubscriptionSetMonitor; the viewer constructor
     * registers a clamp listener on it.
     */
    protected final AMetricViewer createMetricViewer() {
    	return createLiveMetricViewer(fMonitor);
    }

    protected final ALiveMetricViewer getLiveMetricViewer () throws FigureAlreadyReleasedException {
        return (ALiveMetricViewer) getMetricViewer();
    }


    /**
     * A Frequency value is an Integer number of seconds. If the figure is already released the
     * exception is dropped, and fFrequency may already hold the new value.
     */
    public void setAttribute(String key, Object value) {
        try
        {
        	if (key.equals("Frequency")) {  // TODO - need constants
                setFrequency(Frequency.getFrequencyInSeconds(((Integer) value).intValue()));
            }            
            else if (key.equals("CurrentMatchedMetrics")) {
                Assertion.unimplemented("Should never try to set CurrentMatchedMetrics");
            }
            else if ("HistoricalQueryRange".equals(key)) {
                setHistoricalQueryRange((HistoricalQueryRange) value);
            }
            else {
                super.setAttribute(key, value);
            }
        }
        catch(FigureAlreadyReleasedException fare) {
            // TODO - need to distinguish between forced and non-forced reset (in this case, non-forced)
        }
    }

    public Object getAttribute(String key) {
        if (key.equals("Frequency")) {
            // Returns seconds, matching what setAttribute accepts.
            return new Integer(getFrequency().getPeriodInSeconds());
        }
        else if (key.equals("CurrentMatchedMetrics")) {
            return fMonitor.ISubscriptionSetMonitor_getMonitoredMetrics();
        } else if ("HistoricalQueryRange".equals(key)) {
        	return getHistoricalQueryRange();
        }
        
        return super.getAttribute(key);
    }

    protected void initializeMetricViewer() throws FigureAlreadyReleasedException {       
        super.initializeMetricViewer();
        getLiveMetricViewer().setFrequency(getFrequency());
    }

    private Frequency getFrequency() {
        return fFrequency;
    }
    
    public HistoricalQueryRange getHistoricalQueryRange() {
		return fHistoricalQueryRange;
	}

	public void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange) {
		fHistoricalQueryRange = historicalQueryRange;
		
		// Takes the range's frequency only while the current one is null or has a 15-second
		// period; any other frequency is kept. A null range gives the system default.
		fFrequency = (fFrequency==null || fFrequency.getPeriodInSeconds() == 15 )?(historicalQueryRange == null ? Frequency.kDefaultSystemFrequency : historicalQueryRange.getFrequency()) : fFrequency; 
	}

	private void setFrequency(Frequency frequency) throws FigureAlreadyReleasedException {
        Assertion.wilyAssert(frequency != null); // OPTIMIZE - prevent this from happening
        // Compares identity, not equals, so an equal but distinct Frequency still republishes and
        // resets.
        if (fFrequency != frequency) {
            fFrequency = frequency;
            // Outside a container, or before a tracker exists, the frequency is only stored.
            if (isInContainer() 
            		&& getDataProviderTracker() != null) {
                getDataProviderTracker().noticeFrequencyChanged(frequency); // republish the graphs' data requests
                
                // have to reset the viewer to introduce the viewer to existing data
                resetMetricViewer();
            }
            changed();
        }
    }

    
	@Override
	protected void noticeDataProviderTrackerCreated(final IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException {

		long duration ;
		
		// get the history query duration value
		if(fHistoricalQueryRange!= null && fHistoricalQueryRange != HistoricalQueryRange.getIntoTheFutureWithLastHistory()){
			duration = fHistoricalQueryRange.getDurationMinutes();
		}else{
			duration = LIVE_QUERY_DEFAULT_DURATION_MINS;
		}

		if(duration == 0){
			 duration = LIVE_QUERY_DEFAULT_DURATION_MINS;
		}
		
		// Points are minutes times 60 divided by the period in seconds: 8 min at 15 s gives 32, 60
		// min at 15 s gives 240.
		int noOfDataPoints = (int)((60 * duration) / fFrequency.getPeriodInSeconds());
		
		// if extended live query feature is not allowed or if data point is less than two then revert back the data point to default value of 32
		if (extendedLiveQueryAllowed == false || noOfDataPoints < 2) {
			noOfDataPoints = 32;
		}
		
		
		// Make sure tracker also knows the new duration
		// TODO: see if this can go elsewhere, seems more backend than viewer
		ADataProviderTracker dpt = (ADataProviderTracker) dataProviderTracker;
		dpt.setLiveQueryDuration(duration);
		dpt.setFrequency(fFrequency.getPeriodInSeconds());
		ALiveMetricViewer liveMetricViewer = getLiveMetricViewer();
		liveMetricViewer.setLiveQueryDuration(duration);
		liveMetricViewer.setFrequency(fFrequency);

		// set the number of data points the monitor keeps
		((IExtendedLiveSubscriptionSetMonitor)fMonitor).ISubscriptionSetMonitor_setMaxDataPointsSize(noOfDataPoints+1);		
		
		// The tracker is told the frequency again after base setup.
		super.noticeDataProviderTrackerCreated(dataProviderTracker);
		dataProviderTracker.noticeFrequencyChanged(fFrequency);
	}    
    
	
    public final ISubscriptionSetMonitor getMonitor() {
        return fMonitor;
    }

    /* do NOT alter the filter list on this method (for derived classes) */
    protected final void createSubscriptionSetMonitor() {
		fMonitor = getDataViewerServices().IDataViewerServices_getLiveDataServices().ILiveDataServices_createSubscriptionSetMonitor();

        // TODO - If List and Grid had their own filters, the update storm could effectively be reduced
		//        (i.e. use dotFile persistence to track the metrics that are really being displayed)
        fMonitor.ISubscriptionSetMonitor_addFilter(new AlphabeticalSubscriptionSetSorter());
        // The sorter is added before the hole-value filter.
        fMonitor.ISubscriptionSetMonitor_addFilter(new HoleValueSubscriptionSetFilter());
    }

    protected final void teardownSubscriptionSetMonitor() {
        // Safe to call twice, because fMonitor is set to null after teardown.
        if (fMonitor != null)
        {
            fMonitor.ISubscriptionSetMonitor_teardown();
            fMonitor = null;
        }
    }
}
