/*
 * Callback object passed to registerConsoleAndGetEvents. Its two-argument constructor binds a
 * PostOffice and a target, registered under the IConsoleEventNotification interface type.
 */
package com.dorratra.introscope.spec.server.beans.console;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class ConsoleEventNotification extends Callback {
    private static final long serialVersionUID = 4803115431735214738L;

    public ConsoleEventNotification() {

    }

    public ConsoleEventNotification(final PostOffice aPo, final IConsoleEventNotification aTarget) {
        super(aPo, IConsoleEventNotification.class, aTarget);
    }
}
