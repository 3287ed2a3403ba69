package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.CompressedMethodCallMessage;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.InterfaceValidationUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.messageprimitives.UnexpectedMessageError;
import com.dorratra.isengard.messageprimitives.service.IIsengardCompressed;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A pipe is an interface to pass messages to another object in such a way that
 * only one endpoint can communicate with the pipe.
 * <p>
 * In order to use and PipeEndpoint object you must call
 * {@link AAsyncMessagePipeEndpoint#getPublisher()} and pass the return value to
 * the associate half
 * <p>
 * <b>Note: Objects of this class should always be closed to prevent resource
 * leaks.</b>
 */
public class AAsyncMessagePipeEndpoint<T> extends Mailbox implements InvocationHandler {
    private static Module sModule = new Module("AAsyncMessagePipeEndpoint");

    /**
     * initialize() sets kOpen. A received close sets kClosing. close() always ends in kClosed. The
     * no-arg constructor leaves 0, which matches none of these.
     */
    private static final int kCreated = 1;
    private static final int kOpen = 2;
    private static final int kClosing = 3;
    private static final int kClosed = 4;

    private int fState;
    private Address fConnectedTo;
    private T fPublisherInterface;
    private IMessagePipeData fMethodHandler;
    private boolean fTraceMessages;

    private int fInterfaceVersion;
    private boolean fCompressed;

    //Treat these sequence numbers as wrapping
    private short fWriteSequenceNumber;
    private short fReadSequenceNumber;
    private LinkedList<AMessage> fOutOfSequenceList;

    /**
     * This constructor is for internal use to allow for de-serialization.
     * DO NOT USE IN APPLICATION CODE.  Objects constructed this way are not
     * initialized.
     */
    public AAsyncMessagePipeEndpoint() {
    }

    /**
     * Creates a pipe endpoint with the corresponding pipe interface that will
     * notify the given callbackHandler of interface method calls.
     */
    public AAsyncMessagePipeEndpoint(PostOffice po, Class<T> pipeInterface, IMessagePipeData callHandler)
            throws InvalidIsengardInterface {
        super(po);
        initialize(pipeInterface, callHandler);
    }

    /**
     * Creates a pipe endpoint with the corresponding pipe interface.
     * The subclass itself must implement {@link IMessagePipeData}.
     * 
     * @throws InvalidIsengardInterface
     * 
     * @throws UnexpectedExceptionError
     *             if the subclass does not implement
     *             {@link IMessagePipeData}.
     */
    public AAsyncMessagePipeEndpoint(PostOffice po, Class<T> pipeInterface) throws InvalidIsengardInterface {
        super(po);

        try {
            initialize(pipeInterface, (IMessagePipeData) this);
        } catch (ClassCastException e) {
            //Programmer error
            getFeedbackChannel().error(sModule,
                    "The class " + this.getClass() + " must implement the interface IMessagePipeData");
            throw new UnexpectedExceptionError(e);
        }
    }

    /**
     * Validates the pipe interface, creates the publisher proxy and opens the endpoint.
     * 
     * @throws InvalidIsengardInterface
     */
    private void initialize(Class<T> pipeInterface, IMessagePipeData callHandler) throws InvalidIsengardInterface {
        InterfaceValidationUtilities.validateInterface(pipeInterface, IMessagePipeData.class);
        fInterfaceVersion = InterfaceUtilities.getInterfaceVersion(pipeInterface);

        // Every call on the publisher proxy lands in invoke().
        fPublisherInterface = pipeInterface.cast(Proxy.newProxyInstance(pipeInterface.getClassLoader(),
                new Class<?>[] { pipeInterface }, this));
        setInvocationHandler(callHandler);
        fMethodHandler = callHandler;

        // Pipe interfaces extending IIsengardCompressed send CompressedMethodCallMessage.
        fCompressed = IIsengardCompressed.class.isAssignableFrom(pipeInterface);

        // Open before any peer is known. invoke() asserts a peer exists, so calls must wait for a
        // connect or an incoming open message.
        fState = kOpen;

    }

    /**
     * Connects this endpoint to the endpoint at the given address.
     * 
     * @throws EndpointNotFoundException
     */
    public final void connectToPipeEndpoint(Address connectTo) throws EndpointNotFoundException {
        // The peer learns this endpoint's address from the source of the open message.
        fConnectedTo = connectTo;
        closeOnPODisconnect(fConnectedTo.getPostOffice());
        PipeOpenMessage open = new PipeOpenMessage();
        try {
            sendMessage(open, fConnectedTo);
        } catch (MessageUndeliverableException e) {
            throw new EndpointNotFoundException();
        }
    }

    /**
     * Returns the publisher interface for the pipe's message handler. Will
     * return null if constructor with no pipe interface is used.
     */
    public final T getPublisher() {
        return fPublisherInterface;
    }

    /**
     * Set whether or not the endpoint supports tracing of call messages.
     */
    public void setShouldTrace(boolean shouldTrace) {
        fTraceMessages = shouldTrace;
    }

    /**
     * Returns the pipes address.
     */
    public final Address getPipeAddress() {
        return getAddress();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     * java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        int state;
        Address connectedTo;
        short sequenceNumber;
        
        // State, peer and sequence number are read together so concurrent callers get distinct,
        // consecutive numbers. A number is taken only when the endpoint is open with a known peer;
        // if the call then fails to go out, the endpoint is closed.
        synchronized(this) {
            state = fState;
            connectedTo = fConnectedTo;
            sequenceNumber = 0;
            if (state == kOpen && connectedTo != null) {
                sequenceNumber = fWriteSequenceNumber++;
            }
        }
        MethodCallMessage message;
        switch (state) {
        case kCreated:
        case kClosing:
        case kClosed:
            throw new PipeNotOpenException();
        case kOpen:
            Assertion.wilyAssert(connectedTo != null);
            if (connectedTo == null) {
                throw new PipeNotOpenException();
            }
            try {
            if (fCompressed) {
                message = new CompressedMethodCallMessage(method, fInterfaceVersion, args);
            } else {
                message = new MethodCallMessage(method, fInterfaceVersion, args);
            }
            
            if (fTraceMessages) {
                message.setShouldTrace();
            }           
            message.setSequenceNumber(sequenceNumber);
            
            sendMessage(message, connectedTo);          
            } catch (Throwable e) {
                close();
                throw e;
            }
            break;
        default:
            break;
        }

        // Calls are one-way. The proxy can only return null, so a pipe method with a primitive
        // return type would get a NullPointerException from the proxy.
        return null;
    }

    /**
     * Closes the pipe endpoint.
     */
    @Override
    public void close() {
        // Swapped under the lock so only the first close sends the close message and closes the
        // mailbox. onPipeClosed() still runs on every call, so handlers must tolerate repeats.
        int state;
        synchronized(this) {
            state = fState;
            fState = kClosed;
        }
        onPipeClosed();
        // Not sent from kClosing, so closing in answer to the peer's close message does not echo
        // one back.
        if (state == kOpen) {
            sendCloseMessage();
        }
        if (state != kClosed) {
            super.close();
        }
    }


    public synchronized boolean isOpen() {
        if (fState == kOpen) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isClosed() {
        // Any state other than open counts as closed, including closing and the uninitialized
        // state.
        if (fState != kOpen) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether or not the endpoint is still open and connected.
     */
    public synchronized boolean isConnected() {
        // Open alone is not enough; a peer must also be known.
        if (isOpen()) {
            if (fConnectedTo != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a close message to the connected endpoint, if any.
     */
    private synchronized void sendCloseMessage() {
        if (fConnectedTo != null) {
            PipeCloseMessage close = new PipeCloseMessage();
            try {
                // The only way this could fail is if the other side of the
                // pipe has already been closed, and in that case we can
                // simply eat the error here.
                sendMessage(close, fConnectedTo);
            } catch (MessageUndeliverableException e) {
            }
        }
    }

    /**
     * This queues out of sequence messages so they can be processed in the
     * correct order.<br>
     * Caller must be synchronized on this.
     */
    private void queueOutOfSequenceMessages(AMessage message) {
        // Unbounded. It holds every early message until the missing ones arrive.
        if (fOutOfSequenceList == null)
            fOutOfSequenceList = new LinkedList<AMessage>();
        fOutOfSequenceList.add(message);
    }

    /**
     * This gets a message with a given sequence number.  If there is none in
     * out of sequence messages then it returns null.
     */
    private AMessage dequeueOutOfSequenceMessages(short sequenceNumber) {
        if (fOutOfSequenceList != null && !fOutOfSequenceList.isEmpty()) {
            Iterator<AMessage> i = fOutOfSequenceList.iterator();
            while (i.hasNext()) {               
                AMessage message = i.next();
                if (message.getSequenceNumber() == sequenceNumber) {
                    i.remove();
                    return message;
                }
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.postoffice.Mailbox#receiveMessage(com.dorratra.isengard.message.AMessage)
     */
    @Override
    public void receiveMessage(AMessage message) {
        // Handlers run one at a time, in sequence order, while holding this endpoint's lock.
        // Example: expected 5, then 7 and 6 arrive and are queued. When 5 arrives, 5, 6 and 7 run
        // in turn, and the next expected number is 8.
        while (message instanceof MethodCallMessage) {
            //If we get an out of sequence message or a message after closing, it will
            //return before we call continue.
            synchronized (this) {
                // A call arriving after close is answered with a close message so the sender
                // stops.
                if (fState != kOpen) {
                    sendCloseMessage();
                    return;
                }

                short incomingSequence = message.getSequenceNumber();
                //If out of sequence, then queue.
                if(incomingSequence != fReadSequenceNumber) {
                    queueOutOfSequenceMessages(message);
                    return;
                }
                fReadSequenceNumber++;

                //Don't let an exception through here as we want
                //to remain open.
                try {
                    MethodCallUtilities.callInterface(fMethodHandler, (MethodCallMessage) message);
                } catch (Throwable e) {
                    IModuleFeedbackChannel fb = getFeedbackChannel();
                    if (e instanceof PipeNotOpenException) {
                        fb.debug(sModule, "Caught exception while handling stream message.", e);
                    } else {
                        if (fb.isDebugEnabled()) {
                            fb.error(sModule, "Caught exception while handling stream message. " + e.toString(), e);
                        } else {
                            fb.error(sModule, "Caught exception while handling stream message. " + e.toString());
                        }
                    }
                }

                //Process any queued message that is now next in sequence.
                message = dequeueOutOfSequenceMessages(fReadSequenceNumber);
                if(message == null) {
                    return;
                }
            }
        }

        // Moving to kClosing first keeps close() from replying with a close message. A close that
        // arrives after our own close is ignored.
        if (message instanceof PipeCloseMessage) {
            synchronized (this) {
                if (fState != kClosed) {
                    fState = kClosing;
                } else {
                    return;
                }
            }
            close();
        } else if (message instanceof PipeOpenMessage) {
            // The sender of the open message becomes the connected endpoint.
            synchronized (this) {
                // Whoever sent the open message becomes the peer. If this endpoint is no longer
                // open, the peer is told at once with a close message.
                Assertion.wilyAssert(fConnectedTo == null);
                fConnectedTo = message.getSourceAddress();
                synchronized(this) {
                    if(fState != kOpen) {
                        sendCloseMessage();
                    } else {
                        return;
                    }
                }
            }
        } else if (message instanceof MessageUndeliverableMessage) {
            // If a message could not be delivered, then we should
            // close.
            close();
        } else {
            // Any other message type is an error.
            throw new UnexpectedMessageError(message);
        }
    }

    /**
     * Called when the pipe is closed. Notifies the method handler if it
     * implements {@link IMessagePipeNotification}.
     */
    protected void onPipeClosed() {
        // Default close notification. Subclasses that override it replace this behaviour.
        if (fMethodHandler instanceof IMessagePipeNotification) {
            ((IMessagePipeNotification) fMethodHandler).pipeClosed();
        }
    }

    @Override
    synchronized public String toString() {
        String result = "Local Address: " + getAddress();
        if (fConnectedTo != null)
            result += ", Remote Address: " + fConnectedTo;
        return result;
    }

}
