package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertDowntimeSchedule;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * <p>
 * Descriptor for an Alert Downtime Schedule.
 * </p>
 * 
 * 
 */
public class AlertDowntimeScheduleDescriptor extends ABundledElementTypeDescriptor<AlertDowntimeScheduleDescriptor, AlertDowntimeSchedule>
    implements IBundledDescriptor<AlertDowntimeScheduleDescriptor> {

  /**
   * The factory class has no fields, so this one shared instance serves every caller.
   */
  private static final ILocalizedBundledDescriptorFactory<AlertDowntimeScheduleDescriptor> sDescriptorFactory =
      new AlertDowntimeScheduleDescriptorFactory();

  /**
   * Default constructor for Serializable
   */
  public AlertDowntimeScheduleDescriptor() {
    super();
  }

  /**
   * @param moduleID ID of the containing module
   * @param alertDowntimeSchedule Alert downtime schedule
   * @throws ESEException if the module ID is null or if the alert downtime policy is null
   */
  public AlertDowntimeScheduleDescriptor(ESEModuleID moduleID, AlertDowntimeSchedule alertDowntimeSchedule) throws ESEException {
    // Public creation path, always non-bootstrapping.
    this(moduleID, alertDowntimeSchedule, false);
  }

  /**
   * Constructor for bootstrapping descriptors
   * 
   * @param bootstrapDescriptor - the map containing ESEDescriptor bootstrap elements formulated from serialization
   * @param alertDowntimeSchedule Alert downtime schedule
   * @param bootstrapping Whether the descriptor will be used to bootstrap
   * @throws ESEException - if the bootstrap descriptor has not valid module ID
   */
  AlertDowntimeScheduleDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, AlertDowntimeSchedule alertDowntimeSchedule,
      boolean bootstrapping) throws ESEException {
    // The superclass must be built before getElementType() is usable. The schedule's state is then
    // overwritten from the bootstrap descriptor. This path skips the null-policy check, and the
    // factory attaches a policy before calling it.
    super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, bootstrapDescriptor.getModuleID(),
        alertDowntimeSchedule, bootstrapping);
    getElementType().setStateFromBootstrapDescriptor(bootstrapDescriptor);
  }

  /**
   * @param moduleID ID of the containing module
   * @param alertDowntimeSchedule Alert downtime schedule
   * @param bootstrapping Whether the descriptor will be used to bootstrap
   * @throws ESEException if the module ID is null or if the alert downtime policy is null
   */
  AlertDowntimeScheduleDescriptor(ESEModuleID moduleID, AlertDowntimeSchedule alertDowntimeSchedule, boolean bootstrapping)
      throws ESEException {
    super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, moduleID, alertDowntimeSchedule,
        bootstrapping);

    // A schedule without a downtime policy is rejected, after the superclass has already taken it.
    if (alertDowntimeSchedule.getAlertDowntimePolicy() == null) {
      throw new BadlyFormedNameException();
    }
  }

  /**
   * Constructor for making a copy of this object
   * 
   * @param alertDowntimeScheduleDescriptor The AlertDowntimeScheduleDescriptor being copied
   * @throws ESEException if unable to clone the schedule
   */
  private AlertDowntimeScheduleDescriptor(AlertDowntimeScheduleDescriptor alertDowntimeScheduleDescriptor)
      throws ESEException {
    // Works on a clone() of the source's schedule, not the source's own schedule. Name, active
    // flag, description and content type are then reapplied from the source descriptor's getters,
    // with isTranslatable() governing how the text is stored.
    super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, alertDowntimeScheduleDescriptor.getModuleID(),
        (AlertDowntimeSchedule) alertDowntimeScheduleDescriptor.getElementType().clone(), false);

    ESEBindingAssistant
        .setLocalizedText(getElementType().getName(), alertDowntimeScheduleDescriptor.getNames(), isTranslatable());
    getElementType().setIsActive(alertDowntimeScheduleDescriptor.isIndividuallyActive());
    ESEBindingAssistant.setLocalizedText(getElementType().getDescription(),
        alertDowntimeScheduleDescriptor.getDescriptions(), isTranslatable());
    getElementType().setDescriptionContentType(
        alertDowntimeScheduleDescriptor.getDescriptionContentType().getType());
  }

  /**
   * Constructor for making a copy of this object
   * 
   * @param newName The new name for the alert downtime schedule
   * @param alertDowntimeScheduleDescriptor The AlertDowntimeScheduleDescriptor being copied
   * @throws ESEException if unable to clone the schedule
   */
  private AlertDowntimeScheduleDescriptor(LocalizedStringMap newName,
      AlertDowntimeScheduleDescriptor alertDowntimeScheduleDescriptor) throws ESEException {
    // Same as the copy constructor, except the name comes from newName. The null-policy check is
    // not repeated.
    super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, alertDowntimeScheduleDescriptor.getModuleID(),
        (AlertDowntimeSchedule) alertDowntimeScheduleDescriptor.getElementType().clone(), false);

    ESEBindingAssistant.setLocalizedText(getElementType().getName(), newName, isTranslatable());
    getElementType().setIsActive(alertDowntimeScheduleDescriptor.isIndividuallyActive());
    ESEBindingAssistant.setLocalizedText(getElementType().getDescription(),
        alertDowntimeScheduleDescriptor.getDescriptions(), isTranslatable());
    getElementType().setDescriptionContentType(
        alertDowntimeScheduleDescriptor.getDescriptionContentType().getType());
  }

  /**
   * @return The appropriate descriptor factory
   */
  public static ILocalizedBundledDescriptorFactory<AlertDowntimeScheduleDescriptor> getDescriptorFactory() {
    return sDescriptorFactory;
  }

  @Override
  public AlertDowntimeScheduleDescriptor generateSafeClone() {
    try {
      // generateSafeClone() declares no checked exception, so an ESEException from the copy is
      // rethrown unchecked.
      return new AlertDowntimeScheduleDescriptor(this);
    } catch (ESEException e) {
      // This should never happen
      throw new UnexpectedExceptionError(e);
    }
  }

  @Override
  public AlertDowntimeScheduleDescriptor generateSafeClone(LocalizedStringMap newName)
      throws BadlyFormedNameException {
    // The BadlyFormedNameException catch must stay before the ESEException catch, which would
    // otherwise absorb it. Name problems reach the caller as declared, and anything else becomes
    // an unchecked error.
    try {
      return new AlertDowntimeScheduleDescriptor(newName, this);
    } catch (BadlyFormedNameException e) {
      throw e;
    } catch (ESEException e) {
      // This should never happen
      throw new UnexpectedExceptionError(e);
    }
  }

  @Override
  public AlertDowntimeScheduleDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
    try {
      // A plain String name is wrapped in a LocalizedStringMap and then follows the same path as
      // the localized variant.
      return new AlertDowntimeScheduleDescriptor(new LocalizedStringMap(newName), this);
    } catch (BadlyFormedNameException e) {
      throw e;
    } catch (ESEException e) {
      // This should never happen
      throw new UnexpectedExceptionError(e);
    }
  }

  @Override
  public void setDescriptions(LocalizedStringMap description) {
    // Writes into the underlying schedule element. isTranslatable() decides how the text is
    // stored.
    ESEBindingAssistant.setLocalizedText(getElementType().getDescription(), description, isTranslatable());
  }

  @Override
  public void setDescriptionContentType(DescriptionContentType descriptionContentType) {
    getElementType().setDescriptionContentType(descriptionContentType.getType());
  }

  @Override
  protected void validate(AlertDowntimeSchedule element) throws ESEException {
    // Validation is done entirely by the schedule element itself.
    element.validate();
  }

  /**True if this descriptor's associated element was created in the custom
   * language.
   */
  private boolean fCLWElement = false;

  public boolean isCLWElement() {
    return fCLWElement;
  }

  public void setCLWElement(boolean clwElement) {
    fCLWElement = clwElement;
  }

}
