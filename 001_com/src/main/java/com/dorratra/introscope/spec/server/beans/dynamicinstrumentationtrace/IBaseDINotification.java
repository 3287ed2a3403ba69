package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Receives the results of a dynamic instrumentation request, one call a result, until the last
 * one.
 */
public interface IBaseDINotification extends ICallback {

	void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;
}
