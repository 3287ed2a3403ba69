package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

/**
 *
 *	PropertyNotification provides feedback, if the queried properties change in the agent
 *
 *	@see IPropertyNotification
 *
 */


public final class PropertyNotification extends AQueryNotification
{
	private static final long	serialVersionUID	= 6699502148158554292L;

	/**
	 * Transient, so a deserialized instance has no listener; the data methods assert that it is
	 * set.
	 */
	private transient IPropertyNotification       fNotification;
	
	/** 
	 *  Initializes an none set {@link AQueryNotification}
	 */
	public PropertyNotification()
	{
		super();
	}
	
	/** 
	 *  Initializes the notification callback
	 *  
	 *  @param po the PostOffice to be used by this notification
	 *  @param notification the client side IPropertyNotification
	 */
	public PropertyNotification(PostOffice po, IPropertyNotification notification)
	{		
		super(po);
		fNotification = notification;
	}
	
	/**
	*  Tells the listener thats the given properties were added	
	* 
	*  @param propertiesAdded Collection of property added {@link PropertyEvent} instances 
	*/ 
	public void dataAdded(Collection propertiesAdded) throws ConnectionException
	{
		// Added, removed and changed events all go to the same handlePropertyEvents call; each
		// PropertyEvent carries its own state.
		Assertion.wilyAssert(propertiesAdded != null);
		Assertion.wilyAssert(fNotification != null);
		
		// Every element must be a PropertyEvent, otherwise toArray throws ArrayStoreException; an
		// empty collection passes an empty array.
		fNotification.handlePropertyEvents((PropertyEvent[])propertiesAdded.toArray
				(	new PropertyEvent[propertiesAdded.size()]));
	}
	
   /** 
	*  Tells the listener thats the given properties were removed	
	* 
	*  @param propertiesRemoved Collection of properties removed {@link PropertyEvent} instances 
	*/ 
	public void dataRemoved(Collection propertiesRemoved) throws ConnectionException
	{
		Assertion.wilyAssert(propertiesRemoved != null);
		Assertion.wilyAssert(fNotification != null);
		
		fNotification.handlePropertyEvents((PropertyEvent[])propertiesRemoved.toArray
				(	new PropertyEvent[propertiesRemoved.size()]));
	}		
	
   /** 
    *  Tells the listener thats the given properties were changed	
	* 
	*  @param propertiesChanged Collection of {@link PropertyEvent} objets describing the chnages in the nodes
	*
	*/ 
	public final void dataChanged(Collection propertiesChanged) throws ConnectionException
	
	{
		Assertion.wilyAssert(propertiesChanged != null);
		Assertion.wilyAssert(fNotification != null);
		
		fNotification.handlePropertyEvents((PropertyEvent[])propertiesChanged.toArray
				(	new PropertyEvent[propertiesChanged.size()]));
	}	

	/**
	 * ignore
	 */
	public void initialMatchesFinished() throws ConnectionException
	{	
	}
	
    /**
	 *  The Exception that occured during the update or notification process.	
	*
	*  @param theException the Exception that is reason for this exception notice
	 */
	public void noticeException(Exception theException) throws ConnectionException
	{		
	}		
}
