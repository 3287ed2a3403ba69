/*
 * Remote service a console calls on the server. It registers for events through a
 * ConsoleEventNotification callback, reports console construction, and queries host name, locale,
 * harvest time and collector role. It can also ping, test an alert action, shut the server down
 * and log out. Every call may throw ConnectionException, and most calls taking a SessionToken may
 * also throw IllegalSessionException.
 */
package com.dorratra.introscope.spec.server.beans.console;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Locale;

public interface IConsoleService extends IMessageService {

    /**
     * Interface fields are implicitly public static final, so callers compile this value in.
     */
    public int kConsoleServiceVersion = 1;

    int getConsoleServiceVersion() throws ConnectionException;

    /**
     * The notification's target receives the events through handleEvents.
     */
    public void registerConsoleAndGetEvents(SessionToken aSession, ConsoleEventNotification aNotification) throws ConnectionException, IllegalSessionException;

    public void consoleConstructed(SessionToken aSession) throws ConnectionException;

    public String getFullyQualifiedEMHostName() throws ConnectionException;

    public void shutDownEM(SessionToken aSession) throws ConnectionException, ESEPermissionException, IllegalSessionException;

    public void ping() throws ConnectionException;

    public void logout(SessionToken aSession) throws ConnectionException, IllegalSessionException;

    void testAlertActionImmediately(SessionToken aSessionToken, ESEAlertActionID aAlertActionId) throws ConnectionException, ConstructNotFoundException, ESEPermissionException, IllegalSessionException;

    boolean isCollector() throws ConnectionException, UncheckedException;

    TimeMarker getCurrentHarvestTime() throws ConnectionException;

    Locale getServerLocale() throws ConnectionException;
}
