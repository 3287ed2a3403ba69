/*
 * The server's stand-in: the clock synchronization of the server (not in this repo), with which a console learns how
 * far its clock is from the server's. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.clocksync.ClockSyncHandshakeCallback;
import com.dorratra.introscope.spec.server.beans.clocksync.IClockSyncAgent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Estimates the skew from one round trip: the client's time, read through its callback, against the middle of the
 * stand-in's clock before and after the call.
 */
final class ClockSyncService implements IClockSyncAgent {

	private final PostOffice fPostOffice;

	ClockSyncService(PostOffice postOffice) {
		fPostOffice = postOffice;
	}

	public long getTimeSkew(ClockSyncHandshakeCallback clocksyncCallback) throws ConnectionException {
		// the callback reaches the client through the stand-in's post office
		clocksyncCallback.setPostOffice(fPostOffice);
		long before = System.currentTimeMillis();
		long clientTime = clocksyncCallback.getCurrentTimeMillis();
		long after = System.currentTimeMillis();
		return ((before + after) / 2) - clientTime;
	}
}
