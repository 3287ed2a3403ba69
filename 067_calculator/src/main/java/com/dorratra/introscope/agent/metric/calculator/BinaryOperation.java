/*
 * Base for operations on two operands. invoke evaluates both child operations with the same
 * variables, hands both results to the subclass's calculate when neither is null, and passes any
 * non-null outcome to recordResult. setService and setDebug push their setting down the whole
 * operand tree.
 */
package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

public abstract class BinaryOperation extends Operation {

	Operation operand1;

	Operation operand2;

	BinaryOperation(Operation op1, Operation op2) {
		this.operand1 = op1;
		this.operand2 = op2;
	}

	@Override
	public Operation setService(CalculatorService service) {
		this.service = service;
		operand1.setService(service);
		operand2.setService(service);
		return this;
	}

	@Override
	public void setDebug(boolean value) {
		this.debug = value;
		operand1.setDebug(value);
		operand2.setDebug(value);
	}

	abstract protected IMetricDataValue calculate(IMetricDataValue v1, IMetricDataValue v2);

	@Override
	public IMetricDataValue invoke(String[] vars) {
		IMetricDataValue v1 = operand1.invoke(vars);
		IMetricDataValue v2 = operand2.invoke(vars);

		// If either operand yields null, nothing is calculated or recorded, and null propagates to
		// the caller.
		if (v1 != null & v2 != null) {
			IMetricDataValue result = calculate(v1, v2);
			if (result != null) {
				recordResult(vars, result);
			}
			return result;
		}
		return null;
	}

}
