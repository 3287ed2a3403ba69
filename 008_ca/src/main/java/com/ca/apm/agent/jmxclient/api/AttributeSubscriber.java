/*
 * Binds one MBean attribute to the listener that receives its polled value: the object name is
 * kept by the superclass, while the attribute name and listener are stored here and fixed at
 * construction, with no setters.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.ObjectName;

/**
 * An MBean attribute whose polled value goes to a metric listener.
 */
public class AttributeSubscriber extends JmxAttributeOperationSubscriber {

    private final String attribute;
    private final MetricValueListener<?> attributeListener;

    public AttributeSubscriber(ObjectName objectName, String attribute, MetricValueListener<?> attributeListener) {
        super(objectName);
        this.attribute = attribute;
        this.attributeListener = attributeListener;
    }

    public String getAttribute() {
        return attribute;
    }

    public MetricValueListener<?> getAttributeListener() {
        return attributeListener;
    }
}
