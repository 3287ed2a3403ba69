/*
 * Binds an MBean operation call to the listener that receives its result. The constructor bundles
 * name, signature and parameters into an Operation, and the object name goes to the superclass.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.ObjectName;

/**
 * An MBean operation, invoked with fixed parameters on each poll, whose result goes to a metric
 * listener.
 */
public class OperationSubscriber extends JmxAttributeOperationSubscriber {

    private final Operation operation;
    private final MetricValueListener<?> operationListener;

    public OperationSubscriber(ObjectName objectName, String operationName, String[] operationSig,
        Object[] operationParams, MetricValueListener<?> operationListener) {
        super(objectName);
        // The constructor takes the signature before the parameters, while Operation takes the
        // parameters first, so the order is swapped here.
        this.operation = new Operation(operationName, operationParams, operationSig);
        this.operationListener = operationListener;
    }

    public Operation getOperation() {
        return operation;
    }

    public MetricValueListener<?> getOperationListener() {
        return operationListener;
    }
}
