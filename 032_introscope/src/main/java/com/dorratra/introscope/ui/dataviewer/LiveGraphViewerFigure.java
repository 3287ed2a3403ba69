/*
 * Live graph figure that can show one or more numeric metrics plus alerts. It keeps its own graph
 * percentage and min/max flag and pushes them to a LiveGraphMetricViewer. Attribute get and set
 * send three graph-specific names to local accessors and everything else to the base class,
 * turning a FigureAlreadyReleasedException into a no-op or null. Setters store the value and
 * forward it to the viewer only while the figure is in a container, and initializeMetricViewer
 * copies the stored settings over once the viewer exists. Time-series filter changes are queued on
 * the subscription monitor's event pump instead of being applied on the calling thread.
 */
package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.standard.BoxHandleKit;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.awt.Point;
import java.util.Vector;

public class LiveGraphViewerFigure
    extends ALiveNumericalViewerFigure implements KViewableMetricTypes, KESEWidgetTypes
{
	private static final long serialVersionUID = 5195916660806148369L;
	/**
	 * Percentage passed to the viewer's setGraphPercentageSize; the setter keeps it within 0 to
	 * 100, and the two-argument constructor starts it at 67.
	 */
	private int fGraphPercentageSize;
    /**
     * Stored here so the value is available to initializeMetricViewer and to getAttribute without
     * touching the viewer.
     */
    private boolean fShowMinMax;

    /**
     * Leaves fGraphPercentageSize at the int default of 0 and fShowMinMax false, unlike the
     * two-argument constructor, which sets 67.
     */
    public LiveGraphViewerFigure()
    {
    	
    }
    
    public LiveGraphViewerFigure(IDataViewerServices dataViewerServices, Container container)
	{
		super(dataViewerServices, container);
        fGraphPercentageSize = 67;
        fShowMinMax = false;
	}
    
    /**
     * Builds a fresh list on each call: the standard JHotDraw box handles plus one ratio handle
     * with a 0-pixel top border and a 3-pixel bottom border.
     */
    public Vector handles()
    {
        Vector handles = new Vector();
        BoxHandleKit.addHandles(this, handles);
        LegendGraphRatioHandle h = new LegendGraphRatioHandle(this);
        h.setTopBorderWidth(0);
        h.setBottomBorderWidth(3);
        handles.addElement(h);
        return handles;
    }

    private LiveGraphMetricViewer getLiveGraphMetricViewer() throws FigureAlreadyReleasedException
    {
        // The cast holds because createLiveMetricViewer in this class returns a
        // LiveGraphMetricViewer.
        return(LiveGraphMetricViewer)getMetricViewer();
    }

    protected ALiveMetricViewer createLiveMetricViewer(ISubscriptionSetMonitor monitor)
    {
        return new LiveGraphMetricViewer(this, getDataViewerServices(), monitor);
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerType()
     */
    public String IDataViewingFigure_getViewerType()
    {
        return "LiveGraph";
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerNameKey()
     */
    public String IDataViewingFigure_getViewerNameKey()
    {
    	return "GraphWidgetNameKey";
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
        return true;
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
        return true;
    }
    
    public boolean IDataViewingFigure_alertMustAccompanyMetrics()
    {
        return true;
    }

    public boolean IDataViewingFigure_canViewMetricPath()
    {
        return false;
    }
    
    public ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes()
    {
    	return new ViewableMetricType[] { ViewableMetricType.kNumericMetricType };
    }    

   public void setAttribute(String name, Object value)
   {
	   try
	   {
	       // GraphPercentageSize must be an Integer, and ShowMinMax a String parsed by
	       // Boolean.valueOf, so anything but "true" in any case becomes false; a value of the
	       // wrong type throws ClassCastException, which is not caught here.
	       if (name.equals("GraphPercentageSize"))
	           setGraphPercentageSize(((Integer)value).intValue());
	       else if (name.equals("ShowMinMax"))
	           setShowMinMax(Boolean.valueOf((String)value).booleanValue());
	       else if (name.equals("GraphTimeSeriesFilter"))
                setGraphTimeSeriesDataFilterParameters((GraphTimeSeriesFilterContainer)value);
	       else
	           super.setAttribute(name,value);
	   }
	   catch (FigureAlreadyReleasedException fare)
	   {
		   // this is the setAttribute (must act sometimes like a constructor)
		   // so you can't blow up
	   }
   }

    public Object getAttribute(String name)
    {
    	try
    	{
	        // ShowMinMax comes back as the string "true" or "false", the form setAttribute parses.
	        if (name.equals("GraphPercentageSize"))
	            return(new Integer(getGraphPercentageSize()));
	        else if (name.equals("ShowMinMax"))
	            return(getShowMinMax() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            else if (name.equals("GraphTimeSeriesFilter"))
                return(getGraphTimeSeriesDataFilterParameters());
	        else
	            return(super.getAttribute(name));
    	}
    	catch (FigureAlreadyReleasedException fare)
    	{
    		// Reached when the filter lookup or the base class throws because the figure was
    		// released; the caller gets null.
    		return(null);
    	}
    }
    
    protected void initializeMetricViewer() throws FigureAlreadyReleasedException
    {
        // The base class sets up the viewer first, then every stored setting is copied onto it,
        // including values set before it existed.
        super.initializeMetricViewer();
        getLiveGraphMetricViewer().setGraphPercentageSize(getGraphPercentageSize());
        getLiveGraphMetricViewer().setShowMinMax(getShowMinMax());
        getLiveGraphMetricViewer().setControlsVisible(isControlsVisible());
        getLiveGraphMetricViewer().setLabelsVisible(getLabelsVisible());
        getLiveGraphMetricViewer().setHideThresholdValues(getHideThresholdValues());
    }    
    
    public String getToolTipText(Point p) throws FigureAlreadyReleasedException
    {
    	// Not caught here: a released figure throws to the caller, unlike the accessibility and
    	// export helpers further down.
    	return(getLiveGraphMetricViewer().getToolTipText(p));
    }

    public void setGraphPercentageSize(int percentage) throws FigureAlreadyReleasedException
    {
        Assertion.wilyAssert(percentage >= 0 && percentage <= 100);
        // Out-of-range values trip the assertion and are then ignored, keeping the old value; for
        // example, 150 changes nothing.
        if (percentage >= 0 && percentage <= 100)
        {
            fGraphPercentageSize = percentage;
            // Outside a container the value is only stored; initializeMetricViewer later copies it
            // to the viewer.
            if (isInContainer())
                getLiveGraphMetricViewer().setGraphPercentageSize(fGraphPercentageSize);
        }
    }

    public int getGraphPercentageSize()
    {
        return fGraphPercentageSize;
    }
    
    public void setShowMinMax(boolean value) throws FigureAlreadyReleasedException
    {
        // Only a real change updates the viewer and calls changed(), so setting the same value
        // again does nothing.
        if (fShowMinMax != value)
        {
            fShowMinMax = value;
            
            if (isInContainer())
                getLiveGraphMetricViewer().setShowMinMax(fShowMinMax);
    
            this.changed();
        }
    }
    
    public void setThresholdValue(ThresholdValue threshold) throws FigureAlreadyReleasedException
    {
        // Forwarded only while in a container and not stored on this figure; changed() runs either
        // way.
        if (isInContainer())
            getLiveGraphMetricViewer().setThresholdValue(threshold);
        this.changed();
    }
    
    private void setGraphTimeSeriesDataFilterParameters(final GraphTimeSeriesFilterContainer filters) throws FigureAlreadyReleasedException
    {
        // The viewer is fetched on the calling thread, so a released figure throws here rather
        // than inside the queued task.
        final LiveGraphMetricViewer viewer = getLiveGraphMetricViewer();
        // The change runs later on the monitor's event pump, so this returns before the new
        // options take effect, and a getAttribute straight after may still return the old filters.
        viewer.getMonitor().ISubscriptionSetMonitor_getEventPump().invokeLater(new IEventMarkedRunnable()
        {
      	  public void IEventMarkedRunnable_run(EventMarker em)
      	  {
      		viewer.changeTimeSeriesFilterOptions(filters);
      	  }
      	});
    }
    private GraphTimeSeriesFilterContainer getGraphTimeSeriesDataFilterParameters() throws FigureAlreadyReleasedException
    {
        return getLiveGraphMetricViewer().getTimeSeriesFilterOptions();
    }
    
    public boolean getShowMinMax()
    {
        return fShowMinMax;
    }

    public ItemType[] getSupportedItemTypes()
    {
        // Besides calculators and plain metrics, metric groupings and simple alerts are accepted,
        // matching canViewMultipleMetrics and canViewAlert.
        return new ItemType[] {
                CalculatorItemType.kCalculatorItemType, 
                MetricItemType.kMetricItemType,
                MetricGroupingItemType.kMetricGroupingItemType,
                SimpleAlertItemType.kSimpleAlertItemType
        };      
    }
    
    public void setAccessibleName(String name)
    {
        try
        {
            // Any exception, a released figure included, is ignored, and the name is then not
            // applied.
            getLiveGraphMetricViewer().setAccessibleName(name);
        }
        catch (Exception e)
        {
            
        }
    }

    public String getPoint(int dsLine, int x, int y)
    {
        try
        {
            // Returns null if the viewer lookup or getPoint throws for any reason.
            return getLiveGraphMetricViewer().getPoint(dsLine, x, y);
        }
        catch (Exception e)
        {
            
        }
        return null;
    }
    
    public String getExportHeader()
    {
        try
        {
            // Falls back to an empty header if anything throws.
            return getLiveGraphMetricViewer().getExportHeader();
        }
        catch (Exception e)
        {
            
        }
        return "";
    }


}
