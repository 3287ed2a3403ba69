package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.Module;

/**
 * This is a gathered bit of functionality for low level client
 * services attached to a mailbox. This will typically be used as
 * a superclass to high level constructs like request/reply communication.
 * 
 * This class takes care of the group access checks and 
 * sequence number generation for requests going out to a high
 * level service.
 * 
 * This is a client endpoint for a service at present, not a server.
  */
public abstract class AAsyncMessageServiceClient extends Mailbox
{
    private static Module sModule = new Module("AAsyncMessageServiceClient");

    private short fSequenceNumber = 0;
    
    private Address fServiceAddress;

    /**
     * @param po
     * @throws IllegalServiceAccessException 
     */
    public AAsyncMessageServiceClient(PostOffice po, Address serviceAddress) throws IllegalServiceAccessException {
        super(po);
        
        setServiceAddress(serviceAddress);
    }

    /**
     * Call this as soon as you know the given address. In particular,
     * if you do a back-end lookup where you can't give an effective timeout
     * for the lookup, then cal this with null then close the mailbox. Then,
     * when you discover the address, call this with it.
     * @param address
     * @throws IllegalServiceAccessException 
     */
    public void setServiceAddress(Address address) throws IllegalServiceAccessException
    {
        if (null != address)
        {
            closeOnPODisconnect(address.getPostOffice());
            this.fServiceAddress = address;
        }
        // In this case, we need to close the mailbox and re-open it later when a new address is found
        
        checkPermissions();
    }
    
    private void checkPermissions() throws IllegalServiceAccessException
    {
        String hubName = this.getPostOffice().getPostOfficeHub().getHubName();
        if (hubName.startsWith("Server"))
            return;
        
        if (null == fServiceAddress)    // Address not yet known; checked when it is set
            return;
        
        String[] groups = fServiceAddress.getGroupAccess();
        
        if ((null != groups) &&
                (groups[0].equals("*")))    // All groups can access
            return;

        if (null != groups)
            for (String group : groups)
            {
                if (hubName.startsWith(group))
                    return;
            }
        getFeedbackChannel().warn(sModule, "Illegal Service Access attempted to remote service at address " + fServiceAddress);
        throw new IllegalServiceAccessException("Illegal Service Access");    // XXX NEED TO MESSAGE SERVICE CLIENT HERE
    }
    
    public Address getServiceAddress()
    {
        return this.fServiceAddress;
    }

    /**
     * Send an asynchronous message, stamping the request with a new,
     * compressed sequence number. The message will be sent low latency,
     * so it should be a short message in an immediate-reponse situation.
     * @throws MessageUndeliverableException 
     */
    public short sendRequestAsync(com.dorratra.isengard.message.AMessage request) throws MessageUndeliverableException
    {
        request.setSequenceNumber(fSequenceNumber);
        request.setLowLatency();
        sendMessage(request, fServiceAddress);
        return fSequenceNumber++;
    }
    
    /**
     * This will forward along any reply message received,
     * passing it as a general AMessage since it could be
     * a variety of things. The sequence number needs to
     * be inspected and then the payload needs to be cast.
     *
     * This currently expects that all the replies will come back in order 
     * for the synchronous methods that are implemented with sendRequest. 
     * The MessageService will guarantee that and we should wait long enough,
     * but there is a timeout.
     */
    @Override
    public void receiveMessage(AMessage message)
    {
        receiveReply(message);
    }

    /**
     * Override this and do something different.
     */
    protected abstract void receiveReply(AMessage reply);
}
