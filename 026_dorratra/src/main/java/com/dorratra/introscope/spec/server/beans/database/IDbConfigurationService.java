/*
 * Remote service with one call that hands the server a map of String keys to values; delivery
 * failures raise ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.database;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Map;

public interface IDbConfigurationService extends IMessageService {

    void saveDbProperties(Map<String, Object> dbProperties) throws ConnectionException;

}
