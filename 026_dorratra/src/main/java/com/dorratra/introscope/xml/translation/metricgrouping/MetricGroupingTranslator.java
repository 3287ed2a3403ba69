/*
 * Turns a metric grouping descriptor into a MetricGroupingType binding element. The base
 * translator supplies the construct ID and the descriptor, and the factory method copies the
 * metric specifier and the agent-expression flag into a new element. The construct ID itself is
 * not read here.
 */
package com.dorratra.introscope.xml.translation.metricgrouping;

import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.MetricGroupingType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class MetricGroupingTranslator extends AXMLTranslator {

	public MetricGroupingTranslator(XMLTranslator context) {
		super(context, "MetricGrouping");
	}

	public Class IXMLTranslator_getDescriptorClass() {
		return ESEMetricGroupingDescriptor.class;
	}

	protected ElementType doCreateElementType(AESEConstructID id, IDescriptor metricGroupingDescriptor )  throws TypeException, ConstructNotFoundException {
        ObjectFactory objFactory = new ObjectFactory();
        MetricGroupingType mgType = objFactory.createMetricGroupingType();
        // The cast assumes the caller passes a descriptor of the class returned by
        // IXMLTranslator_getDescriptorClass; any other descriptor type throws ClassCastException.
        ESEMetricGroupingDescriptor descriptor = (ESEMetricGroupingDescriptor) metricGroupingDescriptor;
        if (descriptor.getMetricSpecifier() != null) {
            mgType.setFullMetricSpecifier(descriptor.getMetricSpecifier().createFullMetricSpecifierType());
        } else {
        	mgType.setFullMetricSpecifier(objFactory.createFullMetricSpecifierType());
        }
        mgType.setUseAgentExpressionFromManagementModule(descriptor.isUseAgentExpressionFromManagementModule());
        return mgType;
	}

}
