/*
 * Creates, clones and renames ShellCommandActionDescriptor objects for the descriptor framework,
 * and is the factory those descriptors return from getDescriptorFactory. Each working method
 * forwards to one descriptor constructor, so the empty-command check and field setup happen there.
 * Both wrapping variants always throw UnimplementedException.
 */
package com.dorratra.introscope.extensions.shared.alertactions;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ILocalizedBundledDescriptorFactory;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

public class ShellCommandActionDescriptorFactory implements ILocalizedBundledDescriptorFactory<ShellCommandActionDescriptor>{

    /**
     * Construct a basic ShellCommandActionDescriptor
     * @throws ESEDescriptorException
     */
    public ShellCommandActionDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException{
        // The default descriptor holds the command text shellCommand with PASS_TEXT_TO_SHELL set,
        // so shouldPassMessageTextToShellCommand returns true for it.
        return new ShellCommandActionDescriptor(bootstrapDescriptor);
    }


    /**
     * Complex wrapper creation is unimplemented.
     *
     * @throws UnimplementedException
     */
    public ShellCommandActionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException{
        throw new UnimplementedException();
    }


    /**
     *
     * @throws UnimplementedException
     */
    public ShellCommandActionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, 
    																ShellCommandActionDescriptor descriptorToClone,
    																Object constructToWrap,
    																boolean setInitiallyActiveFromClone)
            																	throws ESEDescriptorException, BadlyFormedNameException {
        throw new UnimplementedException();
    }


    public ShellCommandActionDescriptor cloneDescriptor(ShellCommandActionDescriptor originalDescriptor) {
        // The copy holds the same ShellCommandData object as the original, since initialize stores
        // the reference as is, and the empty-command check is skipped.
        return new ShellCommandActionDescriptor(originalDescriptor);
    }


    public ShellCommandActionDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor, ShellCommandActionDescriptor descriptorToClone)
    		throws ESEDescriptorException {
    	// Rechecks the command against the new bootstrap descriptor: an empty command passes only
    	// if that descriptor is not individually active; otherwise ESEDescriptorException is
    	// thrown.
    	return new ShellCommandActionDescriptor(boostrapDescriptor, descriptorToClone);
    }


    public ShellCommandActionDescriptor getRenamedDescriptor(LocalizedStringMap newName, ShellCommandActionDescriptor originalDescriptor)
    		throws BadlyFormedNameException {
        // Only the new name can fail, via BadlyFormedNameException; the command data is shared
        // with the original, not rechecked.
        return new ShellCommandActionDescriptor(newName, originalDescriptor);
    }
    
   public ShellCommandActionDescriptor getRenamedDescriptor(String newName, ShellCommandActionDescriptor originalDescriptor)
   		throws BadlyFormedNameException {
       return new ShellCommandActionDescriptor(newName, originalDescriptor);
   }
}
