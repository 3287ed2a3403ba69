/*
 * Base class for viewers that draw live subscription-set data. The constructor builds a clamp
 * listener and then calls initializeSubscriptions, which stores the monitor, adds the subclass's
 * optional type filter, registers the clamp listener and queues registration of a private listener
 * on the data model adapter through the monitor's event pump. That listener sends model
 * notifications to private handlers, which switch between the no-data and valid-data states or
 * call the protected do* hooks that subclasses override. Each handler sends any
 * InvalidEventMarkerException to handleDataModelBehind. teardownMetricViewer removes these
 * registrations before the superclass teardown runs.
 */
package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.flatfile.FlatFileEntry;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.IClampListener;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelListener;
import com.dorratra.introscope.util.subscription.ISubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.util.Range;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.event.InvalidEventMarkerException;

import java.util.ArrayList;

import javax.swing.border.Border;

/*
 * ---- NAMING CONVENTIONS ----
 * 
 * * Viewer - a data display widget, e.g BlueHIPs and Graphs (a Viewer is not an Editor)
 * * Figure - a Figure that wraps a Viewer for display in a dot editor (e.g. figure is a container for a viewer)
 * * Editor - a dot Editor
 * * Customizer - a dot Customizer
 * * Initializer - the contents of a dot Customizer
 * * MetricViewer - a Viewer of Metrics (in the model and MVC sense)
 * * LiveMetricViewer - a MetricViewer (in the model and MVC sense) that can view LiveData and HistoricalData
 */
public abstract class ALiveMetricViewer extends AMetricViewer {

    /**
     * Set once by initializeSubscriptions; every read helper below reaches the data model adapter
     * through it, so none of them work before the constructor finishes.
     */
    private ISubscriptionSetMonitor fMonitor;
    /**
     * The same instance is added in initializeSubscriptions and removed in teardownMetricViewer,
     * so it must not be replaced in between or the removal would miss the registered listener.
     */
    private SubscriptionSetListener fSubscriptionListener;
    /**
     * Kept so that teardown removes the exact filter object that was added; null when
     * getMetricTypeFilter supplies none, in which case neither add nor remove happens.
     */
    private ISubscriptionSetFilter fTypeFilter;
    /**
     * Starts as the duration of the last-8-minutes range and is overwritten only by
     * setLiveQueryDuration.
     */
    protected long fLiveQueryDurationInMins = HistoricalQueryRange.getLast8Minutes().getDurationMinutes();
	/**
	 * Changed through setFrequency, which also fires noticeFrequencyChanged. snapshotValues reads
	 * it to space the timestamps of its entries.
	 */
	protected Frequency fFrequency;
    /**
     * Assigned in the constructor before initializeSubscriptions runs, because that method hands
     * this listener to the monitor; reversing the two steps would register null.
     */
    private IClampListener fClampListener;

    /**
     * The superclass constructor runs first, then the default frequency is set. Subscriptions are
     * wired last so that the clamp listener already exists.
     */
    protected ALiveMetricViewer(Figure owningFigure, IDataViewerServices viewerServices, ISubscriptionSetMonitor monitor) {
        super(owningFigure, viewerServices);
        fFrequency = kDefaultFrequency;
        
        fClampListener = new IClampListener() {
            public void clampValueChanged(final int clampedCount) {
                noticeClampedValueChanged(clampedCount);
            }
        };

        initializeSubscriptions(monitor);
    }

    /**
     * Any other count gets a border built for that count, so a count of 50 produces the over-limit
     * border for 50.
     */
    protected void noticeClampedValueChanged(int clampedCount) {
        if (Integer.MAX_VALUE == clampedCount) { // too many over the clamp
            setOuterBorder(null);
        } else { // set to highest clamp value (not exceeded)
            setOuterBorder(createOverLimitBorder(clampedCount));
        }
    }

    /**
     * Overridable so a subclass can place the clamp border somewhere other than this component's
     * own border.
     */
    protected void setOuterBorder(Border border) {
        setBorder(border);
    }

    public Frequency getFrequency() {
        return fFrequency;
    }

    /**
     * Compares with equals, so passing a frequency equal to the current one does not fire
     * noticeFrequencyChanged; a null argument fails on the equals call.
     */
    public void setFrequency(Frequency frequency) {
        if (!frequency.equals(fFrequency)) {
	        fFrequency = frequency;
	        noticeFrequencyChanged();
        }
    }

    /**
     * Empty hook, called only when setFrequency actually changes the value.
     */
    protected void noticeFrequencyChanged() { }

