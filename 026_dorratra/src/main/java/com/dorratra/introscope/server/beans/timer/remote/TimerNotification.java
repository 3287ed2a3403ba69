package com.dorratra.introscope.server.beans.timer.remote;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Callback object from Server to Client for notification of ITimer tick.
 * 
 */

public class TimerNotification extends Callback {

    private static final long serialVersionUID = -4196186559974539658L;

    /**
     * Constructor
     * 
     * @param po
     *            the PostOffice
     * @param handler
     *            the object handling this callback in the client
     */
    public TimerNotification(PostOffice po, ATimerNotification handler) {
        // Binds the handler to ITimerNotification, so remote timer ticks arrive as timerFired
        // calls on it.
        super(po, ITimerNotification.class, handler);
    }
    
    /**
     * Constructor
     * 
     * @param handler
     *            the object handling this callback in the client
     */
    public TimerNotification(ATimerNotification handler) {
      // Same binding, but no PostOffice is given here.
      super(ITimerNotification.class, handler);
    }
}
