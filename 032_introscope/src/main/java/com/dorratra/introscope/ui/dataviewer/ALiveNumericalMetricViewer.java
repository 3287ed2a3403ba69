/*
 * Provides the shared base for live viewers of numeric metrics: a subscription filter that admits
 * only numeric, non-timestamp metrics, a threshold value and a scale that setters store and then
 * announce through overridable hooks, and a summary panel showing the owning figure's top-N
 * filter. The owning ALiveNumericalViewerFigure pushes scale, threshold, selected paths and top-N
 * changes into these setters. clearViewerSync rebuilds the layout around the subclass's viewer
 * component and then calls the subclass hook. doEntireSetChanged puts back the scale last handed
 * to setScale.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Metric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.ui.live.SortFilterSummaryPanel;
import com.dorratra.introscope.util.subscription.ISubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.filter.ASubscriptionSetMetricBasedRemovalFilter;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.Scale;
import com.dorratra.util.event.InvalidEventMarkerException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.FocusManager;
import javax.swing.JComponent;

public abstract class ALiveNumericalMetricViewer extends ALiveMetricViewer
{
    //--------------------------------------------------------

    private static final double kHoleValue = Double.NEGATIVE_INFINITY;

    //--------------------------------------------------------

    private SortFilterSummaryPanel fSortFilterSummaryPanel;
    /**
     * Null means no threshold; hasThresholdValue also reports none while threshold values are
     * hidden.
     */
    private ThresholdValue fThresholdValue = null;
    /**
     * getScale hands out fScale itself, not a copy, so it can be changed in place; fFreshScale
     * keeps a separate clone of the last scale given to setScale, and resetScale restores fScale
     * from it.
     */
    private Scale fScale = kDefaultScale.clone();
    private Scale fFreshScale = kDefaultScale.clone();
    private String fCurrentSelectedTreeItemPath;
    private String fCurrentSelectedTreeItemDisplayPath;

    //--------------------------------------------------------

    public ALiveNumericalMetricViewer( ALiveNumericalViewerFigure owningFigure,
                                       IDataViewerServices viewerServices,
                                       ISubscriptionSetMonitor monitor )
    {
        super( owningFigure, viewerServices, monitor );

        // Runs after the superclass constructor because it reads the owning figure's top-N filter
        // and uses getStringLocalizer and getClientLocale, which come from the superclass.
        initializeFilter(owningFigure);

        setLayout( new BorderLayout() );
    }

    //--------------------------------------------------------

    protected ALiveNumericalViewerFigure getOwningLiveNumericalViewerFigure()
    {
        return (ALiveNumericalViewerFigure)getOwningFigure();
    }

    //--------------------------------------------------------

    public void teardownMetricViewer()
    {
        tearDownFilter();

        super.teardownMetricViewer();
    }

    //--------------------------------------------------------

    protected final ISubscriptionSetFilter getMetricTypeFilter()
    {

        return new ASubscriptionSetMetricBasedRemovalFilter()
        {
            // Keeps a metric only when its attribute type is numeric and is not a timestamp;
            // timestamp types are left out even if TypeInquisitor counts them as numeric.
            protected boolean shouldShowMetric( final Metric metric )
            {
                //---------------------------------------------------------------------

                int metricType;

                //---------------------------------------------------------------------

                metricType=metric.getAttributeType();

                return ( (TypeInquisitor.isNumeric(metricType)) &&
                          !TypeInquisitor.isTimestamp( metricType ) );
            }
        };
    }

    //--------------------------------------------------------

    protected boolean hasThresholdValue()
    {
        if( ( fThresholdValue == null ) ||
            getHideThresholdValues() )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    //--------------------------------------------------------

    public ThresholdValue getThresholdValue()
    {
        return fThresholdValue;
    }

    //--------------------------------------------------------

    public void setThresholdValue( ThresholdValue thresholdValue )
    {
        try
        {
            // The value is stored before the hook runs, so it stays set even when
            // noticeThresholdChanged throws and the exception goes to handleDataModelBehind.
            fThresholdValue = thresholdValue;

            noticeThresholdChanged();
        }
        catch( InvalidEventMarkerException ieme )
        {
            handleDataModelBehind( ieme );
        }
    }

    //--------------------------------------------------------

    protected void noticeThresholdChanged()
       throws InvalidEventMarkerException
    {
    }

    //--------------------------------------------------------

    protected double getHoleValue()
    {
        return kHoleValue;
    }

    //--------------------------------------------------------

    public Scale getScale()
    {
        return fScale;
    }

    //--------------------------------------------------------

    protected Scale getFreshScale()
    {
        return fFreshScale;
    }

    //--------------------------------------------------------

    private void setScaleInternal(Scale scale)
    {
        // Each field gets its own clone of the argument, so changes made to fScale through
        // getScale don't reach fFreshScale or the caller's object.
        fScale = scale.clone();
        fFreshScale = scale.clone();
    }

    //--------------------------------------------------------

    public void setScale( Scale scale )
    {
        // The scale is stored first and then announced; if noticeScaleChanged throws
        // InvalidEventMarkerException the new scale is kept and the exception goes to
        // handleDataModelBehind.
        setScaleInternal(scale);

        try
        {
            noticeScaleChanged();
        }
        catch( InvalidEventMarkerException ieme )
        {
            handleDataModelBehind( ieme );
        }
    }

    //--------------------------------------------------------

    public String getCurrentSelectedTreeItemPath()
    {
        return fCurrentSelectedTreeItemPath;
    }

    public void setCurrentSelectedTreeItemPath( String path )
    {
        fCurrentSelectedTreeItemPath = path;
    }

    //--------------------------------------------------------

    public String getCurrentSelectedTreeItemDisplayPath()
    {
        return fCurrentSelectedTreeItemDisplayPath;
    }

    public void setCurrentSelectedTreeItemDisplayPath( String path )
    {
        fCurrentSelectedTreeItemDisplayPath = path;
    }

    //--------------------------------------------------------

    private void resetScale()
    {
        // Clones fFreshScale back into both fields, discarding in-place changes made to fScale
        // since the last setScale; no change hook is called.
        setScaleInternal(getFreshScale());
    }

    //--------------------------------------------------------

    protected void noticeScaleChanged()
       throws InvalidEventMarkerException
    {
    }

    //--------------------------------------------------------

    protected void doEntireSetChanged()
       throws InvalidEventMarkerException
    {
        // When the whole subscribed set changes, the scale falls back to the last value given to
        // setScale.
        resetScale();

    }

    //--------------------------------------------------------

    protected void noticeTopNFilterChanged( TopNFilter oldFilter, TopNFilter newFilter )
      throws InvalidEventMarkerException
    {
        // Only the summary panel is refreshed; the old filter isn't used here.
        fSortFilterSummaryPanel.setFilter(newFilter);
    }

    //--------------------------------------------------------

    private void initializeFilter(ALiveNumericalViewerFigure owningFigure)
    {
        // The panel is built with the owning figure's current top-N filter and then given the same
        // filter again through setFilter.
        fSortFilterSummaryPanel = new SortFilterSummaryPanel(getStringLocalizer(), getOwningLiveNumericalViewerFigure().getTopNFilter(), getClientLocale());


        fSortFilterSummaryPanel.setOpaque(true);

        fSortFilterSummaryPanel.setFilter(owningFigure.getTopNFilter());
        AccessibilityUtils.setWilyOnFocusBorder(fSortFilterSummaryPanel);
    }

    private void tearDownFilter()
    {
    }

    //--------------------------------------------------------

    protected boolean isUsingTopNFilter()
    {
        return getOwningLiveNumericalViewerFigure().isUsingTopNFilter();
    }

    //--------------------------------------------------------

    protected final void clearViewerSync()
    {
        Component originalFocusComponent;

        // The focus owner is read before removeAll, since removing the children can take focus
        // away; it is compared by identity below to restore focus.
        originalFocusComponent = FocusManager.getCurrentManager().getFocusOwner();

        removeAll();

        // getViewerComponent has to return the same instance on each call for the focus comparison
        // below to match.
        add(getViewerComponent(), BorderLayout.CENTER);

        if ( isUsingTopNFilter() )
        {
            // The summary panel is in the layout only while the figure's top-N filter is active.
            add(fSortFilterSummaryPanel, BorderLayout.NORTH);
        }

        clearLiveNumericalViewerSync();

        // Focus goes back to the summary panel only if it is still in the layout, that is, while
        // the top-N filter is active.
        if (originalFocusComponent == getViewerComponent())
        {
            getViewerComponent().requestFocusInWindow();
        }
        else if (originalFocusComponent == fSortFilterSummaryPanel && isUsingTopNFilter())
        {
            fSortFilterSummaryPanel.requestFocusInWindow();
        }
    }

    abstract protected JComponent getViewerComponent();
    //--------------------------------------------------------

    abstract protected void clearLiveNumericalViewerSync();
    //--------------------------------------------------------
    public void setBackground(Color bg)
    {
        super.setBackground(bg);

        // Covers calls made before initializeFilter has assigned the panel, such as any from the
        // superclass constructor.
        if (fSortFilterSummaryPanel != null)
        {
            fSortFilterSummaryPanel.setBackground(bg);
        }
    }
}
//------------------------------------------------------------
