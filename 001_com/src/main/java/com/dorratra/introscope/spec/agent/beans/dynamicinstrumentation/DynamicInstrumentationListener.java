/*
 * Builds a notification connector over a post office, forwards each result to the interface that
 * connector exposes, and collects callback connectors added for remote parties. Every connector
 * created here gets a close notification that calls teardown, so closing any of them shuts down
 * the whole listener. Teardown runs the subclass hook, closes every remote callback connector,
 * closes the notification connector if it is still open, and empties the list. A failed delivery
 * takes the same path.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotificationConnector;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Delivers Dynamic Instrumentation results through a notification connector and
 * keeps track of remote callbacks, closing all of them on teardown.
 */
public class DynamicInstrumentationListener implements IDynamicInstrumentationListener
{

	/**
	 * Callback connectors added by addRemoteCallback, which teardown closes and then clears.
	 */
	protected final List fRemoteNotifications; 
	protected final DynamicInstrumentationNotificationConnector fNotificationConnector;
    private final PostOffice fPostOffice;

    /**
     * May be null, and debug logging happens only when both this and kModule are set.
     */
    private final IModuleFeedbackChannel kLog;

    private final Module kModule;

	/**
	 * Package-private variant without logging. With a null notification no connector is built, so
	 * deliverResult does nothing.
	 */
	DynamicInstrumentationListener(PostOffice po, TemporaryInstrumentationNotification notification) throws EndpointNotFoundException
	{
		this.kLog=null;
		this.kModule=null;
		this.fPostOffice=po;
		if (notification != null) {
			fRemoteNotifications=new ArrayList();
		    ICallbackConnectorCloseNotification closeNotification=new ICallbackConnectorCloseNotification() { public void closing(CallbackConnector connector) { teardown(); } };
	      	fNotificationConnector=new DynamicInstrumentationNotificationConnector(fPostOffice,notification,closeNotification);
		} else {
			fRemoteNotifications=new ArrayList();
			fNotificationConnector = null;
		}
	}

	
    public DynamicInstrumentationListener(final IModuleFeedbackChannel log, final Module log_module, PostOffice po, BaseDINotification notification) throws EndpointNotFoundException {
        this.kLog = log;
        this.kModule = log_module;
        fPostOffice=po;
        fRemoteNotifications=new ArrayList();
        ICallbackConnectorCloseNotification closeNotification=new ICallbackConnectorCloseNotification() { public void closing(CallbackConnector connector) { teardown(); } };
        fNotificationConnector=new DynamicInstrumentationNotificationConnector(fPostOffice,notification,closeNotification);
    }	

    /**
     * Hook for subclasses that runs first in teardown, before any connector is closed, and is
     * empty here.
     */
    protected void onTeardown() {
    }

    /**
     * Synchronized so that teardowns started from several close notifications or failed deliveries
     * run one at a time.
     */
    protected synchronized void teardown() {
    	onTeardown();
    	for (Iterator iter = fRemoteNotifications.iterator(); iter.hasNext();) {
			CallbackConnector next = (CallbackConnector) iter.next();
			next.close();
		}
    	// The null check covers the package-private constructor's no-connector case. isClosed
    	// skips a connector that is already closed, as when teardown was started by its own close
    	// notification.
    	if (fNotificationConnector!=null && !fNotificationConnector.isClosed())
	    	fNotificationConnector.close();
    	fRemoteNotifications.clear();
    }

	/**
	 * The returned connector is also kept in the list so that teardown can close it.
	 */
	public CallbackConnector addRemoteCallback(PostOffice adderPostOffice, Callback agentCallback) throws EndpointNotFoundException {
		ICallbackConnectorCloseNotification closeNotification=new ICallbackConnectorCloseNotification() { public void closing(CallbackConnector connector) { teardown(); } };
		CallbackConnector notificationToAgent = new CallbackConnector(adderPostOffice,agentCallback,ICallback.class,closeNotification);
		fRemoteNotifications.add(notificationToAgent);
		return notificationToAgent;
	}


	public void deliverResult(DynamicInstrumentationResult result) {
	    try {
	        // Null when no connector exists, in which case the result is dropped.
	        IBaseDINotification notification=getNotificationConnectorInterface();
	        if (notification != null) {
	            if(result!=null && kLog!=null && kModule!=null) {
	                if( kLog.isDebugEnabled(kModule) ) {
	                    kLog.debug(kModule, "Delivering result with error status "+result.getErrorStatus());
	                }
	            }

                // A null result is still passed on, and only the log line depends on it being
                // non-null.
                notification.executeOnResult(result);
            }
	
	    } catch (ConnectionException ce) {
	    	// A connection failure is not rethrown and tears down the listener instead.
	    	teardown();
	    }
	}

	private IBaseDINotification getNotificationConnectorInterface()
	{
		if (fNotificationConnector!=null) {
			return (IBaseDINotification)fNotificationConnector.getInterface();
		} else {
			return null;
		}
	}
}
