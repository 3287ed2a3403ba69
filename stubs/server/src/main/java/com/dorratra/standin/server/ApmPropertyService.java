/*
 * The server's stand-in: the server's (not in this repo) settings of the application map's model for the console's
 * maps. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.apm.IApmPropertyService;

/**
 * The times, in milliseconds, after which the maps gray out an edge not seen again, show an edge at all, and keep it:
 * the stand-in's system properties (introscope.apm.agingTimeMillis, introscope.apm.timeWindowMillis,
 * introscope.apm.preservingTimeMillis), by default an hour, a day and a month.
 */
final class ApmPropertyService implements IApmPropertyService {

	public long agingTimeMillis() {
		return Long.getLong("introscope.apm.agingTimeMillis", 60 * 60 * 1000L);
	}

	public long timeWindowMillis() {
		return Long.getLong("introscope.apm.timeWindowMillis", 24 * 60 * 60 * 1000L);
	}

	public long preservingTimeMillis() {
		return Long.getLong("introscope.apm.preservingTimeMillis", 30 * 24 * 60 * 60 * 1000L);
	}
}
