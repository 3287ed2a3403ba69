package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.CheckedThrowableMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.message.UncheckedThrowableMessage;
import com.dorratra.isengard.messageprimitives.CompressedMethodResultMessage;
import com.dorratra.isengard.messageprimitives.InterfaceValidationUtilities;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MethodCallMessage;
import com.dorratra.isengard.messageprimitives.MethodCallUtilities;
import com.dorratra.isengard.messageprimitives.MethodResultMessage;
import com.dorratra.isengard.messageprimitives.UnexpectedMessageError;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.MailboxInUseException;
import com.dorratra.isengard.postoffice.MessageUndeliverableMessage;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * This forms the basis of a high-level Message Service component. It
 * serves method calls received as messages by invoking them on the
 * registered invocation handler and sending back the result.
 * 
 * Also provides access restriction by security groups.
 */
public class MessageService<T> extends Mailbox
{
    private static final Module sModule = new Module("MessageService");
    
    public MessageService(PostOffice po)
    {
        super(po);
    }
    
    public MessageService(PostOffice po, int mailboxNumber) throws MailboxInUseException
    {
        super(po, mailboxNumber);
    }
        
    public void initialize(Class<T> serviceInterface,
            IMessageService serviceIntanceHandler) 
        throws InvalidIsengardInterface
    {
        InterfaceValidationUtilities.validateInterface(serviceInterface, IMessageService.class);
        if (IIsengardCompressed.class.isAssignableFrom(serviceInterface))
            fCompressed = true;
        fServiceInterface = serviceInterface;
        this.setInvocationHandler(serviceIntanceHandler);
    }
    
    public Class<T> getServiceInterface()
    {
        return fServiceInterface;
    }
        
    public MessageServiceInfo getServiceInfo()
    {
        return new MessageServiceInfo(this.getAddress(),
                "Unknown",
                new HashMap());
    }
    
    public final void allowAllGroupsToAccess()
    {
        this.setGroupAccess(Address.kAllGroupsHaveAccess);
    }
    
    public final void setGroupAccess(String[] groups)
    {
        CheckParameter.notEmptyArray("Security Groups", groups);
        this.getAddress().setGroupAccess(groups);
    }
    
    private void handleMethodCallMessage(MethodCallMessage amessage)
    {
        AMessage reply = attemptMethodCall(amessage);
        reply.setSequenceNumber(amessage.getSequenceNumber());
        reply.setLowLatency();                // allows some backup queuing, but should not block
        reply.setHubShouldDirectDeliver(true);
        reply.setDeliverIfClosed(true);
        try {
            sendMessage(reply, amessage.getSourceAddress());
        } catch (MessageUndeliverableException e) {
            // If the client has terminated the MessageService then we should ignore this
        }
    }
    
    @Override
    public final void receiveMessage(AMessage message)
    {
        if (message instanceof MethodCallMessage)
            handleMethodCallMessage((MethodCallMessage) message);
        else {
            if (message instanceof MessageUndeliverableMessage) {
                // Undeliverable notices are ignored
            } else {
                // The name service should never send us anything else
                throw new UnexpectedMessageError(message);
            }
        }
    }

    /**
     * Execute the method described by this message on the protected service
     * object and return a reply message containing the return value from the 
     * method invocation or the thrown exception.
     * 
     * @param message The message that describes the method and the parameters.
     * @return A reply message containing the result or exception.
     */
    private AMessage attemptMethodCall(MethodCallMessage message)
    {
        AMessage reply;
        try {
            Object result = MethodCallUtilities.callInterface(getInvocationHandler(), message);
            if (fCompressed)
                reply = new CompressedMethodResultMessage(result);
            else
                reply = new MethodResultMessage(result);
        } catch (InvocationTargetException ite) {
            // The method threw an exception, we need to get and send back
            reply = new CheckedThrowableMessage(ite.getTargetException());
        } catch (Throwable t) {
            if (t instanceof RuntimeException || t instanceof Error) {
                // There was a non-method-thrown exception, but it was a runtime exception
                // such as NullPointerException which is not a checked exception.
                String msg = java.text.MessageFormat.format(
                    "Exception: {0} calling method: {1}", 
                    t, message);
                if (getFeedbackChannel().isDebugEnabled(sModule)) {
                    getFeedbackChannel().debug(sModule, msg, t);
                } else {
                    getFeedbackChannel().error(sModule, msg);
                }
                reply = new UncheckedThrowableMessage(t);
                // Unfortunately, we _will_ send this back so that the recipient
                // will know that there was a problem serving the request. This 
                // is better than nothing, but very unfortunate.
            } else {
                // All Checked Exceptions
                reply = new CheckedThrowableMessage(t);
            }
        } 
        return reply;
    }
    
    public static final String kDefaultMessageServiceContext = "/service/";
    public static final String kRegistryInterfaceProperty = "Interface";
    
    
    private Class<T> fServiceInterface;
    
    /**
     * Used to determine whether compressed result messages should be sent. Note that
     * the user defined interface must be tagged with IIsengardCompressed, not
     * the MessageService itself.
     */
    private boolean fCompressed;
}
