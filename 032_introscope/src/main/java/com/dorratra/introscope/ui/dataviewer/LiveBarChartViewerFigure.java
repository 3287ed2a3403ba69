/*
 * Hosts the live bar chart. createLiveMetricViewer creates and keeps the LiveBarChartMetricViewer,
 * and the figure uses it to build an accessible description of the bars. The figure stores the
 * Action that the viewer fires when a bar is clicked. noticeDataProviderTrackerCreated marks each
 * data provider tracker as single-timeslice. The capability methods declare live, single-metric
 * and multi-metric viewing of numeric metrics, with alerts allowed only alongside metrics and no
 * historical data or metric paths.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.Color;
import java.awt.Container;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

public class LiveBarChartViewerFigure extends ALiveNumericalViewerFigure
    implements KESEWidgetTypes, KWilyUserInterfaceConstants
{
    private static final long serialVersionUID = -7651049201034686899L;

    /**
     * Stays null until setAction is called. Until then the viewer ignores bar clicks.
     */
    private Action fAction;
    private LiveBarChartMetricViewer fMetricViewer;
    
    public LiveBarChartViewerFigure()
    {
    }

    public LiveBarChartViewerFigure(IDataViewerServices dataViewerServices, Container parentView)
    {
        super(dataViewerServices, parentView);
    }
    
    Action getAction()
    {
        return fAction;
    }
    
       
    protected void noticeDataProviderTrackerCreated(IDataProviderTracker dataProviderTracker)
        throws FigureAlreadyReleasedException
    {
        super.noticeDataProviderTrackerCreated(dataProviderTracker);
        // The tracker is switched to a single timeslice right after the base class has registered
        // it.
        dataProviderTracker.setSingleTimesliceDataViewer(true);
    }

    public String IDataViewingFigure_getViewerType()
    {
        return "LiveBarChart";
    }

    public String IDataViewingFigure_getViewerNameKey()
    {
        // Returns the plain widget-name key when there is no viewer or no threshold. Otherwise it
        // returns a composed description.
        if (fMetricViewer != null && fMetricViewer.getThresholdValue() != null) 
        {
            // construct the accessible name for the viewer based on the number of contexts
            // and the observed state of each.
            List widgets = fMetricViewer.getWidgets();
            int i = 1;
            StringBuffer message = new StringBuffer();
            String defaultTooltip = LiveBarChartMetricViewer.getStDefaultTitle();

            // Reads widget 0 and so relies on the list never being empty. The viewer always
            // inserts a placeholder at index 0.
            ALiveWilyWidgetMetricViewer.AViewingWidget wdgt = (ALiveWilyWidgetMetricViewer.AViewingWidget)widgets.get(0);
            // A single widget whose tooltip matches the viewer's no-data title (ignoring case) is
            // reported as zero contexts. Otherwise the message lists each bar's state in order.
            // For two bars in danger and normal states it appends the context count 2, the
            // reading-from-top text, then count 1 with the danger state and count 2 with the
            // normal state.
            if (widgets.size() == 1 && wdgt.getToolTipText().equalsIgnoreCase(defaultTooltip))
                message.append(com.dorratra.ui.vpat.Messages.getString("LiveBarChart.MetricContext", new Integer(0)));
            else
            {
                message.append(com.dorratra.ui.vpat.Messages.getString("LiveBarChart.MetricContext", new Integer(widgets.size())));
                message.append(com.dorratra.ui.vpat.Messages.getString("LievBarChart.ReadingFromTop"));
                for(Iterator iter = widgets.iterator(); iter.hasNext();) 
                {
                    wdgt = (ALiveWilyWidgetMetricViewer.AViewingWidget) iter.next();         
                    message.append(com.dorratra.ui.vpat.Messages.getString("LiveBarChart.MetricCount", new Integer(i)));
                    message.append(com.dorratra.ui.vpat.Messages.getString(ConvertBarColorToString(wdgt.getColor())));
                    i++;
                }
            }
            return message.toString();
        }
        else
            return "BarChartWidgetNameKey";
    }
    
    /**
     * Maps a bar colour to a message key by exact equality with the shared colours. A null colour,
     * or one that matches none of them, stays "LiveBarChart.NoData".
     */
    private String ConvertBarColorToString(Color barColor)
    {
        String colorString = "LiveBarChart.NoData";
        if (barColor != null)
        {
            if (barColor.equals(kSharedEmptyColor))
                colorString = "LiveBarChart.DefaultState";
            else if (barColor.equals(kSharedDangerThresholdColor))
                colorString = "LiveBarChart.DangerState";
            else if (barColor.equals(kSharedWarningThresholdColor))
                colorString = "LiveBarChart.WarningState";
            else if (barColor.equals(kSharedUnderThresholdColor))
                colorString = "LiveBarChart.NormalState";
        }
        return colorString;
    }
    
    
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

    public KViewableMetricTypes.ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes()
    {
        return new KViewableMetricTypes.ViewableMetricType[] { KViewableMetricTypes.ViewableMetricType.kNumericMetricType };
    }

    
    // Subclass implementation methods.
    // -------------------------------

    protected ALiveMetricViewer createLiveMetricViewer(ISubscriptionSetMonitor monitor)
    {
        // The viewer is kept so IDataViewingFigure_getViewerNameKey can read its widgets and
        // threshold.
        fMetricViewer = new LiveBarChartMetricViewer(this, getDataViewerServices(), monitor);
        return fMetricViewer;
    }
    
    public void setAction(Action action) throws FigureAlreadyReleasedException
    {
        fAction = action;
    }
    

	/**
	 * Calculators, metrics, metric groupings and simple alerts can be dropped on this figure.
	 */
	public ItemType[] getSupportedItemTypes()
	{
		return new ItemType [] {CalculatorItemType.kCalculatorItemType, MetricItemType.kMetricItemType,
                MetricGroupingItemType.kMetricGroupingItemType, SimpleAlertItemType.kSimpleAlertItemType};
	}

    
}
