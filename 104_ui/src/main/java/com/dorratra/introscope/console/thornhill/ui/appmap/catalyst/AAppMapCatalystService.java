package com.dorratra.introscope.console.thornhill.ui.appmap.catalyst;

import com.dorratra.apm.catalyst.common.CatalystNotification;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.ICatalystService;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This class provides the type, constants and methods to interface with the Catalyst Service.
 * The functions to query the Catalyst Service and register with the service are provided
 * in this class.
 */

public abstract class AAppMapCatalystService
{
	protected TypeViewerHelper fHelper;
	// log used for reporting errors
	protected IModuleFeedbackChannel fLog;

	/**
	 * Both limits default to 4 consecutive timeouts when the server property is absent.
	 */
	private static final int kWorkstationMapCatalystTimeoutInitialDefault = 4;
	private static final int kWorkstationMapCatalystTimeoutDefault = 4;
	
	protected ICatalystService fCatalyst;
	private volatile boolean fClosed = false;
	/**
	 * Only INACTIVE blocks queries. While TIMEDOUT or DISCONNECTED, queries are still sent.
	 */
	private volatile ServiceState fState = ServiceState.ACTIVE;
	private CatalystNotification fNotification;
	private final Object fNotificationLock = new Object();
	private int fInitialTimeoutLimit;
	private int fSteadyTimeoutLimit;
	private int fTimeoutCount = 0;
	private volatile boolean fTimeoutSteady = false;
	private final Object fTimeoutLock = new Object(); 

	public enum ServiceState
	{
		ACTIVE, INACTIVE, TIMEDOUT, DISCONNECTED
	}

	public AAppMapCatalystService( TypeViewerHelper helper )
	{
		fHelper = helper;
		fLog = fHelper.getFeedback();

		PreferencesManager pm = helper.getPreferencesManager();
		fInitialTimeoutLimit = pm.getServerPropertyAsSafeInt("introscope.workstation.map.catalyst.timeout.initial", kWorkstationMapCatalystTimeoutInitialDefault);
		fSteadyTimeoutLimit = pm.getServerPropertyAsSafeInt("introscope.workstation.map.catalyst.timeout", kWorkstationMapCatalystTimeoutDefault);

		try
		{
			// Get the Catalyst Service to query the agent. This will connect to the EM.
			fCatalyst = MessageServiceFactory2.getService(fHelper.getMainPostOffice(), ICatalystService.class);
		}
		catch ( ConnectionException e )
		{
			// On failure fCatalyst stays null, so every method that touches it must keep its
			// isCatalystInactive guard.
			fState = ServiceState.INACTIVE;
			fLog.debug( String.format( "Cannot connect to Catalyst Service (%s)", e.getMessage() ) );
		}
		catch ( ServiceException e )
		{
			fState = ServiceState.INACTIVE;
			fLog.debug( String.format( "Catalyst Service not usable (%s)", e.getMessage() ) );
		}
	}

