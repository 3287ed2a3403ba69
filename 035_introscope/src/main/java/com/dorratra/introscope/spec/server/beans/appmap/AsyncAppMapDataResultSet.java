package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * {@link Callback} that delivers map query results to an
 * {@link IChunkedAppMapDataNotification} handler.
 */
public class AsyncAppMapDataResultSet extends Callback {
    @Deprecated
	public AsyncAppMapDataResultSet() {
    }

	/**
	 * Registers the handler as the IChunkedAppMapDataNotification receiver. Only
	 * AAppMapDataNotification subclasses are accepted.
	 */
	public AsyncAppMapDataResultSet(PostOffice po, AAppMapDataNotification callbackHandler) {
		super(po, IChunkedAppMapDataNotification.class, callbackHandler);
	}

}
