/*
 * Target interface for console event callbacks. ConsoleEventNotification binds an implementation,
 * and handleEvents receives each batch of ESEEvent objects, possibly failing with
 * ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.console;

import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;

public interface IConsoleEventNotification extends ICallback, IIsengardCompressed {

    public void handleEvents(ESEEvent[] aEvents) throws ConnectionException;
}
