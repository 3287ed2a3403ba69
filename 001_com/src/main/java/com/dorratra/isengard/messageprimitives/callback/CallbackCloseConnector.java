package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.lang.ref.WeakReference;

/**
 * This class allows a service to close callbacks on the client side.
 * @see Callback
 *
 */
public class CallbackCloseConnector {

    /**
     * This reference can (and will) be null if object has been closed.
     */
    private volatile WeakReference<Callback<?>> fReferenceToCallback;

    /**
     * Creates a close connector for the callback.
     * Note that the connector only has a weak reference to the callback.
     * @param callback
     */
    public CallbackCloseConnector(Callback<?> callback) {
        fReferenceToCallback = new WeakReference<Callback<?>>(callback);
    }

	/**
	 * 
	 * This closes the client connector to the callback.
	 * Note that if the callback is no longer reachable, then this is a NOP.
	 */
    @SuppressWarnings("unchecked")
	public final void close() throws ConnectionException {
		// The volatile field is read once into a local, so a concurrent close that nulls it cannot
		// cause a NullPointerException here.
		WeakReference<Callback<?>> reference = fReferenceToCallback;
		if (reference == null) {
			return;
		}
		Callback<?> callBackToClose = reference.get();
		if (callBackToClose != null) {
			// With an endpoint, Callback.close() closes the pipe after setting its closed flag, so
			// connectorClose() returns early and never notifies the handler; it is notified here
			// instead.
			if (callBackToClose.hasEndpoint()) {
				((ICallback)callBackToClose.getHandler()).closing();				
			}
			callBackToClose.close();
		}
		// Cleared so later calls do nothing.
		fReferenceToCallback = null;
	}
}
