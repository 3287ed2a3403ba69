package com.dorratra.introscope.spec.server.beans.resourcemetrics;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Call back to be sent to when a correlation trace information is 
 * determined for a resource metric.
 */

public class ResourceMetricNotification 
extends Callback
{
	/**
	 * Default constructor.
	 */
	public ResourceMetricNotification() {
		super();
	}
	
	/**
	 * Create callback with post office and callback target.
	 */
	public ResourceMetricNotification(
	    final PostOffice po, 
	    final IResourceMetricCallback callback 
	)	{
		// Binds the callback to the IResourceMetricCallback interface, together with the post
		// office it is reached through.
		super(po, IResourceMetricCallback.class, callback);
	}

}
