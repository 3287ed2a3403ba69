package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.CheckedThrowableMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.message.UncheckedThrowableMessage;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.MethodResultMessage;
import com.dorratra.isengard.messageprimitives.TimeoutConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.io.CannotDeserializePlaceholderException;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * This is the information that is needed by the client of a Message Service.
 * This has the reflection necessary to create and serve method calls. The
 * MessageService calls this invocation handler to actually do the method
 * calls in it's Mailbox at the other end.
  */
public class MessageServiceClient<T> extends AAsyncMessageServiceClient
    implements InvocationHandler
{
    private static Module sModule = new Module("MessageServiceClient");
    public static final long kDefaultTimeoutValue = 600000;	// ten minutes

    static {
        long replyTimeOut = 0;
        try
        {
            String replyTimeOutStr = System.getProperty("wily.MessageReplyTimeOut");
            if(replyTimeOutStr!=null)
                replyTimeOut = Long.parseLong(replyTimeOutStr);
        }
        catch(Exception e)
        {
            //ignore
        }
        if(replyTimeOut>0)
            sReplyTimeout = replyTimeOut;
        else
            sReplyTimeout = kDefaultTimeoutValue;
    }
    /**
     * A MessageServiceClient binds to a specific interface and a actual Message
     * Service. It acts as a proxy on the client side, sending method calls to
     * the given service and handling return/exceptions.
     *
     * This constructor uses the default reply timeout (kDefaultTimeoutValue unless
     * wily.MessageReplyTimeOut is set) on the lower level reply in sendRequest.
     *
     * @throws IllegalServiceAccessException 
     */
    public MessageServiceClient(PostOffice po, Class<T> interfaceClass, Address service) throws IllegalServiceAccessException
    {    
        this(po, interfaceClass, service, sReplyTimeout, null);
    }
    
    /**
     * This is the debug version that allows the client to determine the amount of time we wait for a response
     * from the server
     * @param po
     * @param interfaceClass
     * @param service
     * @param replyTimeoutCallback
     * @throws IllegalServiceAccessException
     */
    public MessageServiceClient(PostOffice po, Class<T> interfaceClass, Address service, IMessageReplyTimeout replyTimeoutCallback) throws IllegalServiceAccessException
    {
    	this(po, interfaceClass, service, sReplyTimeout, replyTimeoutCallback);
    }
    

    /**
     * This constructor lets the user set the timeout to dictate how long sendRequest will
     * wait on a reply.
     */
    public MessageServiceClient(PostOffice po, Class<T> interfaceClass, Address service, long waitTimeout) throws IllegalServiceAccessException
    {
    	this(po, interfaceClass, service, waitTimeout, null);
    }
    
    
    /**
     * In this case we are hiding the constructor because we want to make sure that if there is someone
     * who wants to debug timeout, then they must also tell us how long they will wait.
     * @param po
     * @param interfaceClass
     * @param service
     * @param waitTimeout
     * @param replyTimeoutCallback
     * @throws IllegalServiceAccessException
     */
    private MessageServiceClient(PostOffice po, Class<T> interfaceClass, Address service,long waitTimeout, IMessageReplyTimeout replyTimeoutCallback )throws IllegalServiceAccessException 
    {
        super(po, service);
        fTimeout = waitTimeout;
        fReplyTimeout = replyTimeoutCallback;
        this.fInterface = interfaceClass;
        fInterfaceVersion = InterfaceUtilities.getInterfaceVersion(interfaceClass);
        fCompressed = IIsengardCompressed.class.isAssignableFrom(interfaceClass);
    }

    /**
     * Close this client.  This closes the mailbox and may notifies any thread waiting for
     * results from a remote call.
     * 
     * <p>Sample cases where this may be desirable are when the application shuts down.
     * If threads are blocked waiting for a call to return and if this method is not called,
     * then the application will not terminate.  Another example is when the postoffice is closed.
     * The mailbox is not properly registered until after connection with the postoffice is
     * initialized.
     * <p>
     * This method sends a messageUndeliverableMessage to notify threads that are blocked waiting for
     * and any remote call that has not returned yet.
     * 
     */
    @Override
    public void close()
    {
    	String s = "closing MessageServiceClient for "+fInterface+" ; hashcode == "+hashCode();
    	Throwable t = new RuntimeException(s);
    	MessageUndeliverableMessage m = new MessageUndeliverableMessage(s, t);
    	receiveReply(m);
    	super.close();
    }
    
    /**
     * This returns a proxy object of type specified in the MessageServiceClient
     * constructor. When method calls on that object occur, this MessageServiceClient
     * acts as invocation handler.
     */
    public T proxyInterface()
    {
        Object handler = getServiceAddress().getInvocationHandler();
        Class<T> clazz = getInterface();
        if (handler != null) {
            return clazz.cast(handler);
        } else {
            T result = clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(),
                    new Class[] {clazz},
                    this));
            this.getPostOffice().registerCloseOnWeakReference(this, result);
            return result;
        }
    }
    
    
    /**
     * Returns the interface. This is used for invoking methods on the
     * remote server.
     *
     * @return The interface
     */
    public final Class<T> getInterface() {
        return this.fInterface;
    }
    
    /**
     * This blocks for a response the the given high-level request. This
     * is used by sendRequest to implement request/reply semantics.
     * 
     * We are setting is notified to handle spurious signals
     *
     */
    public Object sendRequest(AMessage request) throws Throwable
    {
        short sequenceNumber;
        synchronized (this) {
            fReplyMessage = null;
            sequenceNumber = this.sendRequestAsync(request);
        }
        
        if (!blockOnResponse(request)) {
        	throw new TimeoutConnectionException(MessageFormat.format("Service call to host {0} timed out after {1} ms {2} threadname {3}",request.getRemoteHost(), Long.toString(fTimeout), request, Thread.currentThread().getName() ));
        }
 
        
        if (fReplyMessage instanceof MessageUndeliverableMessage) {
            throw new MessageUndeliverableException(((MessageUndeliverableMessage)fReplyMessage).getReason(),
                ((MessageUndeliverableMessage)fReplyMessage).getException());
        
        } else if (fReplyMessage instanceof CheckedThrowableMessage) {
        	Throwable th = ((CheckedThrowableMessage)fReplyMessage).getThrowable();
        	/* if the datatype exception is caused by a CannotDeserializePlaceholderException 
        	 * the connection is hosed else the connection is still alive.  */
        	if (th instanceof CannotDeserializePlaceholderException ){
        		throw new ConnectionException(th);
        	}
            throw th;
            
        } else if (fReplyMessage instanceof UncheckedThrowableMessage) {
        	
        	Throwable rt = ((UncheckedThrowableMessage)fReplyMessage).getThrowable();
            String msg = java.text.MessageFormat.format(
            		"Exception: {0} calling method: {1}", 
            		rt, request);
            getFeedbackChannel().error(sModule, msg, new ConnectionException(rt).fillInStackTrace());
            throw new ConnectionException(rt);
        } else {
            if (fReplyMessage.getSequenceNumber() != sequenceNumber) {
                // TODO This isn't an exception but it's too severe a condition to ignore. 
                getFeedbackChannel().error(sModule, 
                    "System running slowly. Received out of sequence reply: "+
                    fReplyMessage);
                return null;
            } else {
                // This is the exciting, correct condition
                Object result = ((MethodResultMessage)fReplyMessage).getResult();
                fReplyMessage = null;
                return result;
            }
        }
    }
    
    /**
     * Block on the object's monitor till the response has arrived.
     * returns true if we got a response, false if we timed out.
     * @return
     * @throws MessageUndeliverableException 
     * @throws TimeoutConnectionException 
     */
    private boolean blockOnResponse(AMessage request) throws MessageUndeliverableException, TimeoutConnectionException
    {
        long timeout;
        boolean messageLogged = false; // If we've already logged a message about didn't getting a reply
        synchronized (this) {
            // recheck - don't want to miss the Message Reply
            if (null != fReplyMessage) {
            	fIsNotified = false;
                return true;
            }
            long start;
            try {
                start = MasterClock.currentTimeMillis();
                while(true) {
                    // If the post office is closed, then this thread will never be notified.
                    // So we need to raise an exception and close the mailbox so we don't leak this thread.
                    // We will end this while loop too.
                    PostOffice po = getPostOffice();
                    synchronized(po)
                    {
                        if(po.isClosed())
                        {
                            this.close();
                            getFeedbackChannel().warn("Waiting on a closed postOffice. Closing the mailbox registered to a dead postoffice...");
                            throw new MessageUndeliverableException("Waiting on a closed postOffice. Closing the mailbox registered to a dead postoffice...");
                        }
                    }
                    
                    timeout = (fReplyTimeout == null ? fTimeout : fReplyTimeout.getNextTimeout());
                    if(timeout>=0)
                        this.wait(timeout);
                    if (fIsNotified || null != this.fReplyMessage) {
                        break;
                    }
                    else if((fReplyTimeout == null) && (0 <= timeout)) {
                        if(MasterClock.currentTimeMillis() > start+timeout) {
                            getFeedbackChannel().warn("Waited "+timeout+" ms "+
                                    "But did not receive the response for " +
                                    "the message "+request+" "+
                                    "from address "+request.getSourceAddress()+" " +
                                    "to service address " + getServiceAddress() + " "+
                                    "from thread " + Thread.currentThread().getName() + 
                                    " -- We will not wait any longer");
                            this.close();
                            throw new TimeoutConnectionException(MessageFormat.format("Service call to host {0} timed out after {1} ms {2} threadname {3}",request.getRemoteHost(), Long.toString(timeout), request, Thread.currentThread().getName() ));

                        }
                    }
                    else if(timeout<0)
                    {
                        //XXX: Timeout might have been changed to a negative value during the wait,
                        //If that is the case we bail out too
                        getFeedbackChannel().warn("Not waiting for response for " +
                            "the message "+request+" "+
                            "from address "+request.getSourceAddress()+" " +
                            "to service address " + getServiceAddress() + " "+
                            "from thread " + Thread.currentThread().getName());
                        this.close();
                        throw new TimeoutConnectionException(MessageFormat.format("Service call to host {0} timed out after {1} ms {2} threadname {3}",request.getRemoteHost(), Long.toString(timeout), request, Thread.currentThread().getName() ));
                    }
                    if ((0 <= timeout) && (MasterClock.currentTimeMillis() > start+timeout)) {
                    	// This returns a new value of start in case the callback wishes to increase the time between calls
                    	// this is for debugging heavyload conditions.
                    	start = MasterClock.currentTimeMillis();
                    }
                    if(!messageLogged)
                    {
                        messageLogged = true;
                    
                        getFeedbackChannel().warn("Waited "+timeout+" ms "+
                                "But did not receive the response for " +
                                "the message "+request+" "+
                                "from address "+request.getSourceAddress()+" " +
                                "to service address " + getServiceAddress() + " "+
                                "from thread " + Thread.currentThread().getName() + 
                                " -- We will keep waiting and don't log further messages until we receive the reply or time out");
                    }
                }
                
                // So we don't return false (timed out) because we haven't waited
                // for timeout ms.  We may have waited longer than timeout ms, but we did
                // wait at least that amount and presumably we got a response.
                if(messageLogged)
                {
                    getFeedbackChannel().warn("Got the response for " +
                           "the message "+request+" "+
                           "to address "+getAddress() + " " +
                           "service address " + getServiceAddress() + " "+
                           "from thread " + Thread.currentThread().getName());
                }            	
            	fIsNotified = false;
                return (null != this.fReplyMessage);
            } catch (InterruptedException ie) {
                this.close();
                throw new MessageUndeliverableException("Caller thread interrupted", ie);
            }
        }
    }
    
    /**
     * This is executed in the receipt thread from the Mailbox
     */
    @Override
    protected void receiveReply(AMessage message)
    {
        synchronized(this) {
        	fIsNotified = true;
            fReplyMessage = message;
            this.notify();
        }
    }

    /**
     *  This is the invocation handler for the proxy object.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        // The invocationLock is needed because this method needs to block until the return value is received.
        // Two threads can call invoke on the same instance of this class. One thread must set 
        // fReplyMessage to null, send a request message, and wait for the other to complete.  The next time the
        // other thread calls invoke, it can set fReplyMessage to null cause the first to never return.
        synchronized(fInvocationLock)
        {
            com.dorratra.isengard.message.AMessage messageServiceCallMessage;
            if (fCompressed)
                messageServiceCallMessage = new CompressedMessageServiceCallMessage(method, fInterfaceVersion,
                        args);
            else
                messageServiceCallMessage = new MessageServiceCallMessage(method, fInterfaceVersion, 
                        args);
            return this.sendRequest(messageServiceCallMessage);        
        }
    }
    
    private Object fInvocationLock = new Object();
    
    private final long fTimeout;   // the time till we wait for a response
    private final IMessageReplyTimeout fReplyTimeout;  // the retrigger we wait for a response
    
    /**
     * The response to a request. This must get set by an extern thread.
     */
    private AMessage fReplyMessage;
    
    /**
     * This is set to check for spurious signals from wait.
     */
    private boolean fIsNotified = false;
    
    private final Class<T> fInterface;
    
    /**
     * The method mapping version number for the given interface.
     */
    private int fInterfaceVersion;
    
    /**
     * Used to determine whether compressed method calls should be sent. Note that
     * the user defined interface must be tagged with IIsengardCompressed.
     */
    private boolean fCompressed;
    
    private static long sReplyTimeout;
}
