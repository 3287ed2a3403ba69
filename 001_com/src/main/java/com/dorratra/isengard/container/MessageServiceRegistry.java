package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * A message service registry that builds on top of the message service registry that is in PostOffice.  We
 * keep a cache of registrations to the message registry.  These are added when they are registered.  
 * Once added, any subsequent addition is done immediately.  
 * Also, we have a way to remove a registered message service.
 *
 */
public class MessageServiceRegistry
{
    private PostOffice fPostOffice;
    private List<MessageServiceReference<?>> fRegistrations = new ArrayList<MessageServiceReference<?>>();

    /**
     * Feedback channel
     */
    private IModuleFeedbackChannel fModuleFeedback;

    public MessageServiceRegistry(IModuleFeedbackChannel feedback, PostOffice po)
    {
        fModuleFeedback = feedback;
        fPostOffice = po;
    }

    /**
     * Registration with the registry.  This is used by AIsengardBean to hold on to all of its message
     * registrations
     *
     * @param registration
     * @throws EntryAlreadyExistsException 
     * @throws InvalidIsengardInterface 
     * @throws ConnectionException 
     * @throws InvalidPathException 
     */
    public synchronized <T> IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration<T> registration) throws EntryAlreadyExistsException, 
          ConnectionException, InvalidIsengardInterface, InvalidPathException
    {
        // With no PostOffice the registration is only cached; noticeConnected registers it later.
        // If register throws, the reference is not added to the list.
        MessageServiceReference<T> reference = new MessageServiceReference<T>(registration);
        if (fPostOffice != null)
            register(reference);
        fRegistrations.add(reference);
        return reference;
    }

    protected IModuleFeedbackChannel getModuleFeedback()
    {
        return fModuleFeedback;
    }

    /**
     * @param reference
     */
    private synchronized void removeMessageServiceRegistration(MessageServiceReference<?> reference)
    {
        // References do not override equals, so this removes by identity.
        fRegistrations.remove(reference);
    }

    /**
     * @param ref
     * @throws EntryAlreadyExistsException
     * @throws ConnectionException
     * @throws InvalidIsengardInterface
     * @throws InvalidPathException 
     */
    private <T> void register(MessageServiceReference<T> ref) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException 
    {
        // The registered service is stored on the reference only after registerMessageService
        // succeeds.
        RegisteredMessageService<T> bms = new RegisteredMessageService<T>(fPostOffice);
        bms.registerMessageService(ref.fRegistration);
        ref.fRegisteredMessageService = bms;
    }

    /**
     * When a PostOffice is connected to the system, re-register all the registrations
     * @param po
     */
    protected synchronized void noticeConnected(PostOffice po)
    {
        // Every cached registration is registered again. A failure is logged and the loop
        // continues with the rest.
        fPostOffice = po;
        for (MessageServiceReference<?> ref : fRegistrations)
        {
            try 
            {
                register(ref);
            } 
            catch (IsengardException e) 
            {
                getModuleFeedback().error(e.toString());
                getModuleFeedback().debug(e);
            }
        }
    }

    /**
     * Perform action when PostOffice disconnects
     */
    protected synchronized void noticeDisconnected()
    {
        // Until the next noticeConnected, new registrations are cached but not registered.
        fPostOffice = null;
    }

    /**
     * Declarative reference
     * @param <T>
     */
    private class MessageServiceReference<T> implements IMessageServiceReference 
    {
        final MessageServiceRegistration<T> fRegistration;
        /**
         * Null until registered with a PostOffice; unregister sets it back to null.
         */
        RegisteredMessageService<T> fRegisteredMessageService;

        public MessageServiceReference(MessageServiceRegistration<T> registration)
        {
            this.fRegistration = registration;
        }

        @Override
        public void unregister()
        {
            // Leaving the list first means a later reconnect will not register this reference
            // again. The registered service is then closed if there is one.
            removeMessageServiceRegistration(this);
            if (fRegisteredMessageService != null)
            {
                fRegisteredMessageService.close();
                fRegisteredMessageService = null;
            }
        }
    }
}
