package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Receives the results of temporary instrumentation; it is closed when the instrumentation is
 * removed.
 */
public interface ITemporaryInstrumentationNotification extends ICallback {

	void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;
}
