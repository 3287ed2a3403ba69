/*
 * Adapts the stream-availability callbacks of AStreamSubscription by forwarding each new or
 * vanished stream, with its registry properties, to the BeanActivator given at construction. The
 * subscription is activated as soon as it is built.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.service.subscription.stream.AStreamSubscription;

/**
 * Subclass of AStreamSubscription so that it does calls back to BeanActivator
 *
 */
class BeanStreamSubscription extends AStreamSubscription
{
    private final BeanActivator fBean;

    public BeanStreamSubscription (PostOffice po, String matchingPattern, BeanActivator bean) throws QuerySyntaxException, ConnectionException
    {
        super(po, matchingPattern);
        fBean = bean;
        // Activation happens only after fBean is assigned, so any callback that activation
        // delivers finds the activator already set.
        activateSubscription();
    }

    @Override
    protected void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties) 
    {
        fBean.newStreamAvailable(stream, properties);
    }

    @Override
    protected void streamWentAway(StreamSpecifier stream, RegistryEntry properties) 
    {
        fBean.streamWentAway(stream, properties);
    }

}
