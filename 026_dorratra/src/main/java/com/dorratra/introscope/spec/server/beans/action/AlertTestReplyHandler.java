package com.dorratra.introscope.spec.server.beans.action;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The AlertTestReplyHandler handles client callback communications from the server for an asynchronous RPC 
 * request for testing an AlertAction.  When the AlertTestReplyHandler is used as a callback handler, the waitForResponse()
 * returns false if the latch is counted down before a timeout occurs, true if not. Once the latch is counted down,
 * get the service response results using getResponse().  If the latch ends in a timeout condition, according to 
 * waitForResponse() being true, a response object with status StatusTimeout is present via getResponse().
 */
public class AlertTestReplyHandler implements IAlertTestReplyHandler {
    /**
     * This is the bound used by waitForResponse; past it, a StatusTimeout response is stored.
     */
    private static long kLongWaitForLatch = 30; //seconds
    private static String kTimeOutMessageKey = "AlertAction.ResponseTimeout";

    /**
     * The count of one is released by either handleResponse or closing, whichever comes first.
     * After closing alone, getResponse returns null, not a timeout response.
     */
    private final CountDownLatch fGotResponse = new CountDownLatch(1);
    private final AtomicReference<IAlertActionServiceResponse> fServiceResponse = new AtomicReference<IAlertActionServiceResponse>();

	public void closing() 	throws ConnectionException {
    	fGotResponse.countDown();	
    }

	public void handleResponse(IAlertActionServiceResponse response) throws ConnectionException {
		// The response is stored before the count down, so a waiter released by the latch always
		// sees it.
		fServiceResponse.set(response);
		fGotResponse.countDown();
	}

	public IAlertActionServiceResponse getResponse() {
		return fServiceResponse.get();
	}

	/**
	 * This blocks up to thirty seconds. It returns true on timeout or interruption, and false once
	 * the latch was counted down.
	 */
	public boolean waitForResponse() {
		boolean result = true; 	// assume there has been a timeout

		try {
			if (fGotResponse.await(kLongWaitForLatch, TimeUnit.SECONDS)) {
				result = false;
			} 
			else { // timed out
				// compareAndSet keeps a response that arrived just after the wait expired instead
				// of overwriting it.
				fServiceResponse.compareAndSet(null, 
						new BaseAlertActionServiceResponse(IAlertActionServiceResponse.ResponseStatus.StatusTimeout, ""));
			}
		} 
		catch (InterruptedException e) {
			// Interruption is reported like a timeout, but no StatusTimeout response is stored, so
			// getResponse may return null.
			result = true; 	// there has been a time out
		}
		return result;
	}
}