	/**
	 * Queries the Catalyst Service for the host information. The host argument can be derived from
	 * the MapEntry.
	 * 
	 * @param hostName DNS String representing node on map
	 */
	public void startHostQuery( final String hostName )
	{
		if (isCatalystInactive()) return;
		
		if ( fLog.isDebugEnabled() ) fLog.debug( String.format( "Start Host Query: %s", hostName ) );

		// Create worker thread to make the query
		Runnable queryRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					// One notification is shared by all queries and created lazily under this
					// lock. The lock also orders it against stopAllQueries replacing it.
					synchronized (fNotificationLock)
					{
						if ( fNotification == null )
						{
							fNotification = CatalystNotificationFactory.getCatalystNotification( fHelper.getMainPostOffice(), newCallback() );
							// A new subscription is judged by the initial limit until its first
							// data arrives.
							setTimeoutSteady(false);
						}
						
						// Connect to the service and make the request
						fCatalyst.getComputerSystemAndSubscribe( fNotification, hostName, fHelper.getSessionToken() );
					}
				}
				catch ( ConnectionException e )
				{
					fLog.debug( "Error in connecting to EM Catalyst Service", e );
				}
			}

		};

		// Execute query and return immediately
		try
		{
			fHelper.executeAsync( queryRunnable );
		}
		catch ( InterruptedException e )
		{
			fLog.debug( "Asynchronous Catalyst Service request interrupted" );
		}
	}

	/**
	 * Queries the Catalyst Service for current alerts relating to the specified hosts.
	 * The hosts argument can be derived from the MapEntry.
	 * 
	 * @param hosts hosts representing nodes on map.
	 */
	public void startAlertQuery( final ComputerSystem[] hosts )
	{
		if (isCatalystInactive()) return;
		
		if ( fLog.isDebugEnabled() )
		{
			StringBuilder sb = new StringBuilder();
			sb.append( "Start Alert Query:" );
			for ( ComputerSystem h : hosts )
			{
				sb.append( ' ' );
				sb.append( h.getDnsName() );
			}
			fLog.debug( sb.toString() );
		}

		// Create worker thread to make the query
		Runnable queryRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					synchronized (fNotificationLock)
					{
						if ( fNotification == null )
						{
							fNotification = CatalystNotificationFactory.getCatalystNotification( fHelper.getMainPostOffice(), newCallback() );
							setTimeoutSteady(false);
						}
						
						// Connect to the service and make the request
						fCatalyst.getAlertsAndSubscribe( fNotification, hosts, fHelper.getSessionToken() );
					}
				}
				catch ( ConnectionException e )
				{
					fLog.debug( "Error in connecting to EM Catalyst Service", e );
				}
			}
		};

		// Execute query and return immediately
		try
		{
			fHelper.executeAsync( queryRunnable );
		}
		catch ( InterruptedException e )
		{
			fLog.debug( "Asynchronous Catalyst Service request interrupted" );
		}
	}

	/**
	 * Unsubscribe from the catalyst
	 */
	public void stopAllQueries()
	{
		if(isCatalystInactive()) return;
		
		fLog.debug( "Debug - stop all catalyst queries" );
		synchronized (fNotificationLock)
		{
			if ( fNotification != null )
			{
				try
				{
					fLog.debug("Debug - stop all catalyst queries for Notification: " + fNotification.getNotificationId());
					fCatalyst.unsubscribe( fHelper.getSessionToken(), fNotification );
				}
				catch ( ConnectionException e )
				{
					fLog.debug("Failed to unsubscribe the catalyst notification: " + e.getMessage());
				}
				// Closing and clearing it makes the next query build a new notification. This
				// happens even when unsubscribe failed.
				fNotification.close();
				fNotification = null;
			}
		}
	}

	/**
	 * Calls close on the catalyst service, to free up last resources
	 */
	public void closeCatalystService()
	{
		if(isCatalystInactive()) return;
		
		fLog.debug( "Debug - close catalyst service" );
		try
		{
			// fClosed is set only after close succeeds, so a failed close is tried again on the
			// next call.
			if ( ! fClosed )
			{
				fCatalyst.close( fHelper.getSessionToken() );
				fClosed = true;
			}
		}
		catch ( ConnectionException e )
		{
			fLog.debug( "Error in connecting to EM Catalyst Service", e );
		}
	}
	
	/**
	 * Make all catalyst queries inactive
	 */
	public void setCatalystInactive()
	{
		// This must come before the state change, because closeCatalystService returns early once
		// the state is INACTIVE.
		closeCatalystService();
		fState = ServiceState.INACTIVE;
	}

	public boolean isCatalystInactive()
	{
		if (fState == ServiceState.INACTIVE) return true;
		return false;
	}

	/**
	 * Derived classes must provide their own callback
	 * 
	 * @return AAppMapCatalystCallback-derived class
	 */
	abstract public AAppMapCatalystCallback newCallback();
	
	public void startDatabaseQuery(final String databaseID) {
		if (isCatalystInactive()) return;
		
		if ( fLog.isDebugEnabled() ) fLog.debug( String.format( "Start Database Host Query: %s", databaseID ) );

		// Create worker thread to make the query
		Runnable queryRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					synchronized (fNotificationLock)
					{
						if ( fNotification == null )
						{
							fNotification = CatalystNotificationFactory.getCatalystNotification( fHelper.getMainPostOffice(), newCallback() );
							setTimeoutSteady(false);
						}
						
						// Connect to the service and make the request
						fCatalyst.getDatabase( fNotification, databaseID, fHelper.getSessionToken() );
					}
				}
				catch ( ConnectionException e )
				{
					fLog.debug( "Error in connecting to EM Catalyst Service", e );
				}
			}

		};

		// Execute query and return immediately
		try
		{
			fHelper.executeAsync( queryRunnable );
		}
		catch ( InterruptedException e )
		{
			fLog.debug( "Asynchronous Catalyst Service request interrupted" );
		}
	}
	
	public void setCatalystActive()
	{
		fState = ServiceState.ACTIVE;
	}
	
	/**
	 * Resets the timout count.
	 */
	private void resetTimeout()
	{
		synchronized( fTimeoutLock )
		{
			fTimeoutCount = 0;
		}
	}

	/**
	 * Counts timeouts since the last data or reset. With the default limit of 4, the fourth
	 * timeout moves ACTIVE to TIMEDOUT. Other states are left as they are, and the count keeps
	 * rising past the limit.
	 */
	public void notifyCatalystTimeout()
	{
		int currentCount;
		synchronized( fTimeoutLock )
		{
			currentCount = ++ fTimeoutCount;
		}
		
		boolean triggerTimeout = false;
		// The limit is chosen by whether data has arrived since the notification was created.
		if( fTimeoutSteady )
		{
			if( currentCount >= fSteadyTimeoutLimit )
			{
				triggerTimeout = true;
			}
		}
		else
		{
			if( currentCount >= fInitialTimeoutLimit )
			{
				triggerTimeout = true;
			}
		}
		if( triggerTimeout && fState == ServiceState.ACTIVE )
		{
			fState = ServiceState.TIMEDOUT;
		}
	}

	/**
	 * Only TIMEDOUT clears the timeout count here. A reconnect while DISCONNECTED keeps the count
	 * from before the disconnect.
	 */
	public void notifyCatalystReconnect()
	{
		switch ( fState )
		{
			case TIMEDOUT:
				resetTimeout();
				fState = ServiceState.ACTIVE;
				break;

			case DISCONNECTED:
				fState = ServiceState.ACTIVE;
				break;

			case ACTIVE:
			default:
				break;
		}
	}

	/**
	 * INACTIVE is never left from here. Only setCatalystActive leaves it.
	 */
	public void notifyCatalystDisconnect()
	{
		switch ( fState )
		{
			case ACTIVE:
				fState = ServiceState.DISCONNECTED;
				break;

			case TIMEDOUT:
				resetTimeout();
				fState = ServiceState.DISCONNECTED;
				break;

			case INACTIVE:
			case DISCONNECTED:
			default:
				break;
		}
	}

	/**
	 * Any data switches to the steady limit, zeroes the count and recovers from TIMEDOUT.
	 * DISCONNECTED is left for notifyCatalystReconnect.
	 */
	public void notifyDataReceived()
	{
		setTimeoutSteady( true );
		resetTimeout();
		if ( fState == ServiceState.TIMEDOUT )
		{
			fState = ServiceState.ACTIVE;
		}
	}

	public ServiceState getState()
	{
		return fState;
	}

	/**
	 * Sets the initial and steady timeout limits and resets the timeout count.
	 */
	public void setTimeoutLimits( int initial, int steady )
	{
		// resetTimeout takes the same lock again, which Java monitors allow.
		synchronized( fTimeoutLock )
		{
			fInitialTimeoutLimit = initial;
			fSteadyTimeoutLimit = steady;
			resetTimeout();
		}
	}
	
	private void setTimeoutSteady( boolean steady )
	{
		fTimeoutSteady = steady;
	}
}
