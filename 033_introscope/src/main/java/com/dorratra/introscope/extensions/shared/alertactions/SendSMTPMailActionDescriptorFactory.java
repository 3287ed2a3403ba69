/*
 * Creates, clones and renames SendSMTPMailActionDescriptor objects for the descriptor framework,
 * and is the factory each such descriptor returns from getDescriptorFactory. Every working method
 * forwards to one descriptor constructor, so validation and field copying happen there. Both
 * wrapping variants always throw UnimplementedException.
 */
package com.dorratra.introscope.extensions.shared.alertactions;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ILocalizedBundledDescriptorFactory;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

public class SendSMTPMailActionDescriptorFactory implements ILocalizedBundledDescriptorFactory<SendSMTPMailActionDescriptor>{

    /**
     * Construct a basic SendSMTPMailActionDescriptor
     * @throws ESEDescriptorException
     */
    public SendSMTPMailActionDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException{
        // The descriptor gets placeholder sender, recipient and SMTP host values with short
        // messages off; being non-empty, they pass the active-descriptor check.
        return new SendSMTPMailActionDescriptor(bootstrapDescriptor);
    }

    /**
     * Complex wrapper creation is unimplemented.
     *
     * @throws UnimplementedException
     */
    public SendSMTPMailActionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException{
        throw new UnimplementedException();
    }


    /**
     *
     * @throws UnimplementedException
     */
    public SendSMTPMailActionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
                                                                 SendSMTPMailActionDescriptor descriptorToClone,
                                                                 Object constructToWrap, boolean setInitiallyActiveFromClone)
                                                                    throws ESEDescriptorException, BadlyFormedNameException {
        throw new UnimplementedException();
    }


    public SendSMTPMailActionDescriptor cloneDescriptor(SendSMTPMailActionDescriptor originalDescriptor) {
        // Uses the package-private copy constructor, which copies sender, recipient, host and the
        // short-message flag without rerunning the empty-field check.
        return new SendSMTPMailActionDescriptor(originalDescriptor);
    }


    public SendSMTPMailActionDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor,
                                                            SendSMTPMailActionDescriptor descriptorToClone)
                                                                throws ESEDescriptorException {
        // Reruns the empty-field check against the new bootstrap descriptor: an original with an
        // empty recipient clones fine when the new descriptor is not individually active, but
        // throws ESEDescriptorException when it is.
        return new SendSMTPMailActionDescriptor(boostrapDescriptor, descriptorToClone);
    }


    public SendSMTPMailActionDescriptor getRenamedDescriptor(LocalizedStringMap newName, SendSMTPMailActionDescriptor originalDescriptor)
            throws BadlyFormedNameException {
        // Only the new name can fail here, via BadlyFormedNameException; the mail settings are
        // copied unchecked.
        return new SendSMTPMailActionDescriptor(newName, originalDescriptor);
    }
    
   public SendSMTPMailActionDescriptor getRenamedDescriptor(String newName, SendSMTPMailActionDescriptor originalDescriptor)
           throws BadlyFormedNameException {
       // Same as the map-based rename, but the plain string name goes to the descriptor's String
       // constructor.
       return new SendSMTPMailActionDescriptor(newName, originalDescriptor);
   }
}