    /** {@inheritDoc} */
    public final FlatFileEntry[] snapshotValues() throws InvalidEventMarkerException {
        // Converts the monitor's quantum size from seconds to milliseconds; a 15-second quantum
        // gives 15000.
        long quantumInMilliseconds = getMonitor().ISubscriptionSetMonitor_getQuantumSizeInSeconds() * 1000;
        ArrayList results = new ArrayList();

        // The subscription count is read again from the adapter on each pass, and any
        // InvalidEventMarkerException propagates to the caller rather than being handled here.
        for (int index = 0; index < getSubscriptionCount(); index++) {
            AgentName agent = getMetricForSubscription(index).getAgentName();
            AgentMetric metric = getMetricForSubscription(index).getAgentMetric();
            Frequency frequency = getFrequency();

            // The first value's timestamp is the earliest quantum index times the quantum length;
            // quantum 100 at 15000 ms gives 1,500,000.
            long currentTimestamp = getEarliestQuantumForSubscription(index) * quantumInMilliseconds;            

            IMetricDataValue[] values = getAllValuesForSubscription(index);

            for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                results.add(new FlatFileEntry(agent, metric, /* snapshotId */"ignored", frequency, currentTimestamp, values[valueIndex]));
                // Later values are spaced by the viewer's frequency period, not the quantum size.
                // With a 15-second frequency the second entry is 15000 ms after the first.
                currentTimestamp += frequency.getPeriodInMilliseconds();
            }
        }

