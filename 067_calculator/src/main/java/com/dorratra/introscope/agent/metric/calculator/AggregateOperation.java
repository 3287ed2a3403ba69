package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

/**
 * Hands the operand's value on as it is. Every value that resolves to the same result metric is
 * aggregated into it, so a result pattern that leaves out some of the variables sums up the
 * metrics that differ only in those, e.g. all URLs of an application.
 */
public class AggregateOperation extends UnaryOperation {

	public AggregateOperation(Operation op) {
		super(op);
	}

	@Override
	protected IMetricDataValue calculate(String[] vars, IMetricDataValue operandValue) {
		return operandValue;
	}
}
