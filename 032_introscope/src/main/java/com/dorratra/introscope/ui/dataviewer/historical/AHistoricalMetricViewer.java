package com.dorratra.introscope.ui.dataviewer.historical;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.ResultSetTooBigException;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.ui.dataviewer.AMetricViewer;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.KMetricViewerConstants;
import com.dorratra.introscope.util.FullMetricOrderedSet;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.IHistoricalDataServicesListener;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.ExtendedJTextArea;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Encapsulation of the behavior for "historical" metric viewers.  These viewers
 * support "refresh database" functionality, querying metrics over a historical
 * query range and showing either the resulting data or an error message.
 */
public abstract class AHistoricalMetricViewer extends AMetricViewer
{
   private static final long serialVersionUID = 214107374589542804L;

   /**
    * Name of the card panel layout containing the normal viewer display
    */
   private static final String kDataPanelName = "datapanel";

   /**
    * Name of the card panel layout containing the error message display
    */
   private static final String kErrorPanelName = "errorpanel";
   

   /**
    * Keyboard/menu action invoking a full re-population of this viewer.
    */
   private RefreshAction fRefreshAction;
   
   /**
    * This list is touched only on the Swing thread, as the assertions in the add, remove and
    * notify methods require.
    */
   private final List<IHistoricalRefreshListener> fRefreshListeners;
   
   /**
    * Whether or not this viewer has refreshed.
    */
   private boolean fHasRefreshed;
   
   /**
    * Current selected metric source
    */
   private IDataProviderTracker fDataProviderTracker = null;

   /**
    * Whether this viewer has been torn down
    */
   private volatile boolean fTorndown = false;
   
   
   /**
    * Current query range for historical data
    */
   private HistoricalQueryRange fHistoricalQueryRange;

   /**
    * Lock on changes to result sets and current data metrics
    */
   private Object fResultSetLock;
   
  /**
    * Reference to current query
    */
   private final AtomicReference<AsyncMetricDataResultSet> fResultSet = new AtomicReference<AsyncMetricDataResultSet>();

   /**
    * Metrics currently being tracked and charted
    */
   private FullMetricOrderedSet fMetrics;


   /**
    * Panel holding the datapanel and error panels
    */
   private JPanel fViewerPanel;
   
   /**
    * Card panel layout we use to switch between data and error views
    */
   private CardLayout fLayout;
   
   /**
    * Whether or not we are currently displaying the data view
    */
   private boolean fShowingDataView;
   
   /**
    * Whether or not we are currently showing the error view
    */
   private boolean fShowingErrorView;
   
   /**
    * Panel holding the viewer
    */
   private JPanel fDataPanel;
   
   /**
    * Panel containing error message
    */
   private JPanel fErrorPanel;
   
   /**
    * Text area containing error message
    */
   private ExtendedJTextArea fErrorTextArea;
   
   /**
    * Panel containing the message announcing that there is not a database
    * available for historical queries.
    */
   private JPanel fNoDatabasePanel;
   
   /**
    * Message shown when query has raised an error to the user
    */
   private String fCachedErrorMessage;
   
   /**
    * Message shown when query has raised an error to the user containing
    * the metric list queried.
    */
   private String fCachedMetricListMessage;
   
   /**
    * Cached new line string
    */
   private String fCachedNewLine;
   
   /**
    * Cached indent string
    */
   private String fCachedIndent;
   
   /**
    * Indicates whether or not a database refresh is currently in progress.
    */
   private boolean fRefreshInProgress;
   
   private DatabaseAvailabilityListener fDatabaseAvailabilityListener;
   
   /**
    * Indicates whether or not a historical archive is available.
    */
   private boolean fDatabaseAvailable;
   
   /**
    * This lock is only handed to subclasses through getUpdateLock; this class never synchronizes
    * on it.
    */
   private Object fUpdateLock;
   
