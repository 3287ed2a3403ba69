package com.dorratra.introscope.spec.server.beans.systemmodel;

import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * This message service interface provides access to querying the system model service. That service
 * retreives prtocol data from agents and constructs a graph of system coomponents from that data.
 * Any and all queries for those system components occur through the system model service.
 * <p>
 * Asynchronous message definition to provide access to system model.  ESESystemModel is a
 * graph of resources in a system. Currently, resources are infered from applicaitons in which data
 * is combined in order to establish a path. For example, TibrvListener:DATA represents the listener
 * for messages over a tibco bus.  TibrvListener:DATA annotated upon TibcoHost:host.example represents 
 * the combination for *:TibcoHost:host.example:TibrvListener:DATA.
 * <p>
 * Examples:<br/>
 *  1) effect of Apache on Host alpha, beta and gamma.<br/>
 *  2) boundaries between Introscope collectors<br/>
 *  3) degree of connectedness betwen two resources<br/>
 *  4) how Tibco data flows throughout system.
 */

public
interface ISystemModelService
extends IMessageService
{
	
	/**
	 * Denotes the infinite future
	 */
	
	static public final long kIntoTheFuture = Long.MAX_VALUE;
	
	/**
	 * Denotes constant NOW
	 */
	
	static public final long kNow = -1L;
	        
  /**
   * Perform synchronous query for system model.
   * @param token security session
   * @param fromTimestamp included time stamp to start from where 'kNow' is current time
   * @param toTimestamp included time stamp to stop at end where 'kIntoTheFuture' is infinite future 
   */
	
  public SystemComponent[] executeSyncQuery( 
			final SessionToken token,
			final long fromTimestamp,
			final long toTimestamp	)
	throws ConnectionException, IllegalSessionException;

}
