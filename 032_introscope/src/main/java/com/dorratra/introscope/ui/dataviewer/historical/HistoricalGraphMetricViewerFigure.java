/*
 * Graph figure for historical metric data, built on AHistoricalMetricViewerFigure with a
 * HistoricalGraphMetricViewer as its viewer. The IDataViewingFigure_ methods report fixed
 * capabilities: historical numeric metrics, single or multiple, plus alerts but no live data.
 * Graph settings travel through setAttribute and getAttribute under string keys; most are kept in
 * fields and forwarded to the viewer when the figure is in a container, and again in
 * initializeMetricViewer. The time series filter is not kept on the figure and is applied on a
 * separate thread. refreshAsync, isRefreshInProgress and getLabels look the viewer up on the Swing
 * event thread before they use it, so they can be called from other threads.
 */
package com.dorratra.introscope.ui.dataviewer.historical;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.DatabaseNotAvailableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ESESQLException;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.ResultSetTooBigException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.ui.dataviewer.GraphMetricLabel;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.awt.Point;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class HistoricalGraphMetricViewerFigure
    extends AHistoricalMetricViewerFigure
    implements KViewableMetricTypes, KESEWidgetTypes, IHistoricalViewerFigure
{
  private static final long serialVersionUID = 2777998750246240794L;

  private int fGraphPercentageSize;
  private boolean fShowMinMax;
  private String fCurrentSelectedTreeItemPath;
  private String fCurrentSelectedTreeItemDisplayPath;
  
  public HistoricalGraphMetricViewerFigure()
  {
    super();
  }
  
  public HistoricalGraphMetricViewerFigure(IDataViewerServices viewerServices, Container parent)
  {
    super(viewerServices, parent);
    // Only this constructor sets these defaults; the no-argument constructor leaves the fields at
    // Java defaults (0, false, null).
    fGraphPercentageSize = 67;
    fShowMinMax = false;
    fCurrentSelectedTreeItemPath = "CurrentSelectedTreeItemPath";
    fCurrentSelectedTreeItemDisplayPath = "CurrentSelectedTreeItemDisplayPath";
       
  }
  
  public String IDataViewingFigure_getViewerType()
  {
    return "HistoricalGraph";
  }
  
  public String IDataViewingFigure_getViewerNameKey()
  {
    return "GraphWidgetNameKey";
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
    return false;
  }
  
  public boolean IDataViewingFigure_canViewHistoricalData()
  {
    return true;
  }
  
  public boolean IDataViewingFigure_canViewAlert()
  {
    return true;
  }
  
  /**
   * With canViewAlert true, an alert is accepted only when metrics are shown with it.
   */
  public boolean IDataViewingFigure_alertMustAccompanyMetrics()
  {
    return true;
  }
  
  public boolean IDataViewingFigure_canViewMetricPath()
  {
    return false;
  }
  
  /**
   * Only numeric metrics can be graphed.
   */
  public ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes()
  {
    return new ViewableMetricType[] { ViewableMetricType.kNumericMetricType };
  }
  
  /**
   * The viewer is initialized before it is returned, so the base class always gets a ready viewer.
   */
  protected AHistoricalMetricViewer createHistoricalMetricViewer()
  {
    HistoricalGraphMetricViewer historicalGraphMetricViewer = new HistoricalGraphMetricViewer(this, getDataViewerServices()); 
    historicalGraphMetricViewer.initialize();
    return historicalGraphMetricViewer;
  }
  
  /**
   * The cast holds as long as createHistoricalMetricViewer returns a HistoricalGraphMetricViewer.
   */
  private HistoricalGraphMetricViewer getHistoricalGraphMetricViewer() throws FigureAlreadyReleasedException
  {
    return (HistoricalGraphMetricViewer) getMetricViewer();
  }
  
  /**
   * The value must have the type each key expects (Integer, String or
   * GraphTimeSeriesFilterContainer), or a ClassCastException escapes; only a released figure is
   * silently ignored.
   */
  public void setAttribute(String name, Object value)
  {
    try
    {
      if (name.equals("GraphPercentageSize"))
      {
        setGraphPercentageSize( ((Integer) value).intValue());
      }
      else if (name.equals("ShowMinMax"))
      {
        // Boolean.valueOf gives true only for "true" in any case, so null or any other string
        // turns min/max off; getAttribute returns the same string form.
        setShowMinMax(Boolean.valueOf((String) value).booleanValue());
      }
      else if (name.equals("GraphTimeSeriesFilter"))
      {
         // Returns before the filter is applied, because the change runs on its own thread.
         setGraphTimeSeriesDataFilterParameters((GraphTimeSeriesFilterContainer)value);
      }
      else if (name.equals( "CurrentSelectedTreeItemPath" ) )
      {
        setCurrentSelectedTreeItemPath( (String) value);
      }
      else if (name.equals( "CurrentSelectedTreeItemDisplayPath") )
      {
        setCurrentSelectedTreeItemDisplayPath((String) value);
      }
      else 
      {
		super.setAttribute( name, value );
      }
    }
    catch (FigureAlreadyReleasedException e1)
    {
      // Ignore it - not sure what to do here
    }
  }
  
  /**
   * Returns null for every key, including ones the superclass handles, when the figure has been
   * released.
   */
  public Object getAttribute(String name)
  {
	try  
    {
      if (name.equals("GraphPercentageSize"))
      {
        return new Integer(getGraphPercentageSize());
      }
      else if (name.equals("ShowMinMax"))
      {
        return getShowMinMax() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
      }
      else if (name.equals("GraphTimeSeriesFilter"))
      {
        return getGraphTimeSeriesDataFilterParameters();
      }
      else if (name.equals( "CurrentSelectedTreeItemPath" ) )
      {
        return getCurrentSelectedTreeItemPath();
      }
      else if (name.equals( "CurrentSelectedTreeItemDisplayPath" ) )
      {
        return getCurrentSelectedTreeItemDisplayPath();
      }
      else
      {
        return super.getAttribute(name);
      }
    }
    catch (FigureAlreadyReleasedException e)
    {
    	return null;
    }
    
  }
  
  /**
   * Runs after the superclass has pushed the query range and tracker, then copies the graph
   * settings held by the figure into the viewer.
   */
  protected void initializeMetricViewer() throws FigureAlreadyReleasedException
  {
    super.initializeMetricViewer();

    getHistoricalGraphMetricViewer().setGraphPercentageSize(getGraphPercentageSize());
    getHistoricalGraphMetricViewer().setShowMinMax(getShowMinMax());
    getHistoricalGraphMetricViewer().setLabelsVisible(getLabelsVisible());
    getHistoricalGraphMetricViewer().setHideThresholdValues(getHideThresholdValues());
  }
  
  private void setGraphPercentageSize(int percentage) throws FigureAlreadyReleasedException
  {
    // The if below also guards the range, so a value outside 0..100 such as 150 leaves the stored
    // size unchanged; both 0 and 100 are accepted.
    Assertion.wilyAssert( percentage >= 0 && percentage <= 100 );
    if ( percentage >= 0 && percentage <= 100 )
    {
      fGraphPercentageSize = percentage;
      if (isInContainer())
      {
        getHistoricalGraphMetricViewer().setGraphPercentageSize(fGraphPercentageSize);
      }
    }
  }
  
  private int getGraphPercentageSize()
  {
    return fGraphPercentageSize;
  }
  
  public String getToolTipText(Point point) throws FigureAlreadyReleasedException
  {
    return getHistoricalGraphMetricViewer().getToolTipText(point);
  }
  
  /**
   * Set the property to show min/max values
   * @param showMinMax
   * @throws FigureAlreadyReleasedException
   */
  public void setShowMinMax( boolean showMinMax )
  	throws FigureAlreadyReleasedException
  {
  	// changed() fires only on a real change, so setting the current value again does nothing.
  	if( fShowMinMax != showMinMax )
  	{
  		fShowMinMax = showMinMax;
      	if( isInContainer() )
      	{
        	getHistoricalGraphMetricViewer().setShowMinMax( fShowMinMax );
      	}  		
  		changed();
  	}
  	
  }
  
  private void setGraphTimeSeriesDataFilterParameters( final GraphTimeSeriesFilterContainer filters ) throws FigureAlreadyReleasedException
  {
      // The viewer is looked up on the calling thread, so a released figure throws here and no
      // thread is started.
      final HistoricalGraphMetricViewer viewer = getHistoricalGraphMetricViewer();
      // The filter change runs off the calling thread, so the caller does not wait for it.
      new Thread ()
      {
        public void run()
        {
              viewer.changeTimeSeriesFilterOptions(filters);
        }
      }.start();
      
  }
  
  private GraphTimeSeriesFilterContainer getGraphTimeSeriesDataFilterParameters() throws FigureAlreadyReleasedException
  {
    return getHistoricalGraphMetricViewer().getTimeSeriesFilterOptions();
  }

  
  private boolean getShowMinMax()
  {
    return fShowMinMax;    
  }

  /**
   * Looks up the viewer on the event thread, then refreshes it and waits for the refresh.
   * @throws ResultSetTooBigException
   * @throws InterruptedException 
   * @throws InvocationTargetException 
   * @throws IllegalSessionException 
   * @throws ConnectionException 
   */
  public void refreshAsync() throws ResultSetTooBigException, InvocationTargetException, InterruptedException,
      IllegalSessionException, ConnectionException
  {
    try
    {
      // Looked up on the event thread, and refreshAsyncAndWait then runs on the caller's thread
      // until the refresh completes.
      HistoricalGraphMetricViewer hgMetricViewer = getHistoricalGraphMetricViewerAsync();
      hgMetricViewer.refreshAsyncAndWait();
    }
    catch (FigureAlreadyReleasedException e)
    {
      // Ignore it because the refresh will be ignored...
    }
  }

  private HistoricalGraphMetricViewer getHistoricalGraphMetricViewerAsync()
      throws InterruptedException, InvocationTargetException,
      FigureAlreadyReleasedException
  {
    // One-element arrays let the anonymous Runnable hand back its result and its exception,
    // because it can capture only final locals.
    final HistoricalGraphMetricViewer[] hgMetricViewer = new HistoricalGraphMetricViewer[1];
    final FigureAlreadyReleasedException[] exception = new FigureAlreadyReleasedException[1];
    // Blocks until the lookup has run on the event dispatch thread; SwingUtilities.invokeAndWait
    // throws an Error if called from that thread, so callers must be on another thread.
    SwingUtilities.invokeAndWait( new Runnable() {

      public void run()
      {
        try
        {
          hgMetricViewer[0] = getHistoricalGraphMetricViewer();
        }
        catch (FigureAlreadyReleasedException e)
        {
          exception[0] = e;
        }
      }
    });
    // Rethrows on the caller's thread the exception that was caught on the event thread.
    if ( exception[0] != null )
    {
      throw exception[0];
    }
    return hgMetricViewer[0];
  }
  
  /**
   * A released figure reports no refresh in progress.
   */
  public boolean isRefreshInProgress() throws InterruptedException,
      InvocationTargetException
  {
    try
    {
      HistoricalGraphMetricViewer hgMetricViewer = getHistoricalGraphMetricViewerAsync();
      return hgMetricViewer.isRefreshInProgress();
    }
    catch (FigureAlreadyReleasedException e)
    {
      return false;
    }
  }

  /**
   * @throws ServerNotAvailableException
   * @throws DatabaseNotAvailableException
   * @throws ResultSetTooBigException
   * @throws ESEPermissionException 
   * @throws InterruptedException 
   * @throws InvocationTargetException 
   */
  public void refreshQuery(boolean resetZoom)
       throws ServerNotAvailableException, DatabaseNotAvailableException,
         ResultSetTooBigException, ESESQLException, ESEPermissionException, com.dorratra.introscope.spec.metric.NameException, InvocationTargetException, InterruptedException
  {
    try
    {
      getHistoricalGraphMetricViewer().refreshQuery(resetZoom);
    }
    catch (FigureAlreadyReleasedException e)
    {
      // Ignore it
    }
  }

  /**
   * Same as refreshQuery(true): the zoom is reset.
   */
  public void refreshQuery() throws ServerNotAvailableException,
      DatabaseNotAvailableException, ResultSetTooBigException,
      ESESQLException, ESEPermissionException,
      com.dorratra.introscope.spec.metric.NameException,
      InvocationTargetException, InterruptedException
  {
    refreshQuery(true);
  }
  
  /**
   * Returns null once the figure has been released.
   */
  public GraphMetricLabel[] getLabels() throws InvocationTargetException, InterruptedException
  {
    try
    {
      HistoricalGraphMetricViewer hgMetricViewer = getHistoricalGraphMetricViewerAsync();
      return hgMetricViewer.getLabels();
    }
    catch (FigureAlreadyReleasedException e)
    {
      return null;
    }
  }
  
  /**
   * Calculator, metric, metric grouping and simple alert items may be placed on this graph.
   */
  public ItemType[] getSupportedItemTypes()
  {
    return new ItemType[]
    {
      CalculatorItemType.kCalculatorItemType,
      MetricItemType.kMetricItemType,
      MetricGroupingItemType.kMetricGroupingItemType,
      SimpleAlertItemType.kSimpleAlertItemType };
  }

  /**
   * Any exception is swallowed, so the name may not reach the viewer.
   */
  public void setAccessibleName(String name)
  {
      try
      {
          getHistoricalGraphMetricViewer().setAccessibleName(name);
      }catch(Exception e){}
  }
  
  /**
   * Returns null when the viewer call fails for any reason.
   */
  public String getPoint(int series,int dataPt,int direction)
  {
     try 
     {
      return getHistoricalGraphMetricViewer().getPoint(series,dataPt,direction); 
     }catch( Exception e ){ }
     return null;
  }

  /**
   * Unlike the other setters, the value is not kept on the figure, while changed() is called
   * whether or not the figure is in a container.
   */
  public void setThresholdValue(ThresholdValue thresholdValue) throws FigureAlreadyReleasedException
  {
    if (isInContainer())
      getHistoricalGraphMetricViewer().setThresholdValue(thresholdValue);
    changed();
  }
  
  private String getCurrentSelectedTreeItemPath()
  {
    return fCurrentSelectedTreeItemPath;
  }
  
  /**
   * The path is stored and forwarded only while the figure is in a container;
   * initializeMetricViewer does not forward it.
   */
  private void setCurrentSelectedTreeItemPath(String path) throws FigureAlreadyReleasedException
  {
    fCurrentSelectedTreeItemPath = path;
    if (isInContainer())
      getHistoricalGraphMetricViewer().setCurrentSelectedTreeItemPath(fCurrentSelectedTreeItemPath);
  }
  
  private String getCurrentSelectedTreeItemDisplayPath()
  {
    return fCurrentSelectedTreeItemDisplayPath;
  }
  
  private void setCurrentSelectedTreeItemDisplayPath(String path) throws FigureAlreadyReleasedException
  {
    fCurrentSelectedTreeItemDisplayPath = path;
    if (isInContainer())
      getHistoricalGraphMetricViewer().setCurrentSelectedTreeItemDisplayPath(fCurrentSelectedTreeItemDisplayPath);
  }
  
  /**
   * Any failure yields an empty header.
   */
  public String getExportHeader()
  {
    try
    {
      return getHistoricalGraphMetricViewer().getExportHeader();
      
    }catch(Exception e){}
    return "";
  }

}
