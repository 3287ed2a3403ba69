/*
 * Declares a callback contract for reporting a domain change, with a flag about the domain cache.
 */
package com.dorratra.introscope.spec.server.beans.domain;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IDomainChangeNotification extends ICallback {
	/**
	 * Boxed Boolean, so null is a possible argument.
	 */
	public void domainChanged(Boolean updateDomainCache)
			throws ConnectionException;
}
