/*
 * Package-private factory that builds ESESummaryAlertDescriptor instances, with each method
 * calling the matching ESESummaryAlertDescriptor constructor. It extends ABundledDescriptorFactory
 * instead of implementing the factory interface directly. It overrides only the clone, rename and
 * create methods, so the wrapping methods are whatever that base class supplies.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.util.LocalizedStringMap;

class SummaryAlertDescriptorFactory extends ABundledDescriptorFactory<ESESummaryAlertDescriptor>
{
  @Override
  public ESESummaryAlertDescriptor cloneDescriptor(ESEBootstrapDescriptor boostrapDescriptor, ESESummaryAlertDescriptor descriptorToClone) throws ESEDescriptorException
  {
    // Exceptions from the constructor pass straight through, because this method declares the same
    // ESEDescriptorException.
    return new ESESummaryAlertDescriptor(boostrapDescriptor, descriptorToClone);
  }

  @Override
  public ESESummaryAlertDescriptor cloneDescriptor(ESESummaryAlertDescriptor originalDescriptor)
  {
    return new ESESummaryAlertDescriptor(originalDescriptor);
  }

  @Override
  public ESESummaryAlertDescriptor getRenamedDescriptor(LocalizedStringMap newName, ESESummaryAlertDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new ESESummaryAlertDescriptor(newName, originalDescriptor);
  }

  @Override
  public ESESummaryAlertDescriptor getRenamedDescriptor(String newName, ESESummaryAlertDescriptor originalDescriptor) throws BadlyFormedNameException
  {
    return new ESESummaryAlertDescriptor(newName, originalDescriptor);
  }

  @Override
  public ESESummaryAlertDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException, BadlyFormedNameException
  {
    // Built from the bootstrap descriptor alone; unlike the simple-alert and SNMP factories, no
    // metric grouping is passed.
    return new ESESummaryAlertDescriptor(bootstrapDescriptor);
  }


}
