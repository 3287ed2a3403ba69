package com.dorratra.introscope.agent.connection.failover;

import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;

/**
 * Failover Policy that implements a simple round-robin policy. Downloaded failover
 * servers are tried first, then each hard coded server in turn once. When a cycle
 * is finished, no server is returned and the next connection is paused.
 */
public class RoundRobinServerFailoverPolicy implements IServerFailoverPolicy
{

	/**
	 * An internal status code that indicates that we have finished
	 * one cycle through the connectables. The cycle should start over
	 * from the beginning.
	 */
	public static final int kFinishedCycle = 1;
	
	/**
	 * Hard-coded servers in the order they are tried; entry 0 is also the one getFailbackServer
	 * returns.
	 */
	private final ServerInstanceLocator[] fServerInstanceLocators;

	/**
	 * index of the next connectable to return ot the caller.
	 */
	private volatile int fNextLocatorToReturnIndex;
	
	/**
	 * The number of times we've gone through the single list of servers in the policy skeleton.
	 */
	private volatile int fCycleCount;
	
	/**
	 * Indicates that the next time the caller asks for the pause,
	 * the pause between cycles should be returned.
	 */
	private volatile boolean fPauseOnNextConnection;

	// default to -1 so that we can use 0 the nurse and others after it.
	private volatile int fCurrentConnectionIndex = -1;
	
	private boolean fPreviouslyConnected;
	private ServerInstanceLocator fLastAuthortativeServer;
	private AdvancedReconnectInfo fDownloadedInstanceLocators;
	
	private volatile int fNextDownloadedLocatorToReturnIndex;
	private volatile boolean fBounceBackToLastAuthoritativeServer = true;
	
	private int fAttemptCount = 1;
	
	private final int fReconnectDelayInSeconds;
	
	private final int fFailbackRetryIntervalInSeconds;
	
	/**
	 * Initialize the failover policy.
	 *  
	 * @param serverInstanceLocators All of the connectables.
	 * @param pauseBetweenCyclesInMillis How long to suspend activity between
	 * trips through the list of connectables.
	 * @param reconnectDelayInSeconds Delay before reconnecting to a single server.
	 * @param failbackRetryInterval Failback retry interval in seconds.
	 */
	public RoundRobinServerFailoverPolicy(
					ServerInstanceLocator[] serverInstanceLocators, 
					long pauseBetweenCyclesInMillis,
					int reconnectDelayInSeconds,
					int failbackRetryInterval )
	{
		fServerInstanceLocators = serverInstanceLocators;
		fPauseBetweenCyclesInMillis = pauseBetweenCyclesInMillis;
		fReconnectDelayInSeconds = reconnectDelayInSeconds;
		fFailbackRetryIntervalInSeconds = failbackRetryInterval;
		fPreviouslyConnected = false;
		// reset() sets the starting state; fPreviouslyConnected is false, so the first pause is 0
		// unless a cycle has already finished.
		reset();
	}
	
	/**
	 * Resets the failover counters after a disconnect
	 */
	@Override
	public void resetFailoverCounters()
	{
		// Unlike reset(), this leaves a pending cycle pause and fAttemptCount as they are.
		fCycleCount = 0;
		fNextDownloadedLocatorToReturnIndex = 0;
		fNextLocatorToReturnIndex = 0;
	}
    
