/*
 * Makes a diagram figure show historical (not live) metric data through an AHistoricalMetricViewer
 * that a subclass supplies via createHistoricalMetricViewer. The figure keeps its own query range
 * and pushes it, with the data provider tracker, into the viewer whenever it is in a container and
 * again when the viewer is initialized. It also registers itself as a listener on each tracker it
 * is told about, so threshold and force-disable changes reach the viewer. The range can be set
 * only through the "HistoricalQueryRange" attribute, and a change resets the viewer unless the
 * figure is zoomed. Subscription monitoring is switched off for every historical figure.
 */
package com.dorratra.introscope.ui.dataviewer.historical;

import com.dorratra.introscope.ui.IQueryingFigure;
import com.dorratra.introscope.ui.dataviewer.AMetricViewer;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerListener;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.Container;

public abstract class AHistoricalMetricViewerFigure
    extends AMetricViewerFigure
    implements IDataProviderTrackerListener, IQueryingFigure
{
  private static final long serialVersionUID = 2748038442382212549L;

  /**
   * Never null after construction: both constructors seed it with kDefaultQueryRange, and
   * setHistoricalQueryRange asserts its argument is non-null.
   */
  private HistoricalQueryRange fHistoricalQueryRange;
  
  /**
   * While set, a change of the query range does not reset the metric viewer.
   */
  public boolean isFigureZoomed=false;
  
  public AHistoricalMetricViewerFigure()
  {
    super();
    fHistoricalQueryRange = kDefaultQueryRange;
  }
  
  public AHistoricalMetricViewerFigure(IDataViewerServices viewerServices, Container parent)
  {
    super(viewerServices, parent);
    // Both constructors set the range. setHistoricalQueryRange compares against the field, so
    // the field must be non-null before that call.
    fHistoricalQueryRange = kDefaultQueryRange;
  }
  
  protected abstract AHistoricalMetricViewer createHistoricalMetricViewer();
  
  /**
   * Final, so a subclass can provide a viewer only through createHistoricalMetricViewer; the cast
   * in getHistoricalMetricViewer relies on that.
   */
  protected final AMetricViewer createMetricViewer()
  {
    return createHistoricalMetricViewer();
  }
  
  /**
   * A threshold change that arrives after the figure is released is dropped rather than passed to
   * the caller.
   */
  private void setViewerThresholdValue(ThresholdValue newValue)
  {
    try
    {
      getHistoricalMetricViewer().setThresholdValue(newValue);
    }
    catch (FigureAlreadyReleasedException e)
    {
      // Ignore it - not sure what to do here
    }
  }
  
  public final AHistoricalMetricViewer getHistoricalMetricViewer() throws FigureAlreadyReleasedException
  {
    return (AHistoricalMetricViewer) getMetricViewer();
  }
  
  /**
   * The figure starts listening to the tracker right after the superclass handles it, and the
   * viewer gets the tracker only while the figure sits in a container; otherwise
   * initializeMetricViewer hands it over later.
   */
  protected void noticeDataProviderTrackerCreated(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
  {
    super.noticeDataProviderTrackerCreated(dataProviderTracker);
    dataProviderTracker.IDataProviderTracker_addListener(this);
    if (isInContainer())
    {
      getHistoricalMetricViewer().setDataProviderTracker(dataProviderTracker);
    }
  }
  
  /**
   * Mirrors the created case in reverse: the viewer is detached from the tracker first, and the
   * listener is removed last.
   */
  protected void noticeDataProviderTrackerDeleted(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
  {
    super.noticeDataProviderTrackerDeleted(dataProviderTracker);
    if (isInContainer())
    {
      getHistoricalMetricViewer().setDataProviderTracker(null);
    }
    dataProviderTracker.IDataProviderTracker_removeListener(this);
  }
  
  public final void IDataProviderTrackerListener_thresholdChanged(ThresholdValue oldValue, ThresholdValue newValue)
  {
    setViewerThresholdValue(newValue);
  }
  
  public void IDataProviderTrackerListener_historicalQueryForceDisableChanged(boolean oldValue, boolean newValue)
  {
    try
    {
      getHistoricalMetricViewer().setHistoricalQueryForceDisable(newValue);
    }
    catch (FigureAlreadyReleasedException e)
    {
      // Ignore it - not sure what to do here
    }
  }
  
  /**
   * A released figure reports false, so isQueryFinished never treats a released figure as
   * finished.
   */
  public final boolean hasRefreshedSuccessfully()
  {
    try
    {
      return getHistoricalMetricViewer().hasRefreshedSuccessfully();
    }
    catch (FigureAlreadyReleasedException e1)
    {
      return false;
    }
  }
 
  /**
  * @see IQueryingFigure#isQueryFinished()
  */
  public boolean isQueryFinished()
  {
  	return hasRefreshedSuccessfully();
  }
  
  /**
   * A value that is not a HistoricalQueryRange throws ClassCastException to the caller; only a
   * released figure is ignored.
   */
  public void setAttribute(String name, Object value)
  {
    if( name.equals("HistoricalQueryRange"))
    {
      try
      {
        setHistoricalQueryRange( (HistoricalQueryRange) value);
      }
      catch( FigureAlreadyReleasedException e2)
      {
      }
    }
    else
    {
      super.setAttribute(name, value);
    }
  }
  
  public Object getAttribute(String name)
  {
    if (name.equals("HistoricalQueryRange"))
    {
      return getHistoricalQueryRange();
    }
    else
    {
      return super.getAttribute(name);
    }
  }
  
  /**
   * Copies the range and tracker held by the figure into the viewer, since the setters forward to
   * it only while the figure is in a container.
   */
  protected void initializeMetricViewer() throws FigureAlreadyReleasedException
  {
    super.initializeMetricViewer();
    // now set the query range
    getHistoricalMetricViewer().setHistoricalQueryRange(getHistoricalQueryRange());
    getHistoricalMetricViewer().setDataProviderTracker(getDataProviderTracker());
  }
  
  /**
   * Setting an equal range does nothing. A different range is stored, pushed to the viewer if the
   * figure is in a container, resets the viewer unless isFigureZoomed is set, and then calls
   * changed().
   */
  private void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange) throws FigureAlreadyReleasedException
  {
    assert historicalQueryRange != null;
    
    if( !fHistoricalQueryRange.equals(historicalQueryRange) )
    {
      fHistoricalQueryRange = historicalQueryRange;
      if (isInContainer())
      {
        getHistoricalMetricViewer().setHistoricalQueryRange(fHistoricalQueryRange);
      }
      if(!isFigureZoomed)
        resetMetricViewer();
      changed();
    }
  }

  private HistoricalQueryRange getHistoricalQueryRange()
  {
    return fHistoricalQueryRange;
  }

  /**
   * Historical figures have no subscription monitor.
   */
  public final ISubscriptionSetMonitor getMonitor()
  {
    return null;
  }

  /**
   * Both hooks are final and empty, so no subclass can create a monitor, which matches getMonitor
   * returning null.
   */
  protected final void createSubscriptionSetMonitor()
  {
  }

  protected final void teardownSubscriptionSetMonitor()
  {
  }
}
