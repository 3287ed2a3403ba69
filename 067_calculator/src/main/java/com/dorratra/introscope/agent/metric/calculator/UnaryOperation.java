package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

/**
 * Abstract implementation of UNARY operators (operators working on one Metric object). The operations can be easily
 * combined to form chains of operations, e.g. ADD(MUL(m1,m2),MUL(m3,m4)
 */
public abstract class UnaryOperation extends Operation {

    Operation operand;

    UnaryOperation(Operation op) {
        operand = op;
    }

    /**
     * @see com.dorratra.introscope.agent.metric.calculator.Operation#setService(com.dorratra.introscope.agent.metric.calculator.CalculatorService)
     */
    public Operation setService(CalculatorService service) {
        this.service = service;
        // Propagates down the chain so every nested operand uses the same service.
        operand.setService(service);
        return this;
    }

    public void setDebug(boolean value) {
        this.debug = value;
        // Kept in step with the operand chain, like setService.
        operand.setDebug(value);
    }

    /**
     * @see Operation#invoke(java.lang.String[])
     */
    public IMetricDataValue invoke(String[] vars) {
        IMetricDataValue value = operand.invoke(vars);
        // A missing operand value short-circuits: calculate is not called and nothing is recorded.
        if (value == null) {
            return null;
        }

        IMetricDataValue result = calculate(vars, value);

        // Null from calculate means no result, so nothing is recorded for these vars.
        if (result != null) {
            recordResult(vars, result);
        }

        return result;
    }

   /**
    * Calculates the value of the operation
    * @param vars
    * @param operandValue
    * @return the calculated value, or null if there is none
    */
   protected abstract IMetricDataValue calculate(String[] vars, IMetricDataValue operandValue);
}
