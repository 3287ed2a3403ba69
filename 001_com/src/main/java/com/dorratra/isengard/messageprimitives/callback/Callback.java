package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.ICloseable;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A handle that can be passed around to connect to a callback.  A processor can call
 * {@link #getHandler} to get access to the callback handler.
 * If the callback is serialized, a subsequent {@link CallbackConnector#getInterface()}
 * will return the callback interface to use to call methods on the callback.
 *
 * Callback can be closed if it doesn't need to be called back anymore, but it should
 * only be closed after all calls to it will no longer be needed.
 *
 * A client can use the {@link #isClosed()} method to determine if it has been
 * notified that it may not be connected anymore.
 */
public class Callback<T extends ICallback> implements Externalizable, ICloseable {

    private static final long serialVersionUID = -7036188355773696061L;

    private CallbackConnector<T> fConnector;

    private AAsyncMessagePipeEndpoint<T> fEndpoint;
    private PostOffice fPostOffice;
    private boolean fClosed;

    private Class<T> fCallbackInterface;
    private T fCallbackHandler;

    private Address fPipeAddress;

    /**
     * Used for de-serialization.
     */
    public Callback() {}

    /**
     * Creates a callback without a PostOffice.
     */
    protected Callback(Class<T> callbackInterface, T callbackHandler) {
        fCallbackHandler = callbackHandler;
        fCallbackInterface = callbackInterface;
    }

    /**
     * This constructor must be used if this callback will be serialized.
     *
     * @param po -- the PostOffice to use to create the serializable callback
     */
    public Callback(PostOffice po, Class<T> callbackInterface, T callbackHandler) {
        fPostOffice = po;
        fCallbackHandler = callbackHandler;
        fCallbackInterface = callbackInterface;
    }

    /**
     * Returns the callback to the processor -- that is the object that will be called
     * if {@link CallbackConnector#getInterface()} is called on a remote
     * PostOffice.
     */
    public T getHandler() {
        return fCallbackHandler;
    }

    /**
     * A convenience method to get the post office associated with the endpoint.
     */
    public PostOffice getPostOffice() {
        return fPostOffice;
    }

    /**
     * Called if the callback is used locally.
     *
     * @throws EndpointNotFoundException if this callback has already been closed
     */
    synchronized void setCallbackConnector(CallbackConnector<T> notification) throws EndpointNotFoundException {
        // The connector is stored before the closed check, so it stays set even when this throws.
        // The throw makes a CallbackConnector built on an already closed callback fail.
        fConnector = notification;
        if (fClosed) {
            throw new EndpointNotFoundException();
        }
    }


    /**
     * Returns the connector registered for this callback, or null if none has been set.
     */
    CallbackConnector<T> getConnectorCloseNotification() {
        return fConnector;
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.ICloseable#close()
     */
    @Override
    public synchronized void close() {
        if (fClosed) {
            return;
        }
        // Exactly one side is told. With an endpoint (this was serialized), closing it sends a
        // close message to the remote pipe. Otherwise the local connector is told through
        // clientClosing().
        fClosed = true;
        if (fEndpoint != null) {
            fEndpoint.close();
            fEndpoint = null;
        } else if (fConnector != null) {
            fConnector.clientClosing();
        }
    }

    public synchronized boolean isClosed() {
        return fClosed;
    }

    /**
     * Called when the CallbackConnector is being closed, this call
     * will notify the associated CallbackHandler.
     */
    void connectorClose() {
        // The flag is set under the lock but the handler runs outside it. Only the first of
        // close() and connectorClose() goes through, so closing() reaches the handler at most
        // once.
        synchronized (this) {
            if (fClosed) {
                return;
            }
            fClosed = true;
        }
        try {
            if (fCallbackHandler != null) {
                fCallbackHandler.closing();
            }
        } catch (ConnectionException e) {
            //we don't have anything we can do here so just eat the exception
            //and continue
        }
    }

    final Address getRemotePipeAddress() {
        return fPipeAddress;
    }


    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Only the address travels. A deserialized copy has no PostOffice, handler or interface,
        // so getHandler() returns null on it.
        fPipeAddress = (Address) in.readObject();
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public synchronized void writeExternal(ObjectOutput out) throws IOException {
        // A deserialized copy passed on again writes the address it received, so every copy points
        // at the one original endpoint.
        if (fPostOffice == null && fPipeAddress != null) {
            out.writeObject(fPipeAddress);
            return;
        }
        // The endpoint is created on the first serialization and reused after that, so all
        // serialized copies share one pipe address.
        if (fEndpoint == null) {
            try {
                fEndpoint = new LocalAsyncMessagePipeEndpoint<T>(
                        fPostOffice,
                        fCallbackInterface,
                        fCallbackHandler);
            } catch (InvalidIsengardInterface e) {
                throw new UnexpectedExceptionError(e);
            }
        }
        out.writeObject(fEndpoint.getPipeAddress());
        // Serializing after close still writes an address, but the endpoint is closed at once so
        // it does not outlive the close.
        if (fClosed) {
            fEndpoint.close();
            fEndpoint = null;
        }
    }

    /**
     * Inner class so that a pipe close reaches the enclosing Callback.
     */
    private class LocalAsyncMessagePipeEndpoint<T> extends AAsyncMessagePipeEndpoint<T> {
        public LocalAsyncMessagePipeEndpoint(PostOffice po, Class<T> clazz, IMessagePipeData handler)
                throws InvalidIsengardInterface {
            super(po, clazz, handler);
        }

        /*
        * (non-Javadoc)
        *
        * @see com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint#onPipeClosed()
        */
        @Override
        protected void onPipeClosed() {
            // Replaces the default notification: the Callback is marked closed and its handler's
            // closing() runs, once only.
            connectorClose();
        }
    }

    /* (non-Javadoc)
    * @see java.lang.Object#finalize()
    */
    @Override
    protected void finalize() throws Throwable {
        // Closes an endpoint that was never closed explicitly, so its mailbox is released.
        if (fEndpoint != null) {
            fEndpoint.close();
            fEndpoint = null;
        }
    }

    /**
     * True only after serialization and before close.
     */
    boolean hasEndpoint() {
        if (fEndpoint != null) {
            return true;
        }
        return false;
    }


}
