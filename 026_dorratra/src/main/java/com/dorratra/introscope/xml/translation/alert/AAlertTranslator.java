/*
 * Shared helpers for alert translators that turn alert descriptors into XML binding objects. A
 * subclass's doCreateElementType calls getFrequencyType to copy an optional frequency period, and
 * calls populateActionIDList once for the caution actions and once for the danger actions to fill
 * binding lists with action IDs. Both helpers rely on lookupDescriptor and populateBaseID from
 * AXMLTranslator. Each subclass fills its own descriptor-specific fields through
 * doCreateElementTypeCallback.
 */
package com.dorratra.introscope.xml.translation.alert;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.xml.binding.ActionIDListType;
import com.dorratra.introscope.xml.binding.ActionIDType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.FrequencyType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;
import com.dorratra.wilyassert.Assertion;

import java.util.List;

/**
 * Base class for simple and summary-based alert translators.
 */
public abstract class AAlertTranslator extends AXMLTranslator
{

	/**
	 * xmlName goes to AXMLTranslator together with the translator; the subclasses pass "Alert" or
	 * "SummaryAlert".
	 */
	public AAlertTranslator(XMLTranslator xmlTranslator,
							String xmlName)
    {
		super(xmlTranslator, xmlName);
    }

	/**
	 * Subclasses implement only the fields that are specific to their descriptors.
	 * 
	 * @param id
	 * @param alertDescriptor
	 * @param element
	 * @throws TypeException
	 * @throws ConstructNotFoundException
	 */
	abstract protected void doCreateElementTypeCallback(
										AESEConstructID id,
										AESEAlertDescriptor alertDescriptor,
										ElementType element)
		throws TypeException, ConstructNotFoundException;
		
	/**
	 * Returns null if no frequency.
	 */
	protected FrequencyType getFrequencyType(AESEAlertDescriptor alertDescriptor)
	{
		// ft stays null when the descriptor has no frequency, so callers set a null frequency on
		// the alert.
		FrequencyType ft = null;
		if (alertDescriptor.getFrequency() != null)
		{
			ObjectFactory objFactory = new ObjectFactory();
			ft = objFactory.createFrequencyType();
			ft.setPeriodInSeconds(alertDescriptor.getFrequency().getPeriodInSeconds());
		}
		return (ft);
	}

	protected void populateActionIDList(
							ESEAlertActionID[] eseAlarmList,
							ActionIDListType actionIDList,
							AESEConstructID id,
							IDomain domain)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory objFactory = new ObjectFactory();
		// Despite its name, this list receives caution actions as well as danger actions. Entries
		// are added to the list that getActionID returns, and nothing is set back on actionIDList
		// afterwards.
		List dangerList = actionIDList.getActionID();
		for (ESEAlertActionID element : eseAlarmList)
		{
			IDescriptor alarmDescriptor = lookupDescriptor(element);

			// An action ID with no descriptor trips the assertion. If execution continues, the if
			// below skips it. For example, three IDs whose second has no descriptor yield two
			// ActionIDType entries.
			Assertion.wilyAssert(alarmDescriptor != null);
			if (alarmDescriptor != null)
			{
				ActionIDType baseID = objFactory.createActionIDType();
				populateBaseID(baseID, element, alarmDescriptor, domain);
				dangerList.add(baseID);
			}
		}
	}
}