	/**
	 * Downloaded servers come first, and only while an authoritative server is known; then the
	 * hard-coded ones. With 2 downloaded and 3 hard-coded, calls return D0, D1, H0, H1, H2 and
	 * then null. The indices are not rewound here, so every later call also returns null and
	 * counts another cycle until reset() or resetFailoverCounters().
	 */
	@Override
	public ServerInstanceLocator getNextFailoverServer()
	{
		// Failover to any the downloaded connectables that are remaining until they're exhausted. 
		// Do this BEFORE using the hard coded connectables.
		if ((null != fDownloadedInstanceLocators) && (null != fLastAuthortativeServer) &&
				(fNextDownloadedLocatorToReturnIndex < fDownloadedInstanceLocators.getNumConnections()))	{
			
			// Fetch the ReconnectInfo bean for easy access
			ReconnectInfo info = fDownloadedInstanceLocators.getConnection(fNextDownloadedLocatorToReturnIndex++);
			
			// Construct a ServerInstanceLocator with the Host and Port from the ReconnectInfo
			ServerInstanceLocator nextServerLocator = ServerInstanceLocator.copyOf(info.getReconnectHost(), info.getReconnectPort(), fLastAuthortativeServer);
			
			// fCurrentConnectionIndex is left unchanged for downloaded servers.
			return nextServerLocator;
		}

		// If there are any the hard coded connectables that remain, return the next one.
		if(fNextLocatorToReturnIndex < fServerInstanceLocators.length)
		{
			final ServerInstanceLocator nextServerLocator = fServerInstanceLocators[fNextLocatorToReturnIndex];
			// Records which hard-coded server is being tried; -1 means none.
			fCurrentConnectionIndex = fNextLocatorToReturnIndex;
			fNextLocatorToReturnIndex++;
			return nextServerLocator;
		}
		else
		{
			// we finished a cycle through the connectables.
			// start from the beginning, but first indicate that there should be a
			// pause.
			fCycleCount++;
			// fAttemptCount starts at 1, goes up once per finished cycle, and neither reset path
			// clears it.
			fAttemptCount++;
			// getPauseForConnectionInMillis consumes this flag.
			fPauseOnNextConnection = true;
		}

		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getAttemptCount()
	 */
	@Override
	public int getAttemptCount()
	{
		return fAttemptCount;
	}

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getFailbackServer()
     */
    @Override
    public ServerInstanceLocator getFailbackServer()
    {
        // The primary connectable should always be the first one listed
        return fServerInstanceLocators[0];
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#setLastAvailableServer(com.dorratra.isengard.api.ServerInstanceLocator)
     */
    @Override
    public void setLastAvailableServer(ServerInstanceLocator lastDisallowedServer)
	{
    	// The setter and getter share one field.
    	fLastDisallowedServer = lastDisallowedServer;		
	}    
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getLastAvailableServer()
     */
    @Override
    public ServerInstanceLocator getLastAvailableServer()
	{
		return fLastDisallowedServer;
	}
	
    /**
     * Used to keep track of the last disallowed server.
     */
    private ServerInstanceLocator fLastDisallowedServer;
    
	@Override
	public void notifyOfSuccessfulFailbackConnection()
	{
		// reset the connection index to 0 to indicate a successful connection to the nurse
		// NOTE:  fCurrentConnectionIndex will be set to -1 by call to netifyOfConnectionFailure
		fCurrentConnectionIndex = 0;
		reset();
	}

	/**
	 * The cycle pause takes precedence. The single-server reconnect delay applies only after a
	 * successful connection, and each is returned once. A delay of 5 s gives 5000 ms.
	 */
	@Override
	public long getPauseForConnectionInMillis()
	{
		final long nextPause;
		if (fPauseOnNextConnection)
		{
			// reset so that the next call to getNextConnectable yields a new connection
			// without any delay.
			fPauseOnNextConnection = false;
			nextPause = fPauseBetweenCyclesInMillis;
		}
		else if (fPreviouslyConnected && (fServerInstanceLocators.length == 1))
		{
			//MOM: this will be used when reconnecting to Nurses, a
			//configurable delay for connection to Nurse
			//The delayinconds variable refers to seconds, but we need milliseconds to wait for
			//so we multiply the incoming value.
			nextPause = fReconnectDelayInSeconds*1000;
			fPreviouslyConnected = false;
		}
		else
		{
			nextPause = 0;
		}
		
		return nextPause;
	}
	
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#failbackEnabled()
     */
    @Override
    public boolean failbackEnabled()
	{
		// Is the interval in seconds greater than 0
		return (fFailbackRetryIntervalInSeconds > 0) ;
	}
    
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getFailbackRetryIntervalInSeconds()
	 */
	@Override
	public int getFailbackRetryIntervalInSeconds()
	{
		return fFailbackRetryIntervalInSeconds;
	}
	
	@Override
	public int getCycleCount()
	{
		return fCycleCount;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#setCycleCount(int)
	 */
	@Override
	public void setCycleCount(int count)
	{
		fCycleCount = count;
	}
	
    /**
     * The time to wait after a finished cycle through the connectables.
     */
    private final long fPauseBetweenCyclesInMillis;
    
	@Override
	public void notifyOfSuccessfulConnection()
	{
		// The next pause for a lone server will be the reconnect delay.
		fPreviouslyConnected = true;
		reset();
	}
	
	@Override
	public void notifyOfConnectionFailure()
	{
		// we didn't connect to the server, so clear the current connection index
		fCurrentConnectionIndex = -1;
	}

	@Override
	public boolean setAdditionalFailoverServers(ServerInstanceLocator primaryServer, AdvancedReconnectInfo reconnectInfo)
	{
		// We reject any info that is out of date with respect to whats in place already
		if((null != fDownloadedInstanceLocators) && (fDownloadedInstanceLocators.getTimestamp() > reconnectInfo.getTimestamp()))
		{
			return false;
		}
		
		// All good, so remember who the server was who last gave us these downloaded servers for future reference...
		fLastAuthortativeServer = primaryServer;
		// The whole list is replaced, and the index below restarts it from its first entry.
		fDownloadedInstanceLocators = reconnectInfo;
		
		// Reset the index for the first download failover server
		fNextDownloadedLocatorToReturnIndex = 0;

		return true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getAdditionalFailoverServers()
	 */
	@Override
	public AdvancedReconnectInfo getAdditionalFailoverServers()
	{
		return fDownloadedInstanceLocators;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getAuthoritativeServer()
	 */
	@Override
	public ServerInstanceLocator getAuthoritativeServer()
	{
		return fLastAuthortativeServer;
	}
	
	/**
	 * Reset the current policy so that it's ready to immediately
	 * start up with the first connectable in the list without any delay.
	 */
	private void reset()
	{
		// fAttemptCount and fCurrentConnectionIndex are not touched here.
		fNextLocatorToReturnIndex = 0;
		fNextDownloadedLocatorToReturnIndex = 0;
		fCycleCount = 0;
		fPauseOnNextConnection = false;
		fBounceBackToLastAuthoritativeServer = true; 
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#hasHardcodedFallbackServers()
	 */
	@Override
	public boolean hasHardcodedFallbackServers()
	{
		if (fServerInstanceLocators == null)
		{
			return false;
		}
		// More than one entry means there is a fallback besides the first server.
		return fServerInstanceLocators.length > 1;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#setAttemptCount(int)
	 */
	@Override
	public void setAttemptCount(int attemptCount)
	{
		fAttemptCount = attemptCount;
	}

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.connection.IServerFailoverPolicy#getServerCount()
     */
    @Override
    public int getServerCount()
    {
        // Downloaded plus hard-coded, e.g. 2 + 3 = 5.
        if((fDownloadedInstanceLocators != null) && (fServerInstanceLocators != null))	{
        	return (fDownloadedInstanceLocators.getNumConnections() + fServerInstanceLocators.length);
        } 
        
        if(fServerInstanceLocators != null)	{
        	return fServerInstanceLocators.length;
        }
        
        // Should not be possible but just in case.....
        return 0;
    }
}
