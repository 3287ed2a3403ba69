/*
 * Builds AlertDowntimeScheduleDescriptor objects for the bundled-descriptor framework. From a
 * bootstrap descriptor, it assembles a new schedule element and attaches an empty policy and an
 * empty schedule. It copies or renames existing descriptors by delegating to their
 * generateSafeClone overloads. Both wrapping-descriptor methods throw UnimplementedException, so
 * callers must use createDescriptor or the clone paths.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertDowntimeSchedule;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertListDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.wilyassert.UnimplementedException;

/**
 * <p>
 * An AlertDowntimeScheduleDescriptorFactory aids in creating a AlertDowntimeScheduleDescriptor from various other
 * objects.
 * </p>
 * 
 * 
 */
class AlertDowntimeScheduleDescriptorFactory implements ILocalizedBundledDescriptorFactory<AlertDowntimeScheduleDescriptor> {

  @Override
  public AlertDowntimeScheduleDescriptor createDescriptor(ESEBootstrapDescriptor bootstrapDescriptor)
      throws ESEDescriptorException, BadlyFormedNameException {

    AlertDowntimeSchedule downtimeSchedule = new AlertDowntimeSchedule();
    AXMLTranslator.populateElementType(bootstrapDescriptor, downtimeSchedule);
    
    // An empty AlertListDowntimePolicy is attached so the schedule never carries a null policy,
    // which the module-ID descriptor constructor rejects with BadlyFormedNameException.
    AlertListDowntimePolicy alertDowntimePolicy = new AlertListDowntimePolicy();
    downtimeSchedule.setAlertDowntimePolicy(alertDowntimePolicy);

    Schedule schedule = new Schedule();
    downtimeSchedule.setSchedule(schedule);

    try {
      // Passing true marks the descriptor as bootstrapping, and this constructor also applies the
      // bootstrap state to the element through setStateFromBootstrapDescriptor.
      return new AlertDowntimeScheduleDescriptor(bootstrapDescriptor, downtimeSchedule, true);
    } catch (ESEException e) {
      // Wraps every ESEException that the constructor throws, so callers see the factory's
      // ESEDescriptorException instead.
      throw new ESEDescriptorException(e);
    }
  }

  @Override
  public AlertDowntimeScheduleDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
      Object constructToWrap) throws ESEDescriptorException, BadlyFormedNameException {
    // Not implemented
    throw new UnimplementedException();
  }

  @Override
  public AlertDowntimeScheduleDescriptor createWrappingDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
      AlertDowntimeScheduleDescriptor descriptorToClone, Object constructToWrap, boolean setInitiallyActiveFromClone)
      throws ESEDescriptorException, BadlyFormedNameException {
    // Not implemented
    throw new UnimplementedException();
  }

  @Override
  public AlertDowntimeScheduleDescriptor cloneDescriptor(AlertDowntimeScheduleDescriptor originalDescriptor) {
    // generateSafeClone clones the element and copies the names, active flag, descriptions and
    // content type. It rethrows construction failures as UnexpectedExceptionError.
    return originalDescriptor.generateSafeClone();
  }

  @Override
  public AlertDowntimeScheduleDescriptor cloneDescriptor(ESEBootstrapDescriptor bootsrapDescriptor,
      AlertDowntimeScheduleDescriptor descriptorToClone) throws ESEDescriptorException {
    // Copies the descriptor under the bootstrap descriptor's module ID, then overlays the
    // bootstrap state on the copy's element.
    AlertDowntimeScheduleDescriptor clone =
        descriptorToClone.generateSafeClone(bootsrapDescriptor.getModuleID());
    clone.getElementType().setStateFromBootstrapDescriptor(bootsrapDescriptor);
    return clone;
  }

  /**
   * Renaming also goes through generateSafeClone. The String form wraps the name in a
   * LocalizedStringMap, and BadlyFormedNameException passes through unwrapped.
   */
  @Override
  public AlertDowntimeScheduleDescriptor getRenamedDescriptor(LocalizedStringMap newName,
      AlertDowntimeScheduleDescriptor originalDescriptor) throws BadlyFormedNameException {
    return originalDescriptor.generateSafeClone(newName);
  }

  @Override
  public AlertDowntimeScheduleDescriptor getRenamedDescriptor(String newName,
      AlertDowntimeScheduleDescriptor originalDescriptor) throws BadlyFormedNameException {
    return originalDescriptor.generateSafeClone(newName);
  }

}
