package com.dorratra.introscope.spec.server.beans.apm;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The application model's time settings as the server has them configured (see KApmConstants for the
 * property keys and defaults), in milliseconds.
 */
public interface IApmPropertyService extends IMessageService {

    /** The agent aging time: an agent not heard from for this long is shown aged (grayed out). */
    public long agingTimeMillis() throws ConnectionException;

    /** The trailing window of application model data the maps show. */
    public long timeWindowMillis() throws ConnectionException;

    /** How long application model data is kept. */
    public long preservingTimeMillis() throws ConnectionException;
}
