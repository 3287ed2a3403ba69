/*
 * Declares a live numeric viewer figure that shows one metric and hands its display to a
 * dial-meter metric viewer built on the shared live numerical figure base. The capability methods
 * report one numeric metric of live data only, with no historical data, alerts or metric path. The
 * TopNFilter attribute is dropped on set and read back as null. Once the base class has handled a
 * new data provider tracker, the tracker is switched to single-timeslice mode. Calculator and
 * metric items are the accepted item types.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.Container;

public class LiveDialMeterViewerFigure extends ALiveNumericalViewerFigure implements KESEWidgetTypes
{
	private static final long serialVersionUID = 4423084073248944760L;

	/**
	 * Leaves services and container unset; only the two-argument constructor passes them to the
	 * base class.
	 */
	public LiveDialMeterViewerFigure()
	{
		
	}
	
	public LiveDialMeterViewerFigure(IDataViewerServices dataViewerServices, Container container)
	{
		super(dataViewerServices, container);
	}
	
    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerType()
     */
    public String IDataViewingFigure_getViewerType()
    {
        return "LiveDialMeter";
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerNameKey()
     */
    public String IDataViewingFigure_getViewerNameKey()
    {
    	return "DialMeterWidgetNameKey";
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
    
    public KViewableMetricTypes.ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes()
    {
    	return new KViewableMetricTypes.ViewableMetricType[] { KViewableMetricTypes.ViewableMetricType.kNumericMetricType };
    }    

   /**
    * TopNFilter never reaches the base class, so no top-N setting is stored for this figure; every
    * other name is forwarded unchanged.
    */
   public void setAttribute(String name, Object value)
   {
       if (!name.equals("TopNFilter"))
           super.setAttribute(name,value);
   }

    /**
     * Mirrors setAttribute: TopNFilter always reads as null, whatever the base class might hold,
     * and other names go to the base class.
     */
    public Object getAttribute(String name)
    {
        if (name.equals("TopNFilter"))
            return null;
        else
            return super.getAttribute(name);
    }

    /**
     * Supplies the dial-meter viewer, wired to this figure, its services and the given
     * subscription monitor.
     */
    protected ALiveMetricViewer createLiveMetricViewer(ISubscriptionSetMonitor monitor)
    {
        return new LiveDialMeterMetricViewer(this, getDataViewerServices(), monitor);
    }
    
    protected void noticeDataProviderTrackerCreated(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
    {
        // The base-class handling runs first, and only then is the tracker limited to one
        // timeslice, so the base setup cannot undo the flag set on the next line.
        super.noticeDataProviderTrackerCreated(dataProviderTracker);
        dataProviderTracker.setSingleTimesliceDataViewer(true);
    }

    public ItemType[] getSupportedItemTypes()
    {
        return new ItemType[] { CalculatorItemType.kCalculatorItemType, MetricItemType.kMetricItemType };
    }
}
