/*
 * Builds SimpleAlertActionDescriptor copies for the generic descriptor-factory interface, and is
 * what SimpleAlertActionDescriptor.getDescriptorFactory returns. Each clone or rename method calls
 * one matching SimpleAlertActionDescriptor constructor, so every result gets its own copy of the
 * parameter map. The bootstrap-based clone also takes its action key from the source descriptor.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

/**
 *  Clones and renames SimpleAlertActionDescriptor instances.  Creating a descriptor from a bootstrap descriptor
 *   returns null, and wrapping descriptors are not supported.
 */
public class SimpleAlertActionDescriptorFactory implements ILocalizedBundledDescriptorFactory<SimpleAlertActionDescriptor>
{

  @Override
  public SimpleAlertActionDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException
  {
    return null;
  }

  @Override
  public SimpleAlertActionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException
  {
    throw new UnimplementedException();
  }

  @Override
  public SimpleAlertActionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, SimpleAlertActionDescriptor descriptorToClone, Object constructToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException, BadlyFormedNameException
  {
    throw new UnimplementedException();
  }

  @Override
  public SimpleAlertActionDescriptor cloneDescriptor(SimpleAlertActionDescriptor originalDescriptor)
  {
    // Uses the protected copy constructor, which is reachable because both classes share a
    // package.
    return new SimpleAlertActionDescriptor(originalDescriptor);
  }

  @Override
  public SimpleAlertActionDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor, SimpleAlertActionDescriptor descriptorToClone) throws ESEDescriptorException
  {
    // Built from the bootstrap descriptor plus descriptorToClone's action key and parameters.
    return new SimpleAlertActionDescriptor(boostrapDescriptor, descriptorToClone);
  }

  @Override
  public SimpleAlertActionDescriptor getRenamedDescriptor(LocalizedStringMap newName, SimpleAlertActionDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    // BadlyFormedNameException comes from the rename constructor it calls; the parameters are
    // copied unchanged under the new name.
    return new SimpleAlertActionDescriptor(newName, originalDescriptor);
  }

  @Override
  public SimpleAlertActionDescriptor getRenamedDescriptor(String newName, SimpleAlertActionDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new SimpleAlertActionDescriptor(newName, originalDescriptor);
  }

}
