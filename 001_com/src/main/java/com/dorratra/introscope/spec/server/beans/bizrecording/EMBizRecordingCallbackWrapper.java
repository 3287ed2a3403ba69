/*
 * Binds an IEMBizRecordingServiceCallback implementation to a post office through the Callback
 * base class, naming that interface as the callback type. The no-argument constructor leaves all
 * setup to Callback.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class EMBizRecordingCallbackWrapper extends Callback {

	public EMBizRecordingCallbackWrapper() {
		super();
	}

	public EMBizRecordingCallbackWrapper(PostOffice po, IEMBizRecordingServiceCallback service) {
		super(po, IEMBizRecordingServiceCallback.class, service);
	}

}
