package com.ca.apm.agent.jmxclient.api;

import javax.management.ObjectName;

/**
 * A metric's subscription to an MBean: an attribute or an operation whose polled value goes to a
 * metric listener.
 */
public abstract class JmxAttributeOperationSubscriber {

    private final ObjectName objectName;

    protected JmxAttributeOperationSubscriber(ObjectName objectName) {
        this.objectName = objectName;
    }

    public ObjectName getObjectName() {
        return objectName;
    }
}
