/*
 * Serves as a package-private base for localized bundled descriptor factories. Both
 * wrapping-descriptor creation methods throw UnimplementedException, so a subclass that needs
 * wrapping must override them.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.wilyassert.UnimplementedException;

abstract class ABundledDescriptorFactory<D extends IBundledDescriptor> implements ILocalizedBundledDescriptorFactory<D> {

  @Override
  public D createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException {
    throw new UnimplementedException();
  }

  @Override
  public D createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, D descriptorToClone, Object constructToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException, BadlyFormedNameException {
    throw new UnimplementedException();
  }

}
