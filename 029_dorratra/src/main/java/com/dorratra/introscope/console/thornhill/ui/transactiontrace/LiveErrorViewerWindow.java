/*
 * A live error window. It fills itself with the last hour of ErrorSnapshot events, then keeps
 * receiving new error traces through a subscription. The data model comes from
 * createAndHookUpDataModel, which subscribes for all agents with an all-errors filter. The history
 * query runs on the console event pump, and its results are added on the Swing thread. A heartbeat
 * behavior runs ageOut on the Swing thread every five minutes and removes traces that started more
 * than an hour earlier.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.event.IEventManager;
import com.dorratra.introscope.spec.server.beans.event.SimpleEventQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceService;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceCriteria;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceNotification;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.MagicWorkstationAllErrorsFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.awt.Cursor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Window that starts up with a MagicWorkstation of errors and periodically ages out old entries
 * to maintain the last hour, showing only agent, timestamp, category, and error message.
 */
public class LiveErrorViewerWindow
                                  extends TransactionTraceWindow
{
  private static final long serialVersionUID = 7570615816818759392L;
  
  /**
   * One hour in milliseconds, 3,600,000.
   */
  public static final long OneHour = (60 * 60 * 1000);
  
  public static final long MaxAgetoLive = OneHour;
  
  /**
   * Five minutes in milliseconds, 300,000, which is the heartbeat interval for ageOut.
   */
  public static final long AgeOutFrequency = (5 * 60 * 1000);
  
  public LiveErrorViewerWindow(
      IGenericServices genericServices,
      ThornhillUserInterface thornhillUI,
      ThornhillWindowBroker broker)
  {
    this(genericServices, broker, thornhillUI.getTransactionTracerUI());
  }
  
  public LiveErrorViewerWindow(
      IGenericServices genericServices,
      ThornhillWindowBroker windowBroker,
      TransactionTracerUserInterface ttUI)
  {
    super(genericServices, windowBroker, ttUI);
    setTitle(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTLiveErrorViewerWindowNameKey",
                                                                                                                ttUI.getThornhillUser().getUserName(),
                                                                                                                ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(),
                                                                                                                ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()));
    // The history query starts before heartbeat registration, so the first age-out pass runs after
    // history has been requested.
    prepopulateWithLastHour();
    genericServices.IGenericServices_getHeartbeat().addBehavior(new ITimestampedRunnable() {
      
      public void ITimestampedRunnable_execute(long nowInMillis)
      {
        // The heartbeat callback hands the work to the Swing thread, because ageOut changes the
        // table's data model.
        SwingUtilities.invokeLater(new Runnable() {
          
          public void run()
          {
            ageOut();
          }
          
        });
        
      }
      
    }, Messages.getString("LiveErrorViewerWindow.ViewerError"), true, AgeOutFrequency, false);
  }
  
  @Override
  protected TransactionTraceDataModel createAndHookUpDataModel()
  {
    try
    {
      // all agents
      IAgentNameSpecifierIgnoringDomain agentSpec =
          new MatchAllAgentNameSpecifierIgnoringDomain();
      
      // create a data model and subscribe to transaction traces
      TransactionTraceDataModel dataModel =
          new TransactionTraceDataModel("ErrorSnapshot",
                                        getModuleFeedback());
      
      // MagicWorkstation filter
      ITransactionTraceFilter ttFilter = new MagicWorkstationAllErrorsFilter();
      
      // subscription service
      ITransactionTraceService transactionTraceService =
          getTransactionTraceUserInterface().getTransactionTraceService();
      
      // create the callback object
      final TransactionTraceNotification notification =
          new TransactionTraceNotification(getTransactionTraceUserInterface().getThornhillUserInterface().getMainPO(),
                                           dataModel);
      
      // Criteria combine the all-agents spec, the all-errors filter, -1 and the trace limit from
      // the tracer manager.
      final TransactionTraceCriteria criteria =
          new TransactionTraceCriteria(agentSpec, // agent spec
                                       ttFilter, // all errors filter
                                       -1,
                                       getTransactionTraceUserInterface().getTransactionTracerManager()
                                           .getTransactionTraceLimit(), false);
      
      // After subscribing, the notification object delivers incoming traces into dataModel.
      transactionTraceService.subscribeToTransactionTrace(getTransactionTraceUserInterface().getThornhillUserInterface().getCurrentSessionToken(),
                                                          criteria,
                                                          notification);
      return dataModel;
    }
    catch (Exception e)
    {
      // On any failure the error is logged and null is returned. ageOut and displayDataAsync both
      // check for a null model.
      getGenericServices().IGenericServices_getModuleFeedback().error(Messages.getString("LiveErrorViewerWindow.SnapshotSubscriptionError_Log") + e,
                                                                      e);
      e.printStackTrace();
      return null;
    }
  }
  
  @Override
  protected VisualizationWindowContent makeContentPane(
      TransactionTracerUserInterface ttUI,
      TransactionTraceDataModel dataModel)
  {
    return new ErrorVisualizationWindowContent(
        getGenericServices(),
        ttUI,
        fSessionActions,
        dataModel);
    
  }
  
  private void ageOut()
  {
    // Sets the cutoff. If now is 7,200,000 ms the cutoff is 3,600,000, and a trace whose root
    // starts at 3,599,999 is removed.
    long lastAcceptableTime =
        ClockManager.currentTimeMillis() - MaxAgetoLive;
    
    TransactionTraceDataModel model = getTransactionTraceDataModel();
    
    if (model == null)
      return;
    
    // The count is read again on every pass because each removal shrinks the model.
    for (int i = 0; i < model.getTransactionTraceDataCount(); i++)
    {
      TransactionTraceData data = model.getTransactionTraceData(i);
      // Null entries are skipped and left in place.
      if (data != null)
      {
        if (data.getRootComponent().getStartTime() < lastAcceptableTime)
        {
          model.removeTransactionDataAt(i);
          // Since we are removing elements, back up one index so that we check the data that takes
          // this data's place.
          i--;
        }
      }
      
    }
    
  }
  
  /**
   * Populate the contents with data from the last hour of error snapshots.
   * Generate a query to run and run it on its own thread. Populate the viewer with the
   * results.
   */
  private void prepopulateWithLastHour()
  {
    // Asks for events of type ErrorSnapshot within the last hour.
    String query = "type:ErrorSnapshot";
    final SimpleEventQuery eventQuery =
        new SimpleEventQuery(HistoricalQueryRange.getLast1Hour(), query);
    
    // set the cursor
    final Cursor originalCursor = getCursor();
    // The wait cursor stays until displayDataAsync restores the saved cursor after adding the
    // results.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    
    try
    {
      // get the event manager
      final IEventManager eventManager =
          getTransactionTraceUserInterface().getEventManager();
      
      // run the query
      IEventMarkedRunnable runnable = new IEventMarkedRunnable() {
        
        // Runs on the event pump thread. Results and error dialogs are passed to the Swing thread
        // through the Async methods.
        public void IEventMarkedRunnable_run(EventMarker eventMarker)
        {
          try
          {
            IEventDataHeader[] data =
                eventManager.executeEventQuery(getThornhillUI().getCurrentSessionToken(),
                                               eventQuery);
            displayDataAsync(data, originalCursor);
          }
          catch (QueryException qe)
          {
            displayQueryExceptionAsync(qe);
            getModuleFeedback().verbose(qe);
          }
          catch (ConnectionException connectionException)
          {
            // A lost connection shuts down the whole UI asynchronously, and no data is shown.
            getThornhillUI().exitAsync();
            return;
          }
          catch (IllegalSessionException e)
          {
            // An illegal session is rethrown as an unchecked error.
            throw new UnexpectedExceptionError(e);
          }
        }
      };
      // run the query
      getTransactionTraceUserInterface().getConsole().getEventPumpManager().getEventPump().invokeLater(runnable);
    }
    catch (ConnectionException connectionException)
    {
      // Getting the event manager or the event pump can also fail with a lost connection, and that
      // case also exits the UI.
      getThornhillUI().exitAsync();
      return;
    }
  }
  
  protected void displayDataAsync(final IEventDataHeader[] data, final Cursor originalCursor)
  {
    SwingUtilities.invokeLater(new Runnable() {
      
      public void run()
      {
        // if the total results is != to the size of the data array, then the
        // last element in the array is a warning (query results limited).
        int totalResults = TransactionTraceData.getClampedTotalResults(data);
        // If the clamped total differs from the array length, the last element is a limit warning
        // and is skipped. For example, with 500 elements and a different total, only 499 are
        // added.
        final int dataLength =
            totalResults == data.length ? data.length : data.length - 1;
        
        // add the data to the data model
        TransactionTraceDataModel transactionTraceDataModel =
            getTransactionTraceDataModel();
        // The model is null when the subscription failed, and then no results are added.
        if (transactionTraceDataModel != null)
        {
          for (int i = 0; i < dataLength; i++)
          {
            transactionTraceDataModel.addTransactionTraceData((TransactionTraceData) data[i]);
          }
          setCursor(originalCursor);
        }
      }
      
    });
  }
  
  protected void displayQueryExceptionAsync(final QueryException qe)
  {
    SwingUtilities.invokeLater(new Runnable() {
      
      public void run()
      {
        // The dialog has no parent, so it is centered on screen. The text is localized through
        // this window's string localizer.
        JOptionPane.showMessageDialog(null, qe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getGenericServices().IGenericServices_getStringLocalizer()),
                                      Messages.getString("LiveErrorViewerWindow.AlertDialogTitle"),
                                      JOptionPane.WARNING_MESSAGE);
      }
      
    });
  }
  
  @Override
  public void tearDown()
  {
    super.tearDown();
  }
  
  @Override
  public boolean isSavable()
  {
    // Always reports that this window can be saved.
    return true;
  }
  
}
