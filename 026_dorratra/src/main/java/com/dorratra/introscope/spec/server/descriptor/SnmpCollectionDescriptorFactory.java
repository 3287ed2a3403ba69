/*
 * Package-private factory that builds ESESnmpCollectionDescriptor instances for the generic
 * descriptor-factory interface. Clone and rename each call the matching
 * ESESnmpCollectionDescriptor constructor. From a bootstrap descriptor, a new descriptor is
 * created only by wrapping an ESEMetricGroupingID; the plain create path and the clone-and-wrap
 * path throw UnimplementedException.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.UnimplementedException;

class SnmpCollectionDescriptorFactory implements ILocalizedBundledDescriptorFactory<ESESnmpCollectionDescriptor>
{
  @Override
  public ESESnmpCollectionDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor, ESESnmpCollectionDescriptor descriptorToClone) throws ESEDescriptorException
  {
    // Only the bootstrap descriptor and the source are passed; unlike cloning in
    // SimpleAlertDescriptorFactory, no metric grouping or active flag is supplied here.
    return new ESESnmpCollectionDescriptor(boostrapDescriptor, descriptorToClone);
  }

  @Override
  public ESESnmpCollectionDescriptor cloneDescriptor(ESESnmpCollectionDescriptor originalDescriptor)
  {
    return new ESESnmpCollectionDescriptor(originalDescriptor);
  }

  @Override
  public ESESnmpCollectionDescriptor getRenamedDescriptor(LocalizedStringMap newName, ESESnmpCollectionDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new ESESnmpCollectionDescriptor(newName, originalDescriptor);
  }

  @Override
  public ESESnmpCollectionDescriptor getRenamedDescriptor(String newName, ESESnmpCollectionDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new ESESnmpCollectionDescriptor(newName, originalDescriptor);
  }

  @Override
  public ESESnmpCollectionDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException
  {
    throw new UnimplementedException();
  }

  @Override
  public ESESnmpCollectionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException
  {
    // constructToWrap must be an ESEMetricGroupingID or null; other types throw ClassCastException
    // at this cast.
    return new ESESnmpCollectionDescriptor(bootstrapDescriptor, (ESEMetricGroupingID)constructToWrap);
  }

  @Override
  public ESESnmpCollectionDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESESnmpCollectionDescriptor descriptorToClone, Object constructToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException, BadlyFormedNameException
  {
    throw new UnimplementedException();
  }

}
