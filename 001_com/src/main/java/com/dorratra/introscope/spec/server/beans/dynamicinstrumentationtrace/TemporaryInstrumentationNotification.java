package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 *
 *	Holds a reference to a remote notification listener interface the client
 *  has created.
 *
 */


public class TemporaryInstrumentationNotification extends Callback
{
	
	/**
	 * Fixed serialization id; changing it stops instances written with this value from being read
	 * back.
	 */
	private static final long	serialVersionUID	= -4194520052797711758L;
		
	
	/** 
	 *  Initializes an none set notificaton
	 */
	public TemporaryInstrumentationNotification()
	{
		super();
	}
	
	/** 
	 *  Initializes the notification callback
	 *  
	 *  @param po the PostOffice to be used by this notification 
	 *  @param listener the client side ITemporaryInstrumentationNotification
	 */
	public TemporaryInstrumentationNotification(PostOffice po, ITemporaryInstrumentationNotification listener)
	{		
		// The listener is handed to the Callback base together with its interface type.
		super(po, ITemporaryInstrumentationNotification.class, listener);		
	}
	
}
