/*
 * Declares a message service with one call that returns the help URL and may throw
 * ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.help;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.net.URL;

public interface IHelpService extends IMessageService {
	
	public URL getHelpUrl() throws ConnectionException;
}
