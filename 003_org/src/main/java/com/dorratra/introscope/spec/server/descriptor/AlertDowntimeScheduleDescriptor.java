/*
 * Ties an AlertDowntimeSchedule element to a module and keeps the descriptor's description and
 * content type in that element. Construction by module id rejects a schedule that has no downtime
 * policy; package-level construction can instead take the module id and state from a bootstrap
 * descriptor. Each generateSafeClone variant clones the element and then sets on the clone the
 * source's or a new name, the active flag, the description and the content type. A clone is never
 * user-managed.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertDowntimeSchedule;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

public class AlertDowntimeScheduleDescriptor extends ABundledElementTypeDescriptor<AlertDowntimeScheduleDescriptor, AlertDowntimeSchedule>
implements IBundledDescriptor<AlertDowntimeScheduleDescriptor>
{
	/**
	 * A single factory, created once when the class loads, is returned by getDescriptorFactory to
	 * every caller.
	 */
	private static final ILocalizedBundledDescriptorFactory<AlertDowntimeScheduleDescriptor>
		sDescriptorFactory = new AlertDowntimeScheduleDescriptorFactory();
	
	public AlertDowntimeScheduleDescriptor()
	{
	}
	
	public AlertDowntimeScheduleDescriptor(ESEModuleID moduleID, AlertDowntimeSchedule alertDowntimeSchedule)
			throws ESEException
	{
		// Callers outside the package always get a schedule that is not user-managed.
		this(moduleID, alertDowntimeSchedule, false);
	}
	
	AlertDowntimeScheduleDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,AlertDowntimeSchedule alertDowntimeSchedule,boolean isUserManaged) throws ESEException
	{
		super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, bootstrapDescriptor.getModuleID(), alertDowntimeSchedule, isUserManaged);
		// The module id comes from the bootstrap descriptor, and the element's state is then set
		// from that same descriptor.
		getElementType().setStateFromBootstrapDescriptor(bootstrapDescriptor);
	}
	
	AlertDowntimeScheduleDescriptor(ESEModuleID moduleID, AlertDowntimeSchedule alertDowntimeSchedule, boolean isUserManaged) throws ESEException
	{
		super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, moduleID, alertDowntimeSchedule, isUserManaged);
		// A schedule with no downtime policy is refused with BadlyFormedNameException, which the
		// renaming clones pass through to their callers.
		if (alertDowntimeSchedule.getAlertDowntimePolicy() == null)
			throw new BadlyFormedNameException();
	}

	/** Simple copy constructor for the generateSafeClone from the super class. */
	private AlertDowntimeScheduleDescriptor(AlertDowntimeScheduleDescriptor otherdesc) throws ESEException
	{
		// The element is cloned so the copy gets its own schedule object, and the copy is marked
		// not user-managed.
		super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, otherdesc.getModuleID(), (AlertDowntimeSchedule) otherdesc.getElementType().clone(), false);
		// Names, active flag, description and content type are read through the source
		// descriptor's getters and written onto the cloned element.
		ESEBindingAssistant.setLocalizedText(((AlertDowntimeSchedule) getElementType()).getName(), otherdesc.getNames(), isTranslatable());
		getElementType().setIsActive(otherdesc.isIndividuallyActive());
		ESEBindingAssistant.setLocalizedText(((AlertDowntimeSchedule) getElementType()).getDescription(), otherdesc.getDescriptions(), isTranslatable());
		getElementType().setDescriptionContentType(otherdesc.getDescriptionContentType().getType());
	}

	/** Special copy constructor for the generateSafeClone, which assigns a new name to the descriptor. */
	private AlertDowntimeScheduleDescriptor(LocalizedStringMap newname, AlertDowntimeScheduleDescriptor otherdesc) throws ESEException
	{
		super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, otherdesc.getModuleID(), (AlertDowntimeSchedule) otherdesc.getElementType().clone(), false);
		ESEBindingAssistant.setLocalizedText(((AlertDowntimeSchedule) getElementType()).getName(), newname, isTranslatable());
		getElementType().setIsActive(otherdesc.isIndividuallyActive());
		ESEBindingAssistant.setLocalizedText(((AlertDowntimeSchedule) getElementType()).getDescription(), otherdesc.getDescriptions(), isTranslatable());
		getElementType().setDescriptionContentType(otherdesc.getDescriptionContentType().getType());
	}

	public static ILocalizedBundledDescriptorFactory<AlertDowntimeScheduleDescriptor> getDescriptorFactory()
	{
		return sDescriptorFactory;
	}
	
	public AlertDowntimeScheduleDescriptor generateSafeClone()
	{
		try
		{
			return new AlertDowntimeScheduleDescriptor(this);
		}
		catch (ESEException e)
		{
			// Any ESEException here, a refused schedule included, becomes an
			// UnexpectedExceptionError, which must be unchecked since this variant declares no
			// exceptions.
			throw new UnexpectedExceptionError(e);
		}
	}

	public AlertDowntimeScheduleDescriptor generateSafeClone(LocalizedStringMap newname) throws BadlyFormedNameException
	{
		try
		{
			return new AlertDowntimeScheduleDescriptor(newname, this);
		}
		catch (BadlyFormedNameException e)
		{
			// A bad-name failure reaches the caller unchanged; every other ESEException is wrapped
			// in UnexpectedExceptionError.
			throw e;
		}
		catch (ESEException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	}
	
	public AlertDowntimeScheduleDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
	{
		try
		{
			// Wraps the String in a LocalizedStringMap and otherwise behaves like the map variant.
			return new AlertDowntimeScheduleDescriptor(new LocalizedStringMap(newName), this);
		}
		catch (BadlyFormedNameException e)
		{
			throw e;
		}
		catch (ESEException e)
		{
			throw new UnexpectedExceptionError(e);
		}
	}

	public void setDescriptions(LocalizedStringMap description)
	{
		// Writes into the element's description, not into a field of this class.
		ESEBindingAssistant.setLocalizedText(((AlertDowntimeSchedule) getElementType()).getDescription(), description, isTranslatable());
	}
	
	public void setDescriptionContentType(DescriptionContentType descriptionContentType)
	{
		getElementType().setDescriptionContentType(descriptionContentType.getType());
	}

	protected void validate(AlertDowntimeSchedule element) throws ESEException
	{
		element.validate();
	}

	/**True if this descriptor's associated element was created in the custom
	 * language.
	 */
	private boolean fCLWElement = false;

	/**
	 * fCLWElement is set only through setCLWElement. Every constructor, the clones included,
	 * leaves it false.
	 */
	public boolean isCLWElement()
	{
		return fCLWElement;
	}

	public void setCLWElement(boolean clwElement)
	{
		fCLWElement = clwElement;
	}
}
