/*
 * Routes server alert messages into the console's alert notification window. The constructor
 * registers a connection listener with the nexus manager. Each time a session is created, the
 * listener looks up the alert service on that session's post office and subscribes a callback to
 * it. Each alert that arrives is added to the alert frame, shown as information when it is a test
 * alert and as a warning otherwise.
 */
package com.dorratra.introscope.console.thornhill.ui.notify;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.manager.notify.NotifyManager;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.beans.alert.AAlertMessageNotification;
import com.dorratra.introscope.spec.server.beans.alert.AlertMessage;
import com.dorratra.introscope.spec.server.beans.alert.AlertMessageNotification;
import com.dorratra.introscope.spec.server.beans.alert.IAlertService;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.MultiMessageFrame;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.text.ILocalizableMessage;

import javax.swing.JOptionPane;

public class NotifyManagerUserInterface extends AManagerUserInterface {
    public NotifyManagerUserInterface(
            IGenericServices genericServices,
            ThornhillUserInterface thornhillUserInterface,
            NotifyManager manager
            ) {
        super(genericServices, thornhillUserInterface, manager);
        // Subscription happens per session: each session reported through sessionCreated gets its
        // own alert listener.
        listenForConnection();
    }

    private void listenForConnection() {
        getConsole().getAllManagersHandle().getNexusManager().addConnectionListener(new AConnectionListener() {
            public void sessionCreated(PostOffice postOffice, SessionToken sessionToken) {
                addAlertMessageListener(postOffice, sessionToken);
            }
        });
    }

    private void addAlertMessageListener(PostOffice postOffice, SessionToken sessionToken) {
        IAlertService service = MessageServiceFactory.getServiceSafe(postOffice, IAlertService.class);
        AAlertMessageNotification callback = new AAlertMessageNotification() {
            public void noticeAlertMessage(AlertMessage alertMessage) throws ConnectionException {
                handleNotification(alertMessage.getNotificationMessage(), alertMessage.isTest());
            }
        };
        // The callback is wrapped together with the same post office the alert service was
        // obtained from.
        AlertMessageNotification listener = new AlertMessageNotification(postOffice, callback);
        try {
            service.addAlertMessageListener(sessionToken, listener);
        } catch (ConnectionException connectionException) {
            getModuleFeedback().verbose(connectionException);
        } catch (IllegalSessionException illegalSessionException) {
            throw new UnexpectedExceptionError(illegalSessionException);
        }
    }

    /**
     * Reads the manager through the console's manager handle, not through the one passed to the
     * constructor.
     */
    public NotifyManager getNotifyManager() {
        return getConsole().getAllManagersHandle().getNotifyManager();
    }

    private void handleNotification(ILocalizableMessage message, boolean isTest) {
        MultiMessageFrame frame = getThornhillUserInterface().getThornhillWindowBroker().getAlertNotificationFrame();
        // Example: an alert with isTest true shows as INFORMATION_MESSAGE; a real alert shows as
        // WARNING_MESSAGE.
        int messageType = isTest ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE;
        // Uses the asynchronous add because this runs from the alert callback, which need not be
        // on the Swing event thread.
        frame.addMessageAsync(message, messageType);
    }
}
