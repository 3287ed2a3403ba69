/*
 * Holds the stored settings of a live numeric viewer figure (its scale, selected tree item path
 * and display path) and exposes them, along with the top-N filter, under string attribute names
 * through setAttribute and getAttribute. Setters store the value and, while the figure is in a
 * container, push it into the ALiveNumericalMetricViewer from getNumericalMetricViewer.
 * initializeMetricViewer copies the scale and the tracker's threshold into the viewer. The top-N
 * filter is kept inside the MetricDataSource, so changing either the filter or the provider tells
 * the viewer the old and new filters. As a data provider tracker listener, the figure forwards
 * threshold changes to the viewer.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.util.Scale;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;

public abstract class ALiveNumericalViewerFigure extends ALiveMetricViewerFigure
                                                 implements KFigureAttributeConstants, IDataProviderTrackerListener
{
    //--------------------------------------------------------

    private Scale    fScale;
    /**
     * Both paths start out holding their own attribute names; they reach the viewer only when set
     * while in a container, as initializeMetricViewer doesn't copy them.
     */
    private String   fCurrentSelectedTreeItemPath;
    private String   fCurrentSelectedTreeItemDisplayPath;

    //--------------------------------------------------------

    protected ALiveNumericalViewerFigure()
    {
        super();
    }

    //--------------------------------------------------------

    public ALiveNumericalViewerFigure( IDataViewerServices viewerServices, Container parent )
    {
        super( viewerServices, parent );

        fScale  = kDefaultScale;
        fCurrentSelectedTreeItemPath = "CurrentSelectedTreeItemPath";
        fCurrentSelectedTreeItemDisplayPath = "CurrentSelectedTreeItemDisplayPath";
    }

    //--------------------------------------------------------

    protected void noticeDataProviderTrackerCreated( IDataProviderTracker dataProviderTracker )
      throws FigureAlreadyReleasedException
    {
        super.noticeDataProviderTrackerCreated( dataProviderTracker );

        // Registering here is what routes the tracker's threshold changes to
        // IDataProviderTrackerListener_thresholdChanged.
        dataProviderTracker.IDataProviderTracker_addListener( this );
    }

    //--------------------------------------------------------

    protected void noticeDataProviderTrackerDeleted( IDataProviderTracker dataProviderTracker )
    {
        // After unregistering, the viewer's threshold is cleared to null, so its hasThresholdValue
        // reports none once the tracker is gone.
        dataProviderTracker.IDataProviderTracker_removeListener( this );
        setViewerThresholdValue( null );
    }

    //--------------------------------------------------------

    public void setAttribute( String name, Object value )
    {
        // Names are matched exactly; the Scale and path values are cast, so a value of another
        // type throws ClassCastException, while a released figure is ignored silently.
        if ( name.equals( "Scale" ) )
        {
            try
            {
                setScale( (Scale) value );
            }
            catch( FigureAlreadyReleasedException fare )
            {
                // return quietly
            }
        }
        else if ( name.equals( "TopNFilter" ) )
        {
            //there's no way to set this particular attribute
        }
        else if ( name.equals( "CurrentSelectedTreeItemPath" ))
        {
            try
            {
                setCurrentSelectedTreeItemPath((String) value );
            }
            catch (FigureAlreadyReleasedException fare)
            {
            }
        }
        else if ( name.equals( "CurrentSelectedTreeItemDisplayPath" ))
        {
            try
            {
                setCurrentSelectedTreeItemDisplayPath((String) value );
            }
            catch (FigureAlreadyReleasedException fare)
            {
            }
        }
        else
        {
            // Every other name, including unknown ones, goes to the superclass.
            super.setAttribute( name, value );
        }
    }

    //--------------------------------------------------------

    public Object getAttribute( String name )
    {
        if ( name.equals( "Scale" ) )
        {
            return getScale();
        }
        else if ( name.equals( "TopNFilter" ) )
        {
            // Readable but not settable here: the value is derived from the metric data source,
            // and setTopNFilter is how it changes.
            return getTopNFilter();
        }
        else if ( name.equals( "CurrentSelectedTreeItemPath" ) )
        {
            return getCurrentSelectedTreeItemPath();
        }
        else if ( name.equals( "CurrentSelectedTreeItemDisplayPath" ) )
        {
            return getCurrentSelectedTreeItemDisplayPath();
        }
        else
        {
            return super.getAttribute( name );
        }
    }

    //--------------------------------------------------------

    protected void initializeMetricViewer()
      throws FigureAlreadyReleasedException
    {
        super.initializeMetricViewer();

        // The viewer's setScale also records this scale as the one its resetScale later restores.
        getNumericalMetricViewer().setScale( getScale() );

        // Without a tracker the viewer's threshold is left as it was.
        if (getDataProviderTracker() != null) {
            setViewerThresholdValue( getDataProviderTracker().IDataProviderTracker_getThresholdValue() );
        }
    }

    //--------------------------------------------------------

    public Scale getScale()
    {
        // Callers get a clone rather than the stored instance.
        return fScale.clone();
    }

    //--------------------------------------------------------

    public void setScale( Scale scale )
        throws FigureAlreadyReleasedException
    {
        // Null is rejected because scale.clone below needs an object.
        Assertion.wilyAssert( scale != null );

        // An equal scale is ignored, so neither the viewer update nor changed() happens.
        if ( !fScale.equals( scale ) )
        {
            fScale = scale.clone();

            // Outside a container the viewer isn't touched; initializeMetricViewer hands it the
            // scale later.
            if ( isInContainer() )
            {
                getNumericalMetricViewer().setScale( fScale );
            }
            changed();
        }
    }

    //--------------------------------------------------------

    private String getCurrentSelectedTreeItemPath()
    {
        return fCurrentSelectedTreeItemPath;
    }

    //--------------------------------------------------------

    private void setCurrentSelectedTreeItemPath( String path )
            throws FigureAlreadyReleasedException
    {
        // Unlike setScale there is no equality check and no changed() call, so the figure isn't
        // marked changed.
        fCurrentSelectedTreeItemPath = path;
        if ( isInContainer() )
        {
            getNumericalMetricViewer().setCurrentSelectedTreeItemPath(fCurrentSelectedTreeItemPath);
        }
    }

    //--------------------------------------------------------

    private String getCurrentSelectedTreeItemDisplayPath()
    {
        return fCurrentSelectedTreeItemDisplayPath;
    }

    //--------------------------------------------------------

    private void setCurrentSelectedTreeItemDisplayPath( String path )
            throws FigureAlreadyReleasedException
    {
        // Follows the same pattern as the tree item path setter.
        fCurrentSelectedTreeItemDisplayPath = path;
        if ( isInContainer() )
        {
            getNumericalMetricViewer().setCurrentSelectedTreeItemDisplayPath(fCurrentSelectedTreeItemDisplayPath);
        }
    }

    //--------------------------------------------------------

    public final TopNFilter getTopNFilter()
    {
        // Falls back to kDefaultTopNFilter when there is no data source or the source carries no
        // filter.
        return ((getMetricDataSource() != null) && (getMetricDataSource().getTopNFilter() != null)) ? getMetricDataSource().getTopNFilter() : kDefaultTopNFilter;
    }

    //--------------------------------------------------------

    public final boolean isUsingTopNFilter()
    {
        // True only when the data source carries a filter and it is active; the default from
        // getTopNFilter is not consulted, so it never counts as in use.
        if( (getMetricDataSource() != null) && (getMetricDataSource().getTopNFilter() != null) && (getMetricDataSource().getTopNFilter().isActive()))
        {
            return true;
        }

        return false;
    }

    //--------------------------------------------------------

    protected void setDataProvider( MetricDataSource dataProvider )
    {
        MetricDataSource currentMetricDataSource;
        TopNFilter currentTopNFilter;

        // The old source and filter are captured before super.setDataProvider replaces them, so
        // the viewer can be told both the previous and the new filter.
        currentMetricDataSource = getMetricDataSource();
        currentTopNFilter = getTopNFilter();

        super.setDataProvider( dataProvider );

        // A null provider always counts as a change, even when the old one was null too; an equal
        // provider causes no notification and no changed().
        if (  (dataProvider == null) || !dataProvider.equals( currentMetricDataSource ) )
        {
            if ( isInContainer() )
            {
                try
                {
                    getNumericalMetricViewer().noticeTopNFilterChanged(currentTopNFilter, getTopNFilter());
                }
                catch( InvalidEventMarkerException ieme )
                {
                    // An InvalidEventMarkerException is only logged at debug level, and the figure
                    // is still marked changed below.
                    getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getModuleFeedback().debug( ieme );
                }
                catch( FigureAlreadyReleasedException fare )
                {
                    // this figure has already been released. Just return without doing
                    // anything
                }
            }
            changed();
        }
    }

    //--------------------------------------------------------

    public final void setTopNFilter(TopNFilter topNFilter)
    {
        MetricDataSource currentMetricDataSource;
        TopNFilter currentTopNFilter;

        Assertion.wilyAssert(topNFilter != null);

        currentTopNFilter = getTopNFilter();

        // Compares with the derived filter, so a filter equal to the current one, or to the
        // default when the source has none, does nothing.
        if (!currentTopNFilter.equals(topNFilter))
        {
            currentMetricDataSource = getMetricDataSource();
            // Calls the superclass directly, skipping this class's setDataProvider override, so
            // the viewer gets only the notification below, with exactly the old and requested
            // filters.
            super.setDataProvider(MetricDataSource.applyTopNFilter(currentMetricDataSource, topNFilter));

            if ( isInContainer() )
            {
                try
                {
                    getNumericalMetricViewer().noticeTopNFilterChanged(currentTopNFilter, topNFilter);
                }
                catch( InvalidEventMarkerException ieme )
                {
                    getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getModuleFeedback().debug( ieme );
                }
                catch( FigureAlreadyReleasedException fare )
                {
                    // this figure has already been released. Just return without doing
                    // anything
                }
            }

            changed();
        }
    }

    //--------------------------------------------------------

    public void IDataProviderTrackerListener_thresholdChanged( ThresholdValue oldValue, ThresholdValue newValue )
    {
        // Keeps the viewer's threshold in step with the tracker; the old value isn't used.
        setViewerThresholdValue( newValue );
    }

    //--------------------------------------------------------

    public void IDataProviderTrackerListener_historicalQueryForceDisableChanged(boolean is, boolean shouldBe)
    {
    }

    //--------------------------------------------------------

    private void setViewerThresholdValue( ThresholdValue newValue )
    {
        try
        {
            // A released figure has no viewer to update, so the exception is ignored.
            getNumericalMetricViewer().setThresholdValue( newValue );
        }
        catch( FigureAlreadyReleasedException fare )
        {
        }
    }

    //--------------------------------------------------------

    protected ALiveNumericalMetricViewer getNumericalMetricViewer()
            throws FigureAlreadyReleasedException
    {
        // Callers handle FigureAlreadyReleasedException from here; the cast expects the figure's
        // metric viewer to be an ALiveNumericalMetricViewer.
        return (ALiveNumericalMetricViewer)getMetricViewer();
    }
}
