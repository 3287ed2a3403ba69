package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 *
 *	Holds a reference to a remote notification listener interface the client
 *  has created.
 *
 */


public class LoadBalancerNotificationCallback extends Callback
{
	
	/**
	 * Fixed serialization id; changing it stops instances written with this value from being read
	 * back.
	 */
	private static final long	serialVersionUID	= 4236193784396880590L;
		
	
	/** 
	 *  Initializes an none set notificaton
	 */
	public LoadBalancerNotificationCallback()
	{
		super();
	}
	
	/** 
	 *  Initializes the notification callback
	 *  
	 *  @param thePostOffice the PostOffice to be used by this notification 
	 *  @param theNotificationListener the client side ILoadBalancerNotificationListener
	 */
	public LoadBalancerNotificationCallback(PostOffice thePostOffice, ILoadBalancerNotificationListener theNotificationListener)
	{		
		// The listener is handed to the Callback base together with its interface type.
		super(thePostOffice, ILoadBalancerNotificationListener.class, theNotificationListener);		
	}
	
}
