/*
 * Declares a live numeric viewer figure that shows one metric as an equalizer bar, delegating
 * display to LiveEqualizerMetricViewer through the shared live numerical figure base. The
 * capability methods accept one numeric metric of live data only, with no historical data, alerts
 * or metric path. TopNFilter is swallowed on set and read as null. Created data provider trackers
 * are put into single-timeslice mode after the base class has seen them. Calculator and metric
 * items are supported.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.Container;

public class LiveEqualizerViewerFigure extends ALiveNumericalViewerFigure implements KViewableMetricTypes, KESEWidgetTypes
{
	private static final long serialVersionUID = -1192426342766336068L;

	/**
	 * Leaves services and container unset; the two-argument constructor is the one that hands them
	 * to the base class.
	 */
	public LiveEqualizerViewerFigure()
	{
		
	}
	
	public LiveEqualizerViewerFigure(IDataViewerServices dataViewerServices, Container container)
	{
		super(dataViewerServices, container);
	}
	
    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerType()
     */
    public String IDataViewingFigure_getViewerType()
    {
        return "LiveEqualizer";
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerNameKey()
     */
    public String IDataViewingFigure_getViewerNameKey()
    {
    	return "EqualizerWidgetNameKey";
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_canViewSingleMetric()
     */
    public boolean IDataViewingFigure_canViewSingleMetric()
    {
        return true;
    }

    public boolean IDataViewingFigure_canViewMultipleMetrics()
    {
        return false;
    }
    
    public boolean IDataViewingFigure_canViewLiveData()
    {
        return true;
    }
    
    public boolean IDataViewingFigure_canViewHistoricalData()
    {
        return false;
    }
    
    public boolean IDataViewingFigure_canViewAlert()
    {
        return false;
    }
    
    public boolean IDataViewingFigure_alertMustAccompanyMetrics()
    {
        return false;
    }

	public boolean IDataViewingFigure_canViewMetricPath()
    {
        return false;
    }
    
    public ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes()
    {
    	return new ViewableMetricType[] { ViewableMetricType.kNumericMetricType };
    }    

   /**
    * TopNFilter is never passed to the base class, so this figure keeps no top-N setting; all
    * other names are forwarded.
    */
   public void setAttribute(String name, Object value)
   {
       if (!name.equals("TopNFilter"))
           super.setAttribute(name,value);
   }

    /**
     * TopNFilter always reads as null, matching setAttribute; other names come from the base
     * class.
     */
    public Object getAttribute(String name)
    {
        if (name.equals("TopNFilter"))
            return null;
        else
            return super.getAttribute(name);
    }

    /**
     * Builds the equalizer viewer with this figure, its services and the given subscription
     * monitor.
     */
    protected ALiveMetricViewer createLiveMetricViewer(ISubscriptionSetMonitor monitor)
    {
        return new LiveEqualizerMetricViewer(this, getDataViewerServices(), monitor);
    }
    
    protected void noticeDataProviderTrackerCreated(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
    {
        // Base-class handling comes first; the single-timeslice flag is set afterwards so it is
        // the last word on the tracker.
        super.noticeDataProviderTrackerCreated(dataProviderTracker);
        dataProviderTracker.setSingleTimesliceDataViewer(true);
    }

    public ItemType[] getSupportedItemTypes()
    {
        return new ItemType[] { CalculatorItemType.kCalculatorItemType, MetricItemType.kMetricItemType };
    }
}
