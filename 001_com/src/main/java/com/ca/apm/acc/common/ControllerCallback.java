/*
 * Wraps a ControllerServiceCallback implementation as a Callback, passing the post office, the
 * interface class and the implementation to the superclass constructor.
 */
package com.ca.apm.acc.common;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Callback wrapper for a {@link ControllerServiceCallback}.
 *
 * Used internally.
 */
public class ControllerCallback extends Callback {

    public ControllerCallback() {
        super();
    }

    public ControllerCallback(PostOffice po, ControllerServiceCallback callbackImpl) {
        super(po, ControllerServiceCallback.class, callbackImpl);
    }

}
