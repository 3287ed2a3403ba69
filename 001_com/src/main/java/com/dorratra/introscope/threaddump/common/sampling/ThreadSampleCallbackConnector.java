/*
 * Connects to a remote ThreadSampleCallback, with IThreadSampleCallback fixed as the interface.
 * ThreadSampler builds one per run, delivers sampleFinished through getInterface(), and its close
 * notification stops sampling.
 */
package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

public class ThreadSampleCallbackConnector extends CallbackConnector {
	/**
	 * ThreadSampler.run catches the EndpointNotFoundException from here and ends without sending a
	 * result.
	 */
	public ThreadSampleCallbackConnector(PostOffice po, Callback remoteCallback, ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException {
		super(po, remoteCallback, IThreadSampleCallback.class, closeNotification);
	}
}
