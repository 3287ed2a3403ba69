/*
 * Binds an IThreadSampleCallback to a PostOffice through the Callback base class, so it can be
 * handed to a ThreadSampler; serialVersionUID fixes its serialized form.
 */
package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class ThreadSampleCallback extends Callback {
	private static final long serialVersionUID = -8847726733867062953L;

	public ThreadSampleCallback() {}
	
	public ThreadSampleCallback(PostOffice po, IThreadSampleCallback callback) {
		super(po, IThreadSampleCallback.class, callback);
	}
	
}
