package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeNotification;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * A CallbackConnector is used to call the methods of a {@link Callback},
 * either locally or through a pipe to the remote callback.
 *
 * @param <T> -- the callback interface.
 */
public class CallbackConnector<T extends ICallback> implements IMessagePipeData, IMessagePipeNotification {
    private final ICallbackConnectorCloseNotification fNotification;
    private final T fConnector;
    private final Callback<T> fCallback;

    private boolean fIsClosed;
    private AAsyncMessagePipeEndpoint<T> fEndpoint;

    /**
     * Creates a connector without a close notification.
     */
    public CallbackConnector(PostOffice po, Callback<T> remoteCallback, Class<T> callbackClass)
            throws EndpointNotFoundException {
        this(po, remoteCallback, callbackClass, null);
    }

    @SuppressWarnings("unchecked")
    public CallbackConnector(
            PostOffice po,
            Callback<T> remoteCallback,
            Class<T> callbackClass,
            ICallbackConnectorCloseNotification closeNotification)
            throws EndpointNotFoundException {
        fNotification = closeNotification;
        fIsClosed = false;

        fCallback = remoteCallback;

        // A null callback is reported as not found. fCallback is already assigned but the object
        // is discarded.
        if (remoteCallback == null) {
            throw new EndpointNotFoundException();
        }

        // A null address means the Callback was never deserialized. It lives in this process, so
        // calls go straight to its handler with no pipe.
        Address addr = remoteCallback.getRemotePipeAddress();
        if (addr == null) {
            fConnector = remoteCallback.getHandler();
            // Registers so Callback.close() can call clientClosing(). This throws if the callback
            // is already closed.
            remoteCallback.setCallbackConnector(this);
        } else {
            try {
                // This connector is the data handler, so a pipe close arrives as pipeClosed().
                fEndpoint = new AAsyncMessagePipeEndpoint<T>(po, callbackClass, this);
            } catch (InvalidIsengardInterface e) {
                throw new UnexpectedExceptionError(e);
            }
            // Calls on the proxy are sent as messages to the remote callback's endpoint.
            fConnector = fEndpoint.getPublisher();

            // Sends the open message. If it cannot be delivered, this throws
            // EndpointNotFoundException.
            fEndpoint.connectToPipeEndpoint(addr);
        }
    }

    /**
     * Returns the interface used to call methods on the callback.
     */
    public T getInterface() {
        return fConnector;
    }

    public synchronized boolean isClosed() {
        return fIsClosed;
    }

    /**
     * Closes this connector and notifies the associated callback.
     */
    public void close() {
        // The flag is set before teardown. fEndpoint.close() calls back into pipeClosed(), and
        // closing() then returns early.
        synchronized (this) {
            if (fIsClosed) {
                return;
            }
            fIsClosed = true;
        }
        if (fEndpoint != null) {
            fEndpoint.close();
            fEndpoint = null;
        }
        // A local close tells the Callback. A close from the far side goes through closing() and
        // tells fNotification instead.
        fCallback.connectorClose();
    }

    /**
     * Closes this connector and notifies the close notification, if any.
     */
    private void closing() {
        synchronized (this) {
            if (fIsClosed) {
                return;
            }
            fIsClosed = true;
        }
        if (fEndpoint != null) {
            fEndpoint.close();
            fEndpoint = null;
        }
        if (fNotification != null) {
            fNotification.closing(this);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.messageprimitives.pipe.IMessagePipeNotification#pipeClosed()
     */
    @Override
    public void pipeClosed() {
        closing();
    }

    /**
     * Called by the "local" client to notify this of a close.
     */
    public void clientClosing() {
        closing();
    }
}
