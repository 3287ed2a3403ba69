/*
 * Package-private factory that builds ESESimpleAlertDescriptor instances for the generic
 * descriptor-factory interface, with each method calling the matching ESESimpleAlertDescriptor
 * constructor. Creation and wrapping take the metric grouping from the Object argument, or null
 * when none is given. Cloning from a bootstrap descriptor reuses the source's own metric grouping.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.util.LocalizedStringMap;

class SimpleAlertDescriptorFactory implements ILocalizedBundledDescriptorFactory<ESESimpleAlertDescriptor>
{
  @Override
  public ESESimpleAlertDescriptor cloneDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESESimpleAlertDescriptor descriptorToClone) throws ESEDescriptorException
  {
    try
    {
      // Reuses the source's metric grouping and passes false in the position where
      // createWrappingDescriptor passes setInitiallyActiveFromClone.
      return new ESESimpleAlertDescriptor(bootstrapDescriptor, descriptorToClone, descriptorToClone.getMetricGroupingID(), false);
    }
    catch (BadlyFormedNameException e)
    {
      // The interface method declares only ESEDescriptorException, so the name failure from the
      // constructor is wrapped rather than rethrown.
      throw new ESEDescriptorException(e);
    }
  }

  @Override
  public ESESimpleAlertDescriptor cloneDescriptor(ESESimpleAlertDescriptor originalDescriptor)
  {
    return new ESESimpleAlertDescriptor(originalDescriptor);
  }

  @Override
  public ESESimpleAlertDescriptor getRenamedDescriptor(LocalizedStringMap newName, ESESimpleAlertDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new ESESimpleAlertDescriptor(newName, originalDescriptor);
  }

  @Override
  public ESESimpleAlertDescriptor getRenamedDescriptor(String newName, ESESimpleAlertDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new ESESimpleAlertDescriptor(newName, originalDescriptor);
  }

  @Override
  public ESESimpleAlertDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException
  {
    // The cast selects the constructor overload that takes an ESEMetricGroupingID, and the
    // descriptor is created with no metric grouping.
    return new ESESimpleAlertDescriptor(bootstrapDescriptor, (ESEMetricGroupingID)null);
  }

  @Override
  public ESESimpleAlertDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException
  {
    // constructToWrap must be an ESEMetricGroupingID or null; any other type fails here with
    // ClassCastException before a descriptor is built.
    return new ESESimpleAlertDescriptor(bootstrapDescriptor, (ESEMetricGroupingID)constructToWrap);
  }

  @Override
  public ESESimpleAlertDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESESimpleAlertDescriptor descriptorToClone, Object constructToWrap, boolean setInitiallyActiveFromClone) throws ESEDescriptorException, BadlyFormedNameException
  {
    return new ESESimpleAlertDescriptor(bootstrapDescriptor, descriptorToClone, (ESEMetricGroupingID)constructToWrap, setInitiallyActiveFromClone);
  }
}
