/*
 * Keeps one message subscriber per matching stream for a bean. An inner availability subscription,
 * driven by a query pattern, calls subscribeTo when a stream appears and unsubscribeFrom when it
 * goes away, and each subscriber delivers that stream's messages to the shared call handler. The
 * map from stream to subscriber is the shared state, guarded by locking on the map itself. The
 * constructor activates the availability subscription, and close tears down both it and every
 * stream subscriber.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

/**
 *  Manager of subscriptions for stream methods on a bean
 */
class DynamicBeanSubscription
{
    private static Module sModule = new Module("BeanStreamSubscription");
    private final IMessageStream fCallHandler;
    private final AIsengardBean fBean;
    private final Map<StreamSpecifier,MessageStreamSubscriber> fSubscriptions;
    private final PostOffice fPostOffice;
    private final BeanStreamSubscription fStreamSubscription;
    private final IModuleFeedbackChannel fFeedback;
    
    /*
     * Does a subscription to all the matching containers for stream dependencies.
     * When new streams are available, create the message receiver and subscription 
     * and start delivering messages
     */
    DynamicBeanSubscription(PostOffice po, IMessageStream handler, AIsengardBean bean, String query) 
    throws QuerySyntaxException, ConnectionException
    {
        fCallHandler = handler;
        fPostOffice = po;
        fBean = bean;
        fSubscriptions = new HashMap<StreamSpecifier,MessageStreamSubscriber>();

        // Start our stream subscriptions
        fFeedback = po.getFeedbackChannel();
        fStreamSubscription = new BeanStreamSubscription(po, query);
        // Activation is a separate step taken after every field is set, since availability
        // callbacks use fSubscriptions, fPostOffice and fCallHandler.
        fStreamSubscription.subscribe();
    }
    
    /*
     * Close the subscriptions, and not just the receivers/
     */
    void close()
    {
        // Closes the availability subscription, then every per-stream subscriber, and empties the
        // map so a later call finds no subscriber to close again.
        fStreamSubscription.close();
        for (MessageStreamSubscriber sub : fSubscriptions.values())
            sub.close();
        fSubscriptions.clear();
    }
    
    /*
     * subscribe to a specific stream - if we aren't subscribed already.  
     */
    private void subscribeTo(StreamSpecifier stream, IMessageStream callHandler) 
    {
        // Locking the map makes the contains-check and put atomic with respect to unsubscribeFrom,
        // so one stream never gets two subscribers.
        synchronized (fSubscriptions)
        {
            if (!fSubscriptions.containsKey(stream))
            {
                try
                {
                    MessageStreamSubscriber sub = new MessageStreamSubscriber(fPostOffice);
                    sub.subscribeTo(stream.getStreamAddress(), callHandler);
                    // The subscriber is recorded only after subscribeTo succeeds. On
                    // ConnectionException the stream stays absent from the map, so a later
                    // availability callback for it tries again instead of being skipped as a
                    // duplicate.
                    fSubscriptions.put(stream,sub);
                }
                catch (ConnectionException e)
                {
                    // eat it
                }
            }
         }
    }

    /*
     * Unsubscribe from a stream
     */
    private void unsubscribeFrom(StreamSpecifier stream, IMessageStream callHandler)
    {
        synchronized (fSubscriptions)
        {
            // Removing an absent stream returns null and does nothing, so a departure reported for
            // a stream whose subscription failed is harmless.
            MessageStreamSubscriber sub = fSubscriptions.remove(stream);
            if (sub != null)
                sub.close();
        }
    }

    /**
     * Subclass to publish availability of streams
     */
    private class BeanStreamSubscription extends AStreamSubscription
    {
        public BeanStreamSubscription(PostOffice po, String matchingPattern)
        {
            super(po, matchingPattern);
        }

        public void subscribe() throws QuerySyntaxException, ConnectionException
        {
            activateSubscription();
        }

        @Override
        protected void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties)
        {
            if (getFeedbackChannel().isTraceEnabled())
                getFeedbackChannel().trace(sModule,"DynamicBeanSubscription available:" + stream.getStreamName() + " for bean " + fBean.toString());
           // Every stream is subscribed with the same fCallHandler, so messages from all matching
           // streams reach one handler.
           subscribeTo(stream, fCallHandler);
        }

        @Override
        protected void streamWentAway(StreamSpecifier stream, RegistryEntry properties)
        {
            if (getFeedbackChannel().isTraceEnabled())
                getFeedbackChannel().trace(sModule,"DynamicBeanSubscription available:" + stream.getStreamName() + " for bean " + fBean.toString());
            unsubscribeFrom(stream, fCallHandler);
        }
    }

}
