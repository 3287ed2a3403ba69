/*
 * Builds the XML binding element for a contributing triage-map alert from its descriptor. It
 * copies the metric-grouping ID reference and the caution and danger alert thresholds into a
 * TriageMapContributingAlertType, then passes the element to the base class to fill the fields
 * shared by triage-map alerts. The constructor hands the element name to the base translator, and
 * IXMLTranslator_getDescriptorClass reports the descriptor type this translator accepts.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.appmap.common.mm.id.ESEMapEntityMetricGroupingID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.MapEntityMetricGroupingIDType;
import com.dorratra.introscope.xml.binding.TriageMapContributingAlertType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class TriageMapContributingAlertTranslator
extends ATriageMapAlertTranslator {

	public TriageMapContributingAlertTranslator( XMLTranslator translator ) {
		super( translator, "TriageMapContributingAlert" );
	}

	public Class IXMLTranslator_getDescriptorClass() {
		return TriageMapContributingAlertDescriptor.class;
	}

	protected ElementType doCreateElementType( AESEConstructID id, IDescriptor contributingAlert ) 
	throws TypeException, 
	ConstructNotFoundException {
		TriageMapContributingAlertType alertType = new TriageMapContributingAlertType();
		// The cast matches the class reported by IXMLTranslator_getDescriptorClass; a descriptor
		// of any other type raises ClassCastException here.
		TriageMapContributingAlertDescriptor descriptor = (TriageMapContributingAlertDescriptor)contributingAlert;

		ESEMapEntityMetricGroupingID mgID = descriptor.getMapEntityMetricGroupID();
		MapEntityMetricGroupingIDType mgIDType = new MapEntityMetricGroupingIDType();
		// Without a grouping ID the element still gets an empty MapEntityMetricGroupingIDType
		// instead of no grouping ID at all.
		if (mgID != null)
			populateBaseID(mgIDType, mgID, lookupDescriptor(mgID), lookupDomain(id) );
		
		alertType.setEntityMetricGroupingID(mgIDType);
				
		AlertThresholdDescriptor alertThresholds = descriptor.getAlertThresholdDesc();
		alertType.setAlertCompareOperator(alertThresholds.getComparisonOperatorValue());
		// If these target values are floating-point, longValue() truncates them, so a caution
		// target of 2.9 is written as 2.
		alertType.setCautionTargetValue(alertThresholds.getCautionTargetValue().longValue());
		alertType.setDangerTargetValue(alertThresholds.getDangerTargetValue().longValue());
		alertType.setCautionAlertPeriod(alertThresholds.getCautionAlertPeriod());
		alertType.setCautionMinNumPerPeriod(alertThresholds.getCautionMinNumPerPeriod());
		alertType.setDangerAlertPeriod(alertThresholds.getDangerAlertPeriod());
		alertType.setDangerMinNumPerPeriod(alertThresholds.getDangerMinNumPerPeriod());

		// The shared alert fields are added after the type-specific ones, and the cast requires
		// the construct ID to be an AESETriageMapAlertID.
		doCreateBaseTriageMapAlertElement((AESETriageMapAlertID)id, descriptor, alertType);
		return alertType;
	}
}
