/*
 * Builds an SnmpCollectionType element from an SNMP collection descriptor and refers to the metric
 * grouping it depends on by ID. The factory method casts the descriptor and creates a metric
 * grouping ID element. When the descriptor names a grouping, it fills that element through base
 * class helpers that look up the grouping's descriptor and the domain of the collection's own ID.
 */
package com.dorratra.introscope.xml.translation.snmp;

import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.MetricGroupingIDType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.SnmpCollectionType;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class SnmpTranslator extends AXMLTranslator {

	public SnmpTranslator(XMLTranslator xmlTranslator) {
		super(xmlTranslator, "SnmpCollection");
	}

	public Class IXMLTranslator_getDescriptorClass() {
		return ESESnmpCollectionDescriptor.class;
	}

	protected ElementType doCreateElementType(AESEConstructID id, IDescriptor snmpDescriptor) throws TypeException, ConstructNotFoundException {
        ObjectFactory of = new ObjectFactory();
        SnmpCollectionType scType = of.createSnmpCollectionType();
        ESESnmpCollectionDescriptor descriptor = (ESESnmpCollectionDescriptor) snmpDescriptor;
        AESEConstructID mg = descriptor.getMetricGroupingID();
        MetricGroupingIDType idType = of.createMetricGroupingIDType();
        // With no grouping ID the collection still gets an empty metric grouping ID element rather
        // than none.
        if (mg != null) {
            populateBaseID(idType, mg, lookupDescriptor(mg), lookupDomain(id));
        }
        scType.setMetricGroupingID(idType);
        return scType;
	}

}
