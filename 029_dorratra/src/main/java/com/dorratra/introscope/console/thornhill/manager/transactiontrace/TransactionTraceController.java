/*
 * Runs one transaction trace session. startSession asks the trace service to begin tracing with
 * the stored criteria, through a notification that feeds results into the data model. It then
 * registers a heartbeat task that counts down the criteria's duration. Each poll reports the time
 * left to listeners on the Swing thread, and when time runs out the task stops delivery and fires
 * the expired event. stopSession, resetSession and tearDown each end the session to a different
 * degree, and all of them clear the temporary instrumentation controllers. isRunning follows
 * whether the notification is open.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.AddTemporaryInstrumentationController;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceService;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceCriteria;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceNotification;
import com.dorratra.introscope.spec.server.id.ESETransactionTraceID;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceException;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToCreateTransactionTraceSubscriptionException;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToStartTransactionTraceException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class TransactionTraceController
{		
	// static constants
	private static final int kTimerPollPeriodMillis = 1000;
	
	
	// controller members
	private IGenericServices fGenericServices;
	/**
	 * Created once per controller and kept through stops and resets; only the notification and
	 * timer are replaced when a session restarts.
	 */
	private final TransactionTraceDataModel fDataModel;
	private ITransactionTracerManager fManager;
	/**
	 * A raw HashSet of ITransactionTraceControllerListener, cast back on each notification. Adding
	 * a listener twice has no effect, and the order of notification is not fixed.
	 */
	private Set fListeners;
	
	// dynamic run time data members
	private IRegisteredBehavior fCountdownTask = null;
	/**
	 * The open notification that delivers trace results into the data model. It is nulled when
	 * startup fails or the session stops internally, and isRunning reports whether it is set.
	 */
	private TransactionTraceNotification fTraceNotification;
   /**
    * Serial number of the trace id from the latest successful start. It stays 0 until a trace
    * starts and is kept after a stop.
    */
   private long fId;
	
	/**
	 * Agents, filter, duration and limit for the trace. Only debug_setTimeoutPeriod replaces it.
	 */
	private TransactionTraceCriteria fTransactionTraceCriteria;
	
   /**
    * Maps identifier -> instrumentation controllers registered under it
    */
    private Map<String, List<AddTemporaryInstrumentationController>> fIdentifierToControllers;
    
    /**
     * List of all instrumentation controllers for this transaction trace
     * For convenience, contains same controllers as fIdentifierToControllers.
     */
    private List<AddTemporaryInstrumentationController> fTempInstControllers;
    /**
     * Counter for getNextSequence. stopSessionInternal resets it to 0, so the first value after a
     * stop is 1.
     */
    private int fSequence;
	
    // constructor
	public TransactionTraceController(IGenericServices pGenericServices,
									  ITransactionTracerManager pManager,
									  TransactionTraceCriteria pTransactionTraceCriteria)
	{
		fListeners = new HashSet();
		fGenericServices = pGenericServices;
		fManager = pManager;
      // The model gets the fixed name "Normal" and the module feedback from the generic services.
      fDataModel = new TransactionTraceDataModel("Normal",	pGenericServices.IGenericServices_getModuleFeedback());
      
		fTransactionTraceCriteria = pTransactionTraceCriteria;
		
		fIdentifierToControllers = new HashMap<String, List<AddTemporaryInstrumentationController>>();
        fTempInstControllers = new ArrayList<AddTemporaryInstrumentationController>();
	}
	
	/**
	 * Order matters. If the tracer fails to start, the exception leaves before any countdown task
	 * is registered and before sessionStarted is sent.
	 */
	public void startSession() throws TransactionTraceException
	{
        // when starting the session, bring up the transaction tracer 
		startTransactionTracer();
		
		startTimerTask();
		
		notifyListenersSessionStarted();
	}
	
	/**
	 * In milliseconds, since the countdown task adds it directly to the clock time.
	 */
	public long getDuration()
	{
		return fTransactionTraceCriteria.getDuration();
	}
	
	/**
	 * Stores the controller under its identifier, creating the list on first use, and also in the
	 * flat list. Adding the same controller twice stores it twice in both.
	 */
	public void addInstrumentationController (AddTemporaryInstrumentationController pController)
    {
      List<AddTemporaryInstrumentationController> controllers = fIdentifierToControllers.get (pController.getIdentifer ());
        
      if (controllers == null)
      {
        controllers = new ArrayList<AddTemporaryInstrumentationController>();
        fIdentifierToControllers.put (pController.getIdentifer(), controllers);
      }
      
      controllers.add (pController);
        
      fTempInstControllers.add (pController);
   }
	
    /**
     * Only a controller found in the flat list is taken out of the map. An identifier whose list
     * becomes empty is dropped, so the map never keeps empty lists. With duplicates, each call
     * removes one copy.
     */
    public void removeInstrumentationController (AddTemporaryInstrumentationController pController)
    {
      if (fTempInstControllers.remove (pController))
        {
            List<AddTemporaryInstrumentationController> controllers = fIdentifierToControllers.get (pController.getIdentifer());
            
         if (controllers != null)
         {
            controllers.remove (pController);
            
            if (controllers.isEmpty())
               fIdentifierToControllers.remove (pController.getIdentifer());
         }
        }
    }
    
    /**
     * Closes the session of every controller under the identifier, drops each one from the flat
     * list, and then removes the map entry. An unknown identifier does nothing.
     */
    public void removeTemporaryInstrumentation (String pIdentifier)
    {
      List<AddTemporaryInstrumentationController> controllers = fIdentifierToControllers.get (pIdentifier);
      
      if (controllers != null)
      {
         for (AddTemporaryInstrumentationController controller : controllers)
         {
        	// remove local temporary instrumentation
            fTempInstControllers.remove (controller);	
            controller.closeSession();
         }
         
         fIdentifierToControllers.remove(pIdentifier);
      }
    }
    
    /**
     * Pre-increments, so after construction or a stop the first call returns 1 and the second
     * returns 2.
     */
    public int getNextSequence()
    {
    	fSequence++;
    	return fSequence;
    }
    
	/**
	 * Looks up the trace service through the manager's post office and opens a notification aimed
	 * at the data model. It then asks the service to start tracing with the session token and
	 * criteria.
	 */
	private void startTransactionTracer() throws TransactionTraceException 
	{	
		try
		{
			ITransactionTraceService traceService = MessageServiceFactory.getServiceSafe(fManager.getPostOffice(), ITransactionTraceService.class);
			fTraceNotification = new TransactionTraceNotification(fManager.getPostOffice(), fDataModel);

			ESETransactionTraceID traceID = null;
			try
			{
				traceID = traceService.startTransactionTrace(fManager.getSessionToken(), 
						fTransactionTraceCriteria, 
						fTraceNotification);
			}
			finally
			{
				// traceID is still null when startTransactionTrace throws. The notification is
				// then closed and nulled, so isRunning stays false and nothing keeps delivering to
				// the data model.
				if (traceID == null)
				{
					fTraceNotification.close();
					fTraceNotification = null;
				}
			}

			fId = traceID.getSerialNumber();
			
			// The data model starts only after the service has accepted the trace.
			fDataModel.startSession();
		} catch (UnableToStartTransactionTraceException e) 
		{
			// The start, subscription and permission failures are rethrown as
			// TransactionTraceException carrying their localized message. Connection and session
			// failures become UnexpectedExceptionError.
			throwTransactionTraceException(e);
		} catch (UnableToCreateTransactionTraceSubscriptionException e) 
		{
			throwTransactionTraceException(e);
		} catch (ConnectionException e) {
			throw new UnexpectedExceptionError(e);
		} catch (PermissionException e) {
			throwTransactionTraceException(e);
		} catch (IllegalSessionException e) {
			throw new UnexpectedExceptionError(e);
		} catch(UnexpectedExceptionError e)
        {
            // Handles only an UnexpectedExceptionError raised in the try body. The errors thrown
            // by the catch blocks above are not caught by this sibling clause, so they propagate
            // unchanged. This one becomes a TransactionTraceException with the error text in its
            // log message and a generic unknown-error message for display.
            throw new TransactionTraceException(com.dorratra.introscope.workstation.properties.Messages.getString("TransactionTraceController.TransactionTraceException_Log") + e.toString(), //$NON-NLS-1$
                                                new SimpleLocalizableMessage(com.dorratra.introscope.workstation.properties.Messages.getString("TransactionTraceController.UnknownError_Log"))); //$NON-NLS-1$
        }
	}

	/**
	 * Always throws. A TransactionTraceException is rethrown as it is; any other localizable
	 * exception is replaced by one built from its localizable message. Callers therefore never
	 * continue past the call.
	 */
	private void throwTransactionTraceException(ALocalizableException pException) throws TransactionTraceException 
	{
		if (pException instanceof TransactionTraceException)
			throw (TransactionTraceException)pException;
		throw new TransactionTraceException(pException.ILocalizableException_getLocalizableMessage());
	}

	/**
	 * Registers a new countdown task with the heartbeat, polled every kTimerPollPeriodMillis. The
	 * assertion needs the previous task to be gone, which stopSessionInternal ensures by nulling
	 * fCountdownTask.
	 */
	private void startTimerTask()
	{
		Assertion.wilyAssert(fCountdownTask == null);
		fCountdownTask = fGenericServices.IGenericServices_getHeartbeat().addBehavior(new SessionCountdownTask(), 
																					  com.dorratra.introscope.workstation.properties.Messages.getString("TransactionTraceController.SessionCountdown_Log"), //$NON-NLS-1$
																					  true, 
																					  kTimerPollPeriodMillis,
																					  false);
	}
	
	/**
	 * Ends the session without sending sessionStopped and without stopping the data model, then
	 * forgets every listener. Instrumentation controllers are only dropped from the collections;
	 * their closeSession is not called.
	 */
	public void tearDown()
	{
		// shut down the timer task
		stopSessionInternal();
		
		fListeners.clear();
		fTempInstControllers.clear();
		
        for(String key : fIdentifierToControllers.keySet())
        {
           List<AddTemporaryInstrumentationController> controllers = fIdentifierToControllers.get (key);
            
        	controllers.clear();
        }
        fIdentifierToControllers.clear();
	}
	
	/**
	 * Unlike expiry, this sends sessionStopped and also stops the data model. Listeners are
	 * notified before the data model is told.
	 */
	public void stopSession()
	{
		stopSessionInternal();
		notifyListenersSessionStopped();
		
		if(fDataModel != null)
		{
			fDataModel.stopSession();
		}
	}

	/** stop the timer task and the notification delivering the data, while keeping the data model. 
	*/
	private void stopSessionInternal()
	{
		// shut down the timer task
		if (fCountdownTask != null)
			fGenericServices.IGenericServices_getHeartbeat().removeBehavior(fCountdownTask);
		
		// close the notification 
		if (fTraceNotification != null)
		{
			// Closing the notification stops result delivery, and nulling it makes isRunning
			// false.
			fTraceNotification.close();
			fTraceNotification = null;
		}
		
		// Nulled so that a later startTimerTask passes its assertion. Each step here checks for
		// null or clears a collection, so a second call, as in tearDown after stopSession, changes
		// nothing further.
		fCountdownTask = null;
	   
		// The controllers are forgotten without their sessions being closed.
		fTempInstControllers.clear();
		
        for(String key : fIdentifierToControllers.keySet())
        {
           List<AddTemporaryInstrumentationController> controllers = fIdentifierToControllers.get (key);
            
        	controllers.clear();
        }
        fIdentifierToControllers.clear();

        // Restarts numbering, so the next getNextSequence returns 1.
        fSequence = 0;
	}

	/**
	 * Restarts the trace with the same criteria and data model. Old delivery and timer are
	 * dropped, then startSession runs again, giving a fresh full-duration countdown and a
	 * sessionStarted event. If the restart fails, tearDown removes all listeners before the
	 * failure is rethrown as TransactionTraceException.
	 */
	public void resetSession()  throws TransactionTraceException
	{
		// stop the internal timer and the transaction trace notification
		try 
		{
			stopSessionInternal();
			startSession();
		} 
		catch (ALocalizableException couldNotStartOrStop)
		{
			tearDown();
			throwTransactionTraceException(couldNotStartOrStop);
		}
		
	}

	public ITransactionTraceFilter getFilter()
	{
		return fTransactionTraceCriteria.getTraceFilter();
	}

	public IAgentNameSpecifierIgnoringDomain getAgents()
	{
		return fTransactionTraceCriteria.getAgentsSpecifier();
	}

	public TransactionTraceDataModel getDataModel()
	{
		return fDataModel;
	}	
	
	/**
	 * True from the moment startTransactionTracer creates the notification until it is closed by a
	 * failed start or an internal stop.
	 */
	public boolean isRunning() 
	{	
		if (fTraceNotification != null) 
		{
			return true;
		} else 
		{
			return false;
		}
	}
	
	public long getId() {
		return fId;
	}

	/**
	 * Heartbeat callback that sets its expiry time once, when startTimerTask creates it, as the
	 * clock time plus the criteria's duration.
	 */
	private class SessionCountdownTask implements ITimestampedRunnable
	{
		private long fSessionExpirationTime;
		private boolean fStoppedSession;
		
		public SessionCountdownTask()
		{
			// Example: a 60000 ms duration created at clock time 1000000 expires at 1060000, and a
			// poll at 1045000 reports 15000 ms left.
			fSessionExpirationTime = MasterClock.currentTimeMillis() + fTransactionTraceCriteria.getDuration();
		}
		
		public void ITimestampedRunnable_execute(long pNowInMillis) 
		{
			long timeRemaining = fSessionExpirationTime - pNowInMillis;
			// Expiry is handled once. After fStoppedSession is set, every further poll takes the
			// else branch until the queued stop removes this behavior from the heartbeat.
			if (timeRemaining <= 0 && ! fStoppedSession)
			{			
				// since we're stopping the session from within a thread event,
				// and stopping the session could mean altering GUI interaction,
				// use the swing thread to stop the session off
				SwingUtilities.invokeLater(new Runnable()
				{

					public void run() 
					{
						// Runs on the Swing thread. It drops the countdown and notification, then
						// sends sessionExpired instead of sessionStopped, and leaves the data
						// model running.
						stopSessionInternal();
						notifyListenersSessionExpired();						
					}
				});
				// Set on the heartbeat thread right after the stop is queued, before the queued
				// stop has run.
				fStoppedSession = true;
			} else
			{
				// Every other poll hands the remaining time to the Swing thread, so listeners
				// always receive sessionRunning there.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						notifyListenersSessionRunning(timeRemaining);
					}
				});
			}
		}

	}
	
	public void addTransactionTraceControllerListener(ITransactionTraceControllerListener pListener)
	{
		fListeners.add(pListener);
	}
	
	public boolean hasTransactionTraceControllerListener(ITransactionTraceControllerListener pListener)
	{
		return fListeners.contains(pListener);
	}
	
	/**
	 * Asserts that the listener was registered before removing it.
	 */
	public void removeTransactionTraceControllerListener(ITransactionTraceControllerListener pListener)
	{
		Assertion.wilyAssert(fListeners.contains(pListener));
		fListeners.remove(pListener);
	}	
	
	/**
	 * The four notifiers differ only in the callback they call. fListeners holds raw objects, so
	 * each one is cast to the listener interface.
	 */
	private void notifyListenersSessionStarted()
	{
		Iterator listeners = fListeners.iterator();
		while (listeners.hasNext())
		{
			ITransactionTraceControllerListener listener = (ITransactionTraceControllerListener) listeners.next();
			listener.ITransactionTraceControllerListener_sessionStarted(this);
		}
	}

	private void notifyListenersSessionRunning(long pTimeRemainingMillis)
	{
		Iterator listeners = fListeners.iterator();
		while (listeners.hasNext())
		{
			ITransactionTraceControllerListener listener = (ITransactionTraceControllerListener) listeners.next();
			listener.ITransactionTraceControllerListener_sessionRunning(this, pTimeRemainingMillis);
		}
	}	
	
	private void notifyListenersSessionStopped()
	{
		Iterator listeners = fListeners.iterator();
		while (listeners.hasNext())
		{
			ITransactionTraceControllerListener listener = (ITransactionTraceControllerListener) listeners.next();
			listener.ITransactionTraceControllerListener_sessionStopped(this);
		}
	}

	private void notifyListenersSessionExpired()
	{
		Iterator listeners = fListeners.iterator();
		while (listeners.hasNext())
		{
			ITransactionTraceControllerListener listener = (ITransactionTraceControllerListener) listeners.next();
			listener.ITransactionTraceControllerListener_sessionExpired(this);
		}
	}
	
	/**
	 * Package-level hook that replaces the criteria with a copy carrying a new duration while
	 * keeping agents, filter and limit. The assertion requires that no notification is open, and
	 * the new duration takes effect when the next countdown task is created.
	 */
	void debug_setTimeoutPeriod(int pTimeoutPeriodMillis)
	{
		Assertion.wilyAssert(fTraceNotification == null, com.dorratra.introscope.workstation.properties.Messages.getString("TransactionTraceController.AdjustTimeoutPeriodMessage_Log")); //$NON-NLS-1$
		
		fTransactionTraceCriteria = new TransactionTraceCriteria(fTransactionTraceCriteria.getAgentsSpecifier(), 
				fTransactionTraceCriteria.getTraceFilter(),
				pTimeoutPeriodMillis,
				fTransactionTraceCriteria.getLimit(),
				false);
	}

	
	
}
