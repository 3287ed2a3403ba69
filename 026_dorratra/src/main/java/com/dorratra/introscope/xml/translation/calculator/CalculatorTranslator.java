/*
 * Builds the CalculatorType XML binding for a calculator. IXMLTranslator_getDescriptorClass names
 * ESECalculatorDescriptor as the descriptor this translator takes. doCreateElementType casts its
 * descriptor to that class and copies the metric grouping reference, the operation and metric type
 * cookies, the target metric and the database record type into a new CalculatorType.
 */
package com.dorratra.introscope.xml.translation.calculator;

import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.xml.binding.CalculatorType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.MetricGroupingIDType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Translates a calculator: its input metric grouping, operation, result type, target metric and
 * database record type.
 */
public class CalculatorTranslator extends AXMLTranslator {

	public CalculatorTranslator(XMLTranslator xmlTranslator) {
		super(xmlTranslator, "Calculator");
	}

	/**
	 * The cast in doCreateElementType depends on receiving a descriptor of the class returned
	 * here.
	 */
	public Class IXMLTranslator_getDescriptorClass() {
		return ESECalculatorDescriptor.class;
	}

	protected ElementType doCreateElementType(AESEConstructID id, IDescriptor calculatorDescriptor) throws TypeException, ConstructNotFoundException {
		ObjectFactory of = new ObjectFactory();
		CalculatorType calculatorType = of.createCalculatorType();
		// Any other descriptor type throws ClassCastException at this point.
		ESECalculatorDescriptor descriptor = (ESECalculatorDescriptor) calculatorDescriptor;
		AESEConstructID mg = descriptor.getMetricGroupingID();
		MetricGroupingIDType idType = of.createMetricGroupingIDType();
		// As for SNMP collections, the grouping's ID element is always attached; the domain comes
		// from the calculator's own id.
		if (mg != null) {
			// lookupDescriptor resolves the grouping's own descriptor from its ID, so
			// populateBaseID receives the grouping's data together with the calculator's domain.
			populateBaseID(idType, mg, lookupDescriptor(mg), lookupDomain(id));
		}
		calculatorType.setMetricGroupingID(idType);
		// The operation and the metric type are copied over as the descriptor's cookies, with no
		// conversion.
		calculatorType.setCalculatorOperator(descriptor.getOperationCookie());
		calculatorType.setCalculatorMetricType(descriptor.getMetricTypeCookie());
		// A calculator without a target attribute leaves Metric unset, so getMetricType is never
		// called with null.
		if (descriptor.getTargetAttribute() != null) {
			calculatorType.setMetric(ESEBindingAssistant.getMetricType(descriptor.getTargetAttribute()));
		}
		calculatorType.setDatabaseRecordType(descriptor.getDatabaseRecordType());
		return calculatorType;
	}
}
