/*
 * Builds a SummaryAlertType for a summary alert descriptor, along the same path as the simple
 * translator. doCreateElementType creates the element, and the callback adds the list of included
 * alerts and the logical operator name. The frequency, notification, trigger mode, delays and
 * caution and danger action lists are then set. Included alerts are resolved to descriptors and
 * written into one mixed list: AlertIDType for simple alerts and SummaryAlertIDType for any other
 * descriptor.
 */
package com.dorratra.introscope.xml.translation.alert;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.xml.binding.AlertIDType;
import com.dorratra.introscope.xml.binding.AlertListType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.SummaryAlertIDType;
import com.dorratra.introscope.xml.binding.SummaryAlertType;
import com.dorratra.introscope.xml.translation.XMLTranslator;
import com.dorratra.wilyassert.Assertion;

import java.util.List;

public class SummaryAlertTranslator extends AAlertTranslator
{
	public SummaryAlertTranslator(XMLTranslator xmlTranslator)
    {
		super(xmlTranslator, "SummaryAlert");
    }

    /**
     * Returns ESESummaryAlertDescriptor as the descriptor class for this translator.
     */
    public Class IXMLTranslator_getDescriptorClass()
    {
	    return (ESESummaryAlertDescriptor.class);
    }

	/*
	 * Simple alerts are added as AlertID, all others as SummaryAlertID.
	 */
	protected void populateAlertList(
									AESEAlertID[] eseAlertList,
									AlertListType alertList,
									AESEConstructID id,
									IDomain domain)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory objFactory = new ObjectFactory();
		// One mixed list keeps the included alerts in input order whatever their kind. For
		// example, [simple A, summary B, simple C] becomes AlertID, SummaryAlertID, AlertID.
		List dangerList = alertList.getAlertIDOrSummaryAlertID();
		for (AESEAlertID element : eseAlertList)
		{
			IDescriptor alarmDescriptor = lookupDescriptor(element);

			// An included alert ID with no descriptor trips the assertion. If execution continues,
			// the if below leaves it out of the list.
			Assertion.wilyAssert(alarmDescriptor != null);
			if (alarmDescriptor != null)
			{
				// Only an ESESimpleAlertDescriptor gives an AlertIDType. Every other descriptor
				// class, not just ESESummaryAlertDescriptor, goes to the SummaryAlertIDType
				// branch.
				if (alarmDescriptor instanceof ESESimpleAlertDescriptor)
				{
					AlertIDType alertID = objFactory.createAlertIDType();
					populateBaseID(alertID, element, alarmDescriptor, domain);
					dangerList.add(alertID);
				}
				else
				{
					SummaryAlertIDType alertID = objFactory.createSummaryAlertIDType();
					populateBaseID(alertID, element, alarmDescriptor, domain);
					dangerList.add(alertID);
				}
			}
		}
	}

	protected void doCreateElementTypeCallback(
								AESEConstructID id,
								AESEAlertDescriptor alertDescriptor,
								ElementType element)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory objFactory = new ObjectFactory();

		// Both casts assume doCreateElementType passed a SummaryAlertType and an
		// ESESummaryAlertDescriptor; any other type throws ClassCastException.
		SummaryAlertType alert = (SummaryAlertType)element;
		ESESummaryAlertDescriptor descriptor = (ESESummaryAlertDescriptor)alertDescriptor;

		// <alert list>
		AESEAlertID[] alerts = descriptor.getIncludedAlerts();
		// The empty AlertListType is set before populateAlertList fills it through getAlertList.
		// The domain comes from the summary alert's id and is used for each included alert.
		alert.setAlertList(objFactory.createAlertListType());
		populateAlertList(alerts, alert.getAlertList(), id, lookupDomain(id));

		//<logical operator>
		alert.setLogicalOperator(descriptor.getLogicalOperatorType().getName());
	}

	/**
	 * Creates the SummaryAlertType and fills the included alerts and operator through the callback
	 * before the common alert fields.
	 */
	protected ElementType doCreateElementType(
								AESEConstructID id,
								IDescriptor alertDescriptor)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory objFactory = new ObjectFactory();

		SummaryAlertType alert = objFactory.createSummaryAlertType();

		AESEAlertDescriptor descriptor = (AESEAlertDescriptor)alertDescriptor;

		// fill in simple or summary fields
		doCreateElementTypeCallback(id, descriptor, alert);

		// getFrequencyType yields null when the descriptor has no frequency.
		alert.setFrequency(getFrequencyType(descriptor));

		alert.setMetricLevelNotification(descriptor.getComponentLevelNotification());
		alert.setAlertTriggerMode(descriptor.getAlertTriggerMode());
		alert.setCautionActionDelay(descriptor.getCautionActionDelayInSeconds());
		alert.setDangerActionDelay(descriptor.getDangerActionDelayInSeconds());

		IDomain domain = lookupDomain(id);

		// create caution alarm list
		ESEAlertActionID[] cautionAlarms = descriptor.getCautionAlertActions();
		// Each action list is attached before populateActionIDList fills it through the getter;
		// unresolvable action IDs are skipped.
		alert.setCautionActionList(objFactory.createCautionActionListType());
		populateActionIDList(cautionAlarms, alert.getCautionActionList(), id, domain);

		// create danger alarm list
		ESEAlertActionID[] dangerAlarms = descriptor.getDangerAlertActions();
		alert.setDangerActionList(objFactory.createDangerActionListType());
		populateActionIDList(dangerAlarms, alert.getDangerActionList(), id, domain);

		return (alert);
	}
}