   /**
    * Create a metric viewer and register it with all available services.
    * @param owningFigure the the figure that owns this viewer.
    * @param viewerServices the services available to this viewer
    */
   protected AHistoricalMetricViewer(Figure owningFigure,
                                     IDataViewerServices viewerServices)
   {
      super(owningFigure,
            viewerServices);
      
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      
      fRefreshListeners = new ArrayList<IHistoricalRefreshListener>();
      
      // set up a default list of metrics
      fMetrics = new FullMetricOrderedSet();
      
      // set up default time range
      fHistoricalQueryRange = kDefaultQueryRange;
      
      fDataProviderTracker = null;
      
      fHasRefreshed = false;
      
      fRefreshInProgress = false;
      
      fDatabaseAvailabilityListener = new DatabaseAvailabilityListener();
      
      // Availability is read before the listener is added, so the refresh action starts in the
      // right enabled state even if no change event ever arrives.
      fDatabaseAvailable = getHistoricalDataServices().IHistoricalDataServices_servicesAvailable();
      
      fUpdateLock = new Object();
      
      fResultSetLock = new Object();
      
      initialize();
      
      // The listener is registered only after initialize, because its callback calls
      // fRefreshAction.updateEnabledState and fRefreshAction does not exist until
      // initializeRefreshSupport has run.
      getHistoricalDataServices().IHistoricalDataServices_addListener(fDatabaseAvailabilityListener);
   }
   
   /**
    * @return the panel holding the data and error panels
    */
   protected JPanel getViewerPanel()
   {
      return fViewerPanel;
   }

   /**
    * Initializes components.
    */
   private void initialize()
   {
      fViewerPanel = new JPanel();
      fViewerPanel.setOpaque(false);
      fLayout = new CardLayout();
      fViewerPanel.setLayout(fLayout);

      initializeText();
      // This must follow the constructor's assignments of fHistoricalQueryRange and
      // fDatabaseAvailable, because building the action reads the range for its name and reads
      // availability for its enabled state.
      initializeRefreshSupport();
      initializeDataPanel();
      initializeErrorPanel();
      initializeNoDatabasePanel();
      
      // These card names must match the names passed to fLayout.show in showDataView and
      // showErrorView.
      fViewerPanel.add(fDataPanel,  kDataPanelName);
      fViewerPanel.add(fErrorPanel, kErrorPanelName);
      
      // Set up the card panel to begin showing the data view
      showDataView();
      
      // Lay out the card panel
      setLayout(new BorderLayout());
      add(fViewerPanel, BorderLayout.CENTER);
   }

   public final void addRefreshListener(IHistoricalRefreshListener listener)
   {
      SwingAssertion.assertSwingSafe();
      fRefreshListeners.add(listener);
   }
   
   public final void removeRefreshListener(IHistoricalRefreshListener listener)
   {
      SwingAssertion.assertSwingSafe();
      fRefreshListeners.remove(listener);
   }
   
   /**
    * The listener list is not synchronized; add, remove and notify all assert the Swing thread
    * instead.
    */
   private void notifyRefreshListeners()
   {
      SwingAssertion.assertSwingSafe();
      
      // notify refresh listeners
      Iterator<IHistoricalRefreshListener> iterator = fRefreshListeners.iterator();

      while(iterator.hasNext())
      {
         IHistoricalRefreshListener listener = iterator.next();
         listener.IHistoricalRefreshListener_refreshOccurred();
      }      
   }
   
   @Override
   protected final void clearViewerSync()
   {
      // Intentionally empty: viewer state is kept until the next refresh.
   }

   @Override
   protected final void resetViewerSync()
   {
      // Intentionally empty: viewer state is kept until the next refresh.
   }

   /**
    * @return whether we are showing the data view
    */
   private boolean isShowingDataView()
   {
      return fShowingDataView;
   }
   
   /**
    * Makes the card panel show the data view
    */
   private void showDataView()
   {
      SwingAssertion.assertSwingSafe(this);

      // The two flags are always opposite once either view has been shown. Repeated calls skip the
      // CardLayout switch.
      if (!fShowingDataView)
      {
         fLayout.show(fViewerPanel, kDataPanelName);
         
         fShowingDataView = true;
         fShowingErrorView = false;
      }
   }
   
   /**
    * Makes the card panel show the error view
    */
   private void showErrorView()
   {
      SwingAssertion.assertSwingSafe(this);

      if (!fShowingErrorView)
      {
         fLayout.show(fViewerPanel, kErrorPanelName);
         
         fShowingDataView = false;
         fShowingErrorView = true;
      }
   }
   