        // The zero-length array gives the result its FlatFileEntry type; with no subscriptions or
        // no values the result is empty.
        return (FlatFileEntry[]) results.toArray(FlatFileEntry.kZeroLengthArray);
    }

    //
    // SYNCHRONIZATION RULES:
    //
    // * An InvalidEventMarkerException raised by the live SPIs must be caught here
    //

    /** {@inheritDoc} */
    protected final void resetViewerSync() {
        try {
            resetLiveViewerSync();
        }
        catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    /**
     * Subclasses rebuild their display here and may throw; the final wrapper above turns the
     * exception into a data-model-behind notice.
     */
    protected abstract void resetLiveViewerSync() throws InvalidEventMarkerException;

    /** {@inheritDoc} */
    protected final void noticeLabelsVisibleChanged() {
        try {
            noticeLiveLabelsVisibleChanged();
        }
        catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }
    
    protected void noticeLiveLabelsVisibleChanged() throws InvalidEventMarkerException { }

    /** {@inheritDoc} */
    protected final void noticeInteractionEnabledChange() {
        try {
            noticeLiveInteractionEnabledChange();
        }
        catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }
    
    protected void noticeLiveInteractionEnabledChange() throws InvalidEventMarkerException { }
    
    /**
     * The monitor is stored first because getMonitor, used a few lines below, reads this field.
     */
    protected void initializeSubscriptions(ISubscriptionSetMonitor monitor) {
        fMonitor = monitor;
        fSubscriptionListener = new SubscriptionSetListener();

        fTypeFilter = getMetricTypeFilter();
        if (fTypeFilter != null) {
            getMonitor().ISubscriptionSetMonitor_addFilter(fTypeFilter);
        }
        
        // listen for the data clamp changes
        monitor.addClampListener(fClampListener);

        // Listener registration is queued on the monitor's event pump instead of done directly, so
        // notifications start only after that runnable runs on the pump.
        runOnEventPump(new IEventMarkedRunnable() {
            public void IEventMarkedRunnable_run(EventMarker em) {
                getDataModelAdapter().ISubscriptionSetDataModel_addListener (fSubscriptionListener);
            }
        });
    }

    private void runOnEventPump(IEventMarkedRunnable runnable) {
        getMonitor().ISubscriptionSetMonitor_getEventPump().invokeLater(runnable);
    }

    /** {@inheritDoc} */
    public void teardownMetricViewer() {
        // Listener removal is queued on the event pump like the registration was. The filter and
        // clamp-listener removals below happen right away on the calling thread.
        runOnEventPump(new IEventMarkedRunnable() {
            public void IEventMarkedRunnable_run(EventMarker em) {
                getDataModelAdapter().ISubscriptionSetDataModel_removeListener (fSubscriptionListener);
            }
        });

        if (fTypeFilter != null) {
            getMonitor().ISubscriptionSetMonitor_removeFilter (fTypeFilter);
        }
        
        // time to stop listening to data clamp changes
        getMonitor().removeClampListener(fClampListener);

        // The superclass teardown runs only after all of this class's registrations have been
        // removed or queued for removal.
        super.teardownMetricViewer();
     }

    //
    // THE SUBSCRIPTION SET MONITOR & RELATED SPI
    //

    protected final ISubscriptionSetMonitor getMonitor() {
        return fMonitor;
    }

    /**
     * Looked up from the monitor on every call rather than cached.
     */
    protected final ISubscriptionSetDataModelAdapter getDataModelAdapter() {
        return getMonitor().ISubscriptionSetMonitor_getDataModelAdapter();
    }

    /**
     * Returning null means no type filter is added to the monitor.
     */
    protected abstract ISubscriptionSetFilter getMetricTypeFilter();

    //
    // THE SUBSCRIPTION SET READ APIS
    //

    protected final int getSubscriptionCount() throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getSubscriptionCount();
    }

    protected final Range getValueRange(double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getValueRange(defaultValue);
    }

    protected final Range getMinRange(double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getMinRange(defaultValue);
    }

    protected final Range getMaxRange(double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getMaxRange(defaultValue);
    }

    // REVIEW: Optional - could use the metric label instead
    protected final Metric getMetricForSubscription(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getMetricForSubscription(index);
    }

    protected final boolean hasData(int index) throws InvalidEventMarkerException{
        return getDataModelAdapter().ISubscriptionSetDataModel_hasData(index);
    }

    protected final int getValueCount(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getValueCount(index);
    }

    public final Range getValueRange(int index, double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getValueRange(index, defaultValue);
    }

    protected final long getEarliestQuantumForSubscription(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getEarliestQuantumForSubscription(index);
    }

    protected final long getLatestQuantumForSubscription(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getLatestQuantumForSubscription(index);
    }

    protected final IMetricDataValue getQuantumValue(int index, long quantum) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getQuantumValueForSubscription(index, quantum);
    }

    // TODO: REVIEW - re-org this subtree into more targeted helpers
    protected final double getQuantumValueAsDouble(int index, long quantum, double defaultValue) throws InvalidEventMarkerException {
        IMetricDataValue value;

        // A missing quantum value and a value that cannot give a double both fall back to
        // defaultValue.
        value = getDataModelAdapter().ISubscriptionSetDataModel_getQuantumValueForSubscription(index, quantum);
        if (value == null) {
            return defaultValue;
        }
        else {
            return value.getValueAsDouble(defaultValue);
        }
    }

    protected final double[] getAllTimestampsAsDoubles(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getAllTimestampsAsDoubles(index);
    }

    protected final double[] getAllValuesAsDoubles(int index, double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getAllValuesAsDoubles(index, defaultValue);
    }

    protected final double[] getAllMinsAsDoubles(int index, double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getAllMinsAsDoubles(index, defaultValue);
    }

    protected final double[] getAllMaxesAsDoubles(int index, double defaultValue) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getAllMaxesAsDoubles(index, defaultValue);
    }

    protected final IMetricDataValue[] getAllValuesForSubscription(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getAllValuesForSubscription(index);
    }
    
    protected final Frequency getFrequencyForSubscription(int index) throws InvalidEventMarkerException {
        return getDataModelAdapter().ISubscriptionSetDataModel_getFrequencyForSubscription(index);
    }

    //
    // LISTENER NOTIFICATION HANDLING
    //
    private void entireSetChanged() {
        // With no subscriptions the viewer enters the no-data state. Otherwise the hook runs only
        // when enterValidDataStateIfNecessary returns false.
        try {
            if (getSubscriptionCount() == 0) {
                enterNoDataStateIfNecessary();
            } else if (! enterValidDataStateIfNecessary()) {
                doEntireSetChanged();
            }
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    protected void doEntireSetChanged() throws InvalidEventMarkerException {   }

    private void subscriptionChanged(int index) {
        try {
            if (! enterValidDataStateIfNecessary()) {
                doSubscriptionChanged(index);
            }
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    protected void doSubscriptionChanged(int index) throws InvalidEventMarkerException {  }

    /**
     * The no-data check is not made here, because an insert cannot leave the set empty.
     */
    private void subscriptionInserted(int index) {
        try {
            if (! enterValidDataStateIfNecessary()) {
                doSubscriptionInserted(index);
            }
            // The viewer adopts the inserted subscription's frequency even when the hook was
            // skipped, so the last insert decides the frequency; setFrequency fires its notice
            // only when the value differs.
            Frequency f = getFrequencyForSubscription(index);
            setFrequency(f);
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }
    
    protected void doSubscriptionInserted(int index) throws InvalidEventMarkerException {  }

    private void subscriptionRemoved(int index) {
        try {
            // The count is checked first so that removing the last subscription moves the viewer
            // to the no-data state instead of calling doSubscriptionRemoved.
            if (getSubscriptionCount() == 0) {
                enterNoDataStateIfNecessary();
            } else if (! enterValidDataStateIfNecessary()) {
                doSubscriptionRemoved(index);
            }
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    protected void doSubscriptionRemoved(int index) throws InvalidEventMarkerException {  }

    /**
     * Unlike insert and remove, a move does not change the count, so only the valid-data check is
     * made.
     */
    private void subscriptionMoved(int oldIndex, int newIndex) {
        try {
            if (! enterValidDataStateIfNecessary()) {
                doSubscriptionMoved(oldIndex, newIndex);
            }
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    protected void doSubscriptionMoved(int oldIndex, int newIndex) throws InvalidEventMarkerException {  }

    private void datasetChanged(int index) {
        try {
            if (! enterValidDataStateIfNecessary()) {
                doDatasetChanged(index);
            }
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    protected void doDatasetChanged(int index) throws InvalidEventMarkerException {  }

    private void quantumChanged(long quantum) {
        try {
            if (! enterValidDataStateIfNecessary()) {
                doQuantumChanged(quantum);
            }
        } catch(InvalidEventMarkerException ieme) {
            handleDataModelBehind(ieme);
        }
    }

    protected void doQuantumChanged(long quantum) throws InvalidEventMarkerException {  }

    // HOOK: when a batch starts
    protected void startBatch()  { }

    // HOOK: when a batch finishes
    protected void finishBatch()  { }

    /**
     * The exception is not inspected. The adapter alone decides how to recover, and it later
     * reports back through the dataModelBehind callback.
     */
    protected final void handleDataModelBehind(InvalidEventMarkerException ieme) {
        getDataModelAdapter().ISubscriptionSetDataModelAdapter_handleDataModelBehind();
    }

    /* This is invoked by the framework as an indication that the subscription set model is not available. */
    private void showDataModelBehind() {
        // Reached through the listener's dataModelBehind callback, after the adapter has reported
        // that the model is unavailable.
        enterDataModelBehindStateIfNecessary();
    }

    /**
     * Each callback forwards to the matching private handler of the outer viewer, so all exception
     * handling happens in those handlers.
     */
    private class SubscriptionSetListener implements ISubscriptionSetDataModelListener {
        // the four critical, can't miss, must always-be-reacting to changes
        public void ISubscriptionSetDataModelListener_entireSetChanged()     { entireSetChanged();        }
        public void ISubscriptionSetDataModelListener_subscriptionChanged(int index)     { subscriptionChanged(index);     }
        public void ISubscriptionSetDataModelListener_subscriptionInserted(int index)  { subscriptionInserted(index);  }
        public void ISubscriptionSetDataModelListener_subscriptionRemoved(int index)  { subscriptionRemoved(index);  }

        // add-on notifications
        public void ISubscriptionSetDataModelListener_subscriptionMoved (int oldIndex, int newIndex){  subscriptionMoved (oldIndex, newIndex); }
        public void ISubscriptionSetDataModelListener_datasetChanged (int index){  datasetChanged (index);  }
        public void ISubscriptionSetDataModelListener_quantumChanged(long quantum){
            // The quantum change is logged at debug level before it is passed on.
            getModuleFeedback().debug(Messages.getString("ALiveMetricViewer.QuantumChanged", this, String.valueOf(quantum))); //$NON-NLS-1$
            quantumChanged(quantum);  
        }

        // batching hooks
        public void ISubscriptionSetDataModelListener_startBatch(){  startBatch();  }
        public void ISubscriptionSetDataModelListener_finishBatch(){  finishBatch();  }

        // notification that data model not available
        public void ISubscriptionSetDataModelListener_dataModelBehind(){ showDataModelBehind();}
    }

    /**
     * Return the class name of this metric viewer, without its package name.
     * 
     * @return The nice name of this metric viewer
     */
    protected String getClassName(){
        // The package prefix is removed by length, so for a class named a.b.Foo in package a.b the
        // result is Foo.
        final String fullClassName = this.getClass().getName();
        final String packageName = this.getClass().getPackage().getName();
        final int packageNameLength = packageName.length();
        // The +1 skips the dot that separates the package name from the class name.
        String niceClassName =  fullClassName.substring(packageNameLength+1);
        return niceClassName;
    }

    protected String getClassName(final String className){
        String returnName = className;
        // Works on any string: x.y.Z gives Z, a string with no dot is returned unchanged, and a
        // trailing dot gives an empty string.
        final int indexLastDot = className.lastIndexOf('.');
        if(indexLastDot != -1){
            returnName = className.substring(indexLastDot+1);
        }
        return returnName;
    }
    
    /**
     * Only stores the value; no hook fires and nothing is re-queried here.
     */
    public void setLiveQueryDuration(long durationMinutes) {
		fLiveQueryDurationInMins = durationMinutes;
	}

}
