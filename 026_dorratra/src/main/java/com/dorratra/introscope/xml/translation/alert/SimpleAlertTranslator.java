/*
 * Builds an AlertType for a simple alert descriptor. doCreateElementType creates the element and
 * first runs doCreateElementTypeCallback, which sets the metric grouping, the operators, the
 * thresholds and the per-period counts. It then sets the frequency, notification, trigger mode and
 * action delays, and the caution and danger action lists. Both methods look up the domain from the
 * construct id for populateBaseID.
 */
package com.dorratra.introscope.xml.translation.alert;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.xml.binding.AlertType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.MetricGroupingIDType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class SimpleAlertTranslator extends AAlertTranslator
{
	public SimpleAlertTranslator(XMLTranslator xmlTranslator)
    {
		super(xmlTranslator, "Alert");
    }

    /**
     * Returns ESESimpleAlertDescriptor as the descriptor class for this translator.
     */
    public Class IXMLTranslator_getDescriptorClass()
    {
	    return (ESESimpleAlertDescriptor.class);
    }

	protected void doCreateElementTypeCallback(
								AESEConstructID id,
								AESEAlertDescriptor alertDescriptor,
								ElementType element)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory objFactory = new ObjectFactory();

		// Both casts assume doCreateElementType passed an AlertType and an
		// ESESimpleAlertDescriptor; any other type throws ClassCastException.
		AlertType alert = (AlertType)element;
		ESESimpleAlertDescriptor descriptor = (ESESimpleAlertDescriptor)alertDescriptor;

		IDomain domain = lookupDomain(id);
		// get the metric grouping id
		ESEMetricGroupingID mg = descriptor.getMetricGroupingID();
		IDescriptor mgID = lookupDescriptor(mg);

		// The MetricGroupingIDType is attached even when the grouping's descriptor cannot be
		// found. In that case the alert carries an unpopulated grouping element rather than none.
		MetricGroupingIDType metricGroupingID = objFactory.createMetricGroupingIDType();
		alert.setMetricGroupingID(metricGroupingID);
		if (mgID != null)
		{
			AESEConstructID eseMetricGroupingID = descriptor.getMetricGroupingID();
			// populateBaseID fills the grouping element from the grouping ID, its descriptor and
			// the alert's domain.
			populateBaseID(
					metricGroupingID,
					eseMetricGroupingID,
					lookupDescriptor(eseMetricGroupingID),
					domain);
		}

		alert.setAlertCombineOperator(descriptor.getCombinationOperatorCookie());
		alert.setAlertCompareOperator(descriptor.getComparisonOperatorCookie());
		// longValue drops any fractional part if the target values are floating types, so 2.7
		// becomes 2. A null target value throws NullPointerException here.
		alert.setCautionTargetValue(descriptor.getCautionTargetValue().longValue());
		alert.setDangerTargetValue(descriptor.getDangerTargetValue().longValue());

		// Caution and danger each get their own evaluation period and minimum number of matches
		// per period.
		alert.setCautionAlertPeriod(descriptor.getCautionAlertPeriod());
		alert.setCautionMinNumPerPeriod(descriptor.getCautionMinNumPerPeriod());
		alert.setDangerAlertPeriod(descriptor.getDangerAlertPeriod());
		alert.setDangerMinNumPerPeriod(descriptor.getDangerMinNumPerPeriod());
	}

	/**
	 * Creates the AlertType and runs the simple-specific callback before the common fields are
	 * set. Each action list is built from the descriptor's action IDs, and unresolvable IDs are
	 * skipped.
	 */
	protected ElementType doCreateElementType(
								AESEConstructID id,
								IDescriptor alertDescriptor)
		throws TypeException, ConstructNotFoundException
	{
		ObjectFactory objFactory = new ObjectFactory();

		AlertType alert = objFactory.createAlertType();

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
		// The empty list is set on the alert first, because populateActionIDList fills the list it
		// gets back through the getter. An empty action array leaves an empty list element.
		alert.setCautionActionList(objFactory.createCautionActionListType());
		populateActionIDList(cautionAlarms, alert.getCautionActionList(), id, domain);

		// create danger alarm list
		ESEAlertActionID[] dangerAlarms = descriptor.getDangerAlertActions();
		alert.setDangerActionList(objFactory.createDangerActionListType());
		populateActionIDList(dangerAlarms, alert.getDangerActionList(), id, domain);

		return (alert);
	}
}