   /**
    * Sets up actions and resources for refresh support.
    */
   private void initializeRefreshSupport()
   {
      fRefreshAction = new RefreshAction();
      
      // There is initially no actual DataProviderTracker so we need to make sure the
      // enabled state is restored correctly.
      fRefreshAction.updateEnabledState();
   }

   /**
    * Set up all the cached text for the viewer
    */
   private void initializeText()
   {
      IStringLocalizer localizer = getStringLocalizer();

      fCachedErrorMessage = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "Viewer_Message_Query_Had_Error");
      fCachedMetricListMessage = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "Viewer_Message_Query_Metric_List");
      fCachedNewLine = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "NewLine");
      fCachedIndent = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "Indent");
   }
   
   /**
    * Initialize the data panel - the panel containing the viewer
    */
   private void initializeDataPanel()
   {
      fDataPanel = new JPanel();
      fDataPanel.setLayout(new BoxLayout(fDataPanel, BoxLayout.Y_AXIS));
      fDataPanel.setOpaque(false);
   }

   /**
    * Initialize the error panel - the panel containing the error message
    * text area.
    */
   private void initializeErrorPanel()
   {
      fErrorPanel = new JPanel();
      
      fErrorTextArea = new ExtendedJTextArea(getGenericServices(), 10, 10);
      fErrorTextArea.setEditable(false);
      fErrorTextArea.setEnabled(false);
      fErrorTextArea.setLineWrap(true);
      fErrorTextArea.setWrapStyleWord(true);
      fErrorTextArea.setOpaque(false);
      fErrorTextArea.setFont(KMetricViewerConstants.kDashboardTitleFont);
      fErrorTextArea.setBorder(ESEWidget.kDefaultBorder);
            
      JScrollPane scroller = new ExtendedJScrollPane(fErrorTextArea);
      fErrorPanel.setLayout(new BorderLayout());
      fErrorPanel.add(scroller);
   }
   
   /**
    * Initialize the panel containing the message announcing that there is not a database
    * available for historical queries.
    */
   protected void initializeNoDatabasePanel()
   {
      IStringLocalizer localizer = getStringLocalizer();
      String message = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "Viewer_Message_No_Database");

      fNoDatabasePanel = new JPanel();
      fNoDatabasePanel.setOpaque(false);
      fNoDatabasePanel.add(new JLabel(message));
   }
   
   /**
    * @return the panel containing  this viewer
    */
   protected final JPanel getDataPanel()
   {
      return fDataPanel;
   }
    
   /**
    * Sets whether or not a historical archive is available.  If it is available, this
    * method will make refresh actions available.
    */
   private void setDatabaseAvailable(boolean databaseAvailable)
   {
      fDatabaseAvailable = databaseAvailable;
      fRefreshAction.updateEnabledState();
   }
   
   private boolean getDatabaseAvailable()
   {
      return fDatabaseAvailable;
   }
   
   private boolean getQueryForceDisable()
   {
      Assertion.wilyAssert(getDataProviderTracker() != null);
      return getDataProviderTracker().IDataProviderTracker_getHistoricalQueryForceDisable();
   }
   
   /**
    * Get whether or not this viewer has successfully refreshed and is showing data.
    * @return <b>true</b> if this viewer has successfully refreshed; <b>false</b> otherwise.
    */
   public boolean hasRefreshedSuccessfully()
   {
      // fHasRefreshed is never reset to false here, so a later failure makes this return false
      // only because the error view is showing.
      if (hasRefreshed() && isShowingDataView())
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * Re-evaluates the enabled state of the refresh action; the force-disable flag
    * itself is read from the data provider tracker.
    */
   public void setHistoricalQueryForceDisable(boolean newValue)
   {
      fRefreshAction.updateEnabledState();
   }
   
   /**
    * @param dataProviderTracker the DataProviderTracker we are currently tracking and handling 
    * data for.
    */
   protected final void setDataProviderTracker(IDataProviderTracker dataProviderTracker)
   {
      // The tracker is swapped under fResultSetLock so that doQuery's null check and its later
      // executeHistoricalQuery call see the same tracker.
      synchronized(fResultSetLock)
      {
         fDataProviderTracker = dataProviderTracker;
         fRefreshAction.updateEnabledState();
      }
   }
   
   /**
    * Get the <b>IDataProviderTracker</b> that this viewer is currently tracking data from.
    * @return the <b>IDataProviderTracker</b> this viewer is currently tracking data from.
    */
   private IDataProviderTracker getDataProviderTracker()
   {
      return fDataProviderTracker;  
   }
   
   /**
    * The action's state is updated before the superclass sees the change.
    */
   @Override
   protected void noticeInteractionEnabledChange()
   {
      fRefreshAction.updateEnabledState();
      super.noticeInteractionEnabledChange();
   }
   
   /**
    * Listeners are notified on every call, including a call with the same value.
    */
   private void setHasRefreshed(boolean hasRefreshed)
   {
      fHasRefreshed = hasRefreshed;
      notifyRefreshListeners();
   }
   
   private boolean hasRefreshed()
   {
      return fHasRefreshed;
   }
   
   /**
    * Called when a refresh is in progress (probably from a separate thread).  Sets enabled
    * state of UI components accordingly.
    * @param refreshInProgress denotes whether or not a refresh query is in progress.
    */
   protected void setRefreshInProgress(boolean refreshInProgress)
   {
      // This may be called off the Swing thread, for example from queryComplete's finally block,
      // and it updates the action's enabled state directly.
      fRefreshInProgress = refreshInProgress;
      fRefreshAction.updateEnabledState();
   }

   boolean isRefreshInProgress()
   {
      return fRefreshInProgress;
   }
   
   /**
    * Set the list of currently viewed metrics.  This list is shown in error
    * messages when a query fails.
    */
   protected void setViewedMetricSet(FullMetricOrderedSet metrics)
   {
      fMetrics = metrics;
   }
   
   /**
    * @return the list of currently charted metrics.
    */
   protected final FullMetricOrderedSet getViewedMetricSet()
   {
      return fMetrics;
   }
   
   
   /**
    * Handle a query failure within an invokeAndWait scheme
    */
   private void handleQueryFailureAsyncAndWait(final Exception e, final boolean showMetrics)
      throws InvocationTargetException, InterruptedException
   {
      // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread, so
      // this path, and refreshAsyncAndWait, must be used from another thread.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         @Override
         public void run()
         {
            handleQueryFailureSync(e, showMetrics);
         }
      });
   }
   
   /**
    * Handle a query failure within a standard asynchronous invokeLater method
    */
   private void handleQueryFailureAsync(final Exception e, final boolean showMetrics)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            handleQueryFailureSync(e, showMetrics);
         }
      });
   }
   
   /**
    * Handle a query failure on the Swing thread
    */
   private void handleQueryFailureSync(Exception e, boolean showMetrics)
   {
      // Update error viewer to show exception, metric information
      updateErrorViewer(e, showMetrics);
      
      showErrorView();
   
      setRefreshInProgress(false);
   }
   
   /**
    * Update the metric error viewer to show information on an exception.
    * @param t The exception to show information for.
    * @param showMetrics whether or not to show the metric list.
    */
   private void updateErrorViewer(Throwable t, boolean showMetrics)
   {
      SwingAssertion.assertSwingSafe(this);
      
      // The layout is: the error header, a newline, the indent and the error text, two newlines,
      // and then the optional metric list. For example, with two metrics the list adds a header
      // line followed by two indented metric URLs.
      StringBuffer buffer = new StringBuffer();
      
      buffer.append(fCachedErrorMessage);
      buffer.append(fCachedNewLine);

      String errorText = t.toString();
      // A localizable exception is shown in the client's language; any other exception falls back
      // to toString.
      if (t instanceof ALocalizableException)
      {
         ALocalizableException e = (ALocalizableException)t;
         ILocalizableMessage message = e.ILocalizableException_getLocalizableMessage();
         errorText = message.ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
      }
      
      buffer.append(fCachedIndent);
      buffer.append(errorText);
      buffer.append(fCachedNewLine);
      buffer.append(fCachedNewLine);
      
      if (showMetrics)
      {
         addMetricSet(buffer);
      }

      // update the error panel to show the message
      fErrorTextArea.setText(buffer.toString());
   }
   
   /**
    * Add a metric set to an error message.
    * @param buffer the buffer to add metric information to.
    */
   private void addMetricSet(StringBuffer buffer)
   {
      FullMetricOrderedSet metricSet = getViewedMetricSet();
      
      buffer.append(fCachedMetricListMessage);
      buffer.append(fCachedNewLine);
      
      int count = metricSet.getElementCount();
      
      for(int i = 0; i < count; i++)
      {
         Metric metric = metricSet.getFullMetricAtIndex(i);
         buffer.append(fCachedIndent);
         buffer.append(metric.getMetricUrl());
         buffer.append(fCachedNewLine);
      }      
   }
   
   /**
    * Handle a query success within a standard asynchronous invokeLater method
    */
   private void handleQuerySuccessAsync()
   {
      SwingUtilities.invokeLater(new Runnable() 
      {
         @Override
         public void run() 
         {
            handleQuerySuccessSync();
         }
      });
   }
   
   /**
    * Handle a query success within an invokeAndWait scheme
    */
   private void handleQuerySuccessAsyncAndWait() throws InvocationTargetException, InterruptedException
   {
      SwingUtilities.invokeAndWait(new Runnable() 
      {
         @Override
         public void run() 
         {
            handleQuerySuccessSync();
         }
      });
   }
   
   /**
    * Handle query success in a synchronized way
    */
   private void handleQuerySuccessSync()
   {
      showDataView();
      
      setRefreshInProgress(false);
      
      setHasRefreshed(true);
   }

   /**
    * Refresh the full query by repopulating 
    */
   void refreshQuery()
   {
      refreshQuery(true);
   }
   
   /**
    * Refresh the full query by repopulating 
    */
   void refreshQuery(boolean resetZoom)
   {
      // fTorndown is volatile because teardown and a refresh may run on different threads. Once it
      // is set, refresh requests are ignored.
      if (!fTorndown)
      {
         // An overlapping refresh first closes the running query, so the older callback does not
         // deliver stale data.
         if (isRefreshInProgress())
         {
            closeCurrentQuery();
         }
         
         setRefreshInProgress(true);
         try
         {
            // waitForFinish is false here, so the caller does not block on population.
            doQuery(getHistoricalQueryRange(), false, resetZoom);
         }
         catch (InterruptedException iex)
         {          
            // An interrupt here is treated as a programming error rather than a query failure, so
            // it is not logged and absorbed like the other exceptions.
            throw new UnexpectedExceptionError(iex);
         }
         catch (Exception e)
         {
            getModuleFeedback().debug(e);
            getModuleFeedback().error(e.toString());
            handleQueryFailureAsync(e, !getViewedMetricSet().isEmpty());
         }
      }
   }
   
   /**
    * Populate data from the full set of metrics provided.  Subclasses are
    * responsible for clearing their current contents if appropriate.
    * 
    * @param metrics the metrics list to populate content for
    * @param resultSet the query results
    * @param actualStartTime the actual start time of the queried range
    * @param actualEndTime the actual end time of the queried range
    * @param waitForFinish whether to wait for the population to finish.
    * @throws ResultSetTooBigException if the size of the query result set is too large for the configured
    * maximum.
    * @throws InterruptedException if the population is interrupted.
    * @throws InvocationTargetException if a fatal error has occurred.
    */
   protected abstract void doPopulate(FullMetricOrderedSet metrics, ITimeslicedResultSet[] resultSet,long actualStartTime, long actualEndTime, boolean waitForFinish) throws ResultSetTooBigException, InvocationTargetException, InterruptedException;
   
   /**
    * Populate data from the full set of metrics provided.  Subclasses are
    * responsible for clearing their current contents if appropriate.
    * 
    * @param metrics the metrics list to populate content for
    * @param resultSet the query results
    * @param actualStartTime the actual start time of the queried range
    * @param actualEndTime the actual end time of the queried range
    * @param waitForFinish whether to wait for the population to finish.
    * @param resetZoom whether the population should reset the zoom
    * @throws ResultSetTooBigException if the size of the query result set is too large for the configured
    * maximum.
    * @throws InterruptedException if the population is interrupted.
    * @throws InvocationTargetException if a fatal error has occurred.
    */
   protected abstract void doPopulate(FullMetricOrderedSet metrics, ITimeslicedResultSet[] resultSet,long actualStartTime, long actualEndTime, boolean waitForFinish, boolean resetZoom) throws ResultSetTooBigException, InvocationTargetException, InterruptedException;
   
   /**
    * @return the historical query range for this historical viewer
    */
   protected final HistoricalQueryRange getHistoricalQueryRange()
   {
      return fHistoricalQueryRange;
   }
   
   /**
    * Set the range for historical data
    * @param historicalQueryRange the time range to query
    */
   protected final void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange)
   {
      // The field must be set before setRefreshActionName, which reads the range to build the
      // action's label.
      fHistoricalQueryRange = historicalQueryRange;
      fRefreshAction.setRefreshActionName();
      noticeNewHistoricalQueryRange();
   }
   
   /**
    * Refresh and wait for the success or failure handling to be applied on the
    * Swing thread.
    * 
    * @throws InvocationTargetException if fatal errors occur.
    * @throws InterruptedException if the refresh is interrupted.
    * @throws ResultSetTooBigException if the size of the query result set is too large for the configured
    * maximum.
    * @throws IllegalSessionException if the session is no longer valid.
    * @throws ConnectionException if there has been a communication failure.
    */
   public void refreshAsyncAndWait() throws ResultSetTooBigException, InvocationTargetException, InterruptedException, IllegalSessionException, ConnectionException
   {
      setRefreshInProgress(true);
      try
      {
         doQuery(getHistoricalQueryRange(), true);
         handleQuerySuccessAsyncAndWait();
      } 
      catch (InvocationTargetException ite) 
      {
         // The metric list is added to the error text only when there are metrics to list.
         handleQueryFailureAsyncAndWait(ite, !getViewedMetricSet().isEmpty());
         throw ite;
      }
      catch (InterruptedException ie) 
      {
         handleQueryFailureAsyncAndWait(ie, !getViewedMetricSet().isEmpty());
         throw ie;
      }
      catch (IllegalSessionException e) 
      {
         handleQueryFailureAsyncAndWait(e, !getViewedMetricSet().isEmpty());
         throw e;
      }
      catch (ConnectionException e) 
      {
         handleQueryFailureAsyncAndWait(e, !getViewedMetricSet().isEmpty());
         throw e;
      }
      catch (MetricQueryException e) 
      {
         // MetricQueryException is reported in the error view and then absorbed. The other caught
         // exceptions are reported and rethrown to the caller.
         handleQueryFailureAsyncAndWait(e, !getViewedMetricSet().isEmpty());
      }
   }
   
   protected abstract boolean isAppropriateMetric(Metric metric);
   
   /**
    * Handle a query asynchronously
    */
   private void doQuery(HistoricalQueryRange historicalQueryRange, boolean waitForFinish) throws InvocationTargetException, InterruptedException, IllegalSessionException, ConnectionException, MetricQueryException, ResultSetTooBigException
   {
      doQuery(historicalQueryRange, waitForFinish, true);
   }
   
   /**
    * Handle a query asynchronously
    */
   private void doQuery(HistoricalQueryRange historicalQueryRange, boolean waitForFinish, boolean resetZoom) throws InvocationTargetException, InterruptedException, IllegalSessionException, ConnectionException, MetricQueryException, ResultSetTooBigException
   {
      // Any query still running is closed before the lock is taken, so its callback cannot
      // populate after the new query starts. Closing needs no lock; only the reset to null is done
      // under fResultSetLock.
      closeCurrentQuery();
      
      synchronized(fResultSetLock)
      {
         // With no tracker there is nothing to query, so the subclass is populated with an empty
         // metric set and an empty result array, and the refresh is reported as a success. The
         // zoom is never reset on this path.
         if (getDataProviderTracker() == null)
         {
            // The clock is read twice here, so start and end may come from slightly different
            // instants. DataCallback reads it once instead.
            long start = historicalQueryRange.computeActualStartTime(ClockManager.currentTimeMillis());
            long end = historicalQueryRange.computeActualEndTime(ClockManager.currentTimeMillis());

            // call the update on the subclass
            doPopulate(new FullMetricOrderedSet(), new ITimeslicedResultSet[0], start, end, waitForFinish, false);
            handleQuerySuccessAsync();
            return;
         }
   
         // create a data callback to handle the return data, by setting it to our Reference object
         // we can keep track of when we have a query running.
         DataCallback dataCallback = new DataCallback(historicalQueryRange, waitForFinish, resetZoom);
         try
         {
            // The reference is stored while fResultSetLock is held. A queryComplete on another
            // thread clears it under the same lock, so that clear cannot slip in between starting
            // the query and storing the reference.
            fResultSet.set(getDataProviderTracker().executeHistoricalQuery(fHistoricalQueryRange, dataCallback));
         }
         catch (ServiceException e) 
         {
            // Leave the reference null, as if we have never run the query.
            dataCallback.reportException(e);
         }
      }
   }

   /**
    * Close the result set if we have one in progress.
    */
   private void closeCurrentQuery()
   {
      if(fResultSet.get() != null)
      {
         fResultSet.get().close();
         
         synchronized(fResultSetLock)
         {
            fResultSet.set(null);
         }
      }
   }
   
   /**
    * Create a FullMetricOrderedSet based on the metrics in this ResultSet
    * @param resultSet
    * @return a list of metrics that are present in this result set
    */
   private FullMetricOrderedSet createFullMetricOrderedSet(ITimeslicedResultSet[] resultSet)
   {
      Set<Metric> metrics = new HashSet<Metric>();
      for (int i = 0; i < resultSet.length; i++)
      {
          metrics.addAll(Arrays.asList(resultSet[i].getMetricNames()));
      }
      // An empty result array yields an empty metric set.
      return new FullMetricOrderedSet(metrics.toArray(new Metric[0]));
   }
   
   /**
    * Notify the implementation that they have a new historical query range.
    */
   protected void noticeNewHistoricalQueryRange()
   {
      
   }
   
   protected Object getUpdateLock()
   {
      return fUpdateLock;
   }

   /**
    * Tears down the viewer.
    */
   @Override
   public void teardownMetricViewer()
   {
      super.teardownMetricViewer();

      // Any running query is closed after the superclass teardown and before the torn-down flag is
      // set.
      closeCurrentQuery();
      
      fTorndown = true;
      
      // Removing the listener stops availability changes from reaching this viewer after teardown.
      getHistoricalDataServices().IHistoricalDataServices_removeListener(fDatabaseAvailabilityListener);
   }
   
   public IExtendedAction<?, ?> getRefreshAction()
   {
      return fRefreshAction;
   }
   
   /**
    * Refreshes the viewer's historical query
    */
   private final class RefreshAction extends AOneWayExtendedAction<Object, Object>   
   {
      private static final long serialVersionUID = -9132210047976385489L;

      RefreshAction()
      {
         super("RefreshAction");
         setRefreshActionName();
      }
      
      private void setRefreshActionName()
      {
         StringBuilder builder = new StringBuilder();
         
         builder.append(getStringLocalizer().IStringLocalizer_getLocalizedString(getClientLocale(), "HistoricalMetricControllerRefreshDatabaseActionName"));
         builder.append(" ");
         builder.append(getHistoricalQueryRange().getLocalizedName(getClientLocale(), getStringLocalizer()));
         
         IExtendedAction_setName(builder.toString());
      }
      
      public void updateEnabledState()
      {
         // A tracker may be present while the database is unavailable, so both
         // are checked.
         setEnabled(getDataProviderTracker() != null  
                    && !isRefreshInProgress() 
                    && isInteractionEnabled()
                    && getDatabaseAvailable()
                    && !getQueryForceDisable());
      }

      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
      {
         // refresh the query and update ui
         refreshQuery();
      }
   }
   
   private final class DatabaseAvailabilityListener implements IHistoricalDataServicesListener
   {
      public void IHistoricalDataServicesListener_databaseAvailabilityChanged(boolean databaseIsAvailable)
      {
         setDatabaseAvailable(databaseIsAvailable);
      }
   }
     
   private class DataCallback extends AMetricDataNotification
   {
      /**
       * Expected actual start time of raw data.
       */
      final long fActualStartTime;
      
      /**
       * Expected actual end time of raw data.
       */
      final long fActualEndTime;
      
      /**
       * The result sets we get from the query.
       */
      final List<ITimeslicedResultSet> fTimeslicedResultSets;
      
      /**
       * Cursor to return to when we are done processing.
       */
      final Cursor fOriginalCursor;
      
      /**
       * Whether we are waiting for the population to finish.
       */
      private final boolean fWaitForFinish;
      
      /**
       * Whether the resulting query should cause a zoom reset
       */
      private final boolean fResetZoom;
      
      public DataCallback(HistoricalQueryRange historicalQueryRange, boolean waitForFinish, boolean resetZoom)
      {
         fWaitForFinish = waitForFinish;
         fResetZoom = resetZoom;
         
         // A single clock reading serves both bounds, so the start and end are computed from the
         // same instant.
         long now = ClockManager.currentTimeMillis();
         fActualStartTime = historicalQueryRange.computeActualStartTime(now);
         fActualEndTime = historicalQueryRange.computeActualEndTime(now);
         fTimeslicedResultSets = new ArrayList<ITimeslicedResultSet>();
         
         // The original cursor is saved before the wait cursor is set. It is put back in
         // queryComplete's finally block and in reportException.
         fOriginalCursor = fViewerPanel.getCursor();
         fViewerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }

      @Override
      public void handleData(ITimeslicedResultSet[] resultSet)
      {
         // Data can arrive in several batches. They accumulate here until queryComplete hands them
         // all to doPopulate together.
         List<ITimeslicedResultSet> resultList = Arrays.asList(resultSet);
         fTimeslicedResultSets.addAll(resultList);
      }
      
      @Override
      public void queryComplete()
      {
         // Synchronize with the result set reference set in doQuery so the
         // populated data stays consistent with the current query.
         synchronized(fResultSetLock)
         {
            // Clearing the reference marks that no query is running any more, so a later
            // closeCurrentQuery has nothing to close.
            fResultSet.set(null);
            
            ITimeslicedResultSet[] resultSet = fTimeslicedResultSets.toArray(new ITimeslicedResultSet[fTimeslicedResultSets.size()]);
            
            // Metric names are merged through a HashSet, so a metric named by several result sets
            // appears once. For example, batches naming {A, B} and {B, C} give three metrics. The
            // order follows the HashSet, not the order of arrival.
            FullMetricOrderedSet set = createFullMetricOrderedSet(resultSet);
            
            // The viewed set is replaced by the metrics actually returned, so a later error
            // message lists these rather than the previous set.
            setViewedMetricSet(set);
            
            try
            {
               doPopulate(set, resultSet, fActualStartTime, fActualEndTime, fWaitForFinish, fResetZoom);
               // queryComplete may run off the Swing thread, so the view switch is posted with
               // invokeLater and not performed here.
               handleQuerySuccessAsync();
            }
            catch (Exception e)
            {
               getModuleFeedback().debug(e);
               getModuleFeedback().error(e.toString());
            }
            finally
            {
               // The in-progress flag is reset and the cursor restored even when doPopulate
               // throws, so the refresh action becomes usable again.
               setRefreshInProgress(false);
               fViewerPanel.setCursor(fOriginalCursor);
            }
         }
      }

      @Override
      public void entireSetChanged()
      {
         // The collected data is no longer valid; discard it.
         fTimeslicedResultSets.clear();
      }
      
      @Override
      public void reportException(Exception e)
      {
         // Restore cursor
         fViewerPanel.setCursor(fOriginalCursor);
         
         getModuleFeedback().debug(e);
         getModuleFeedback().error(e.toString());
         handleQueryFailureAsync(e, !getViewedMetricSet().isEmpty());
      }
   }
   
   public void setThresholdValue(ThresholdValue thresholdValue)
   {
      
   }
}
