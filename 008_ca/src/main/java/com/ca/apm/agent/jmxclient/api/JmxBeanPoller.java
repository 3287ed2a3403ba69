/*
 * Polls one MBean. It reads all subscribed attributes in a single getAttributes call, invokes each
 * subscribed operation, and pushes each value to the listeners registered for it. The constructor
 * groups the subscribers' listeners by attribute name and by operation, and those maps, together
 * with their key arrays, are the state that poll works from and prunes. Attributes missing from a
 * poll, and listeners whose validate rejects a value, are closed and dropped, so this poller only
 * loses subscriptions over time. onStop closes every listener that remains, and after each poll
 * the shared JMX clamp is evaluated again.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Controls polling of single JMX bean (mbean)
 */
public class JmxBeanPoller {
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final ObjectName name;
    /**
     * The names passed to getAttributes. poll replaces it with a shorter array when attributes
     * disappear, keeping it in step with the keys of attListeners.
     */
    private String[] attributes;
    private Map<String, List<MetricValueListener<?>>> attListeners;
    /**
     * Shared clamp instance, created on first use with the configured agent. It is assigned before
     * the constructor body runs.
     */
    JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
    /**
     * Fixed at construction. Unlike attributes, operations are never removed, even after all their
     * listeners have been closed.
     */
    private final Operation[] operations;
    private final Map<Operation, List<MetricValueListener<?>>> opListeners;

    /**
     * Creates new poller for specified object name and subscribers.
     *
     * @param name object name of the mbean
     * @param subscribers attribute and operation subscribers whose listeners are grouped by attribute or operation
     */
    JmxBeanPoller(ObjectName name, List<JmxAttributeOperationSubscriber> subscribers) {
        this.name = name;
        Map<String, List<MetricValueListener<?>>> atMap = new HashMap<>();
        Map<Operation, List<MetricValueListener<?>>> opMap = new HashMap<>();
        // A subscriber that implements both interfaces is registered under its attribute and under
        // its operation. Listeners for the same key keep their subscription order.
        for (JmxAttributeOperationSubscriber subscriber : subscribers) {
            if (subscriber instanceof AttributeSubscriber) {
                AttributeSubscriber atSubscriber = (AttributeSubscriber) subscriber;
                List<MetricValueListener<?>> existing = atMap.get(atSubscriber.getAttribute());
                if (existing == null) {
                    existing = new ArrayList<>();
                    atMap.put(atSubscriber.getAttribute(), existing);
                }
                existing.add(atSubscriber.getAttributeListener());
            }
            if (subscriber instanceof OperationSubscriber) {
                OperationSubscriber opSubscriber = (OperationSubscriber) subscriber;
                List<MetricValueListener<?>> existing = opMap.get(opSubscriber.getOperation());
                if (existing == null) {
                    existing = new ArrayList<>();
                    opMap.put(opSubscriber.getOperation(), existing);
                }
                existing.add(opSubscriber.getOperationListener());
            }
        }
        attListeners = atMap;
        attributes = attListeners.keySet().toArray(new String[0]);
        opListeners = opMap;
        // Operation is used as a map key, so subscriptions to operations that are equal by
        // Operation's equality share one invocation per poll.
        operations = opListeners.keySet().toArray(new Operation[0]);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.logTraceMessage("Created poller for Mbean: " + toString() + " with " + attListeners.size() + " attribute listeners and " + opListeners.size() + " operation listeners");
        }
    }

    /**
     * Updates the listeners with the current attribute values and operation results.
     *
     * @param server where mbean is located
     */
    public void poll(MBeanServerConnection server) throws Exception {
        boolean trace = LOGGER.isTraceEnabled();
        AttributeList attList = null;
        List<MetricValueListener<?>> listeners = null;

        try {
            // One bulk read. UnmarshalException, InstanceNotFoundException and ReflectionException
            // are wrapped in AttributeFetchException along with the name and attribute list, while
            // any other exception from the connection propagates unchanged.
            attList = server.getAttributes(name, attributes);
        } catch (UnmarshalException | InstanceNotFoundException | ReflectionException e) {
            LOGGER.logDebugMessage("Got exception while polling for bean: " + toString() + "Object name - " + name, e);
            throw new AttributeFetchException(name, attributes, e);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.logTraceMessage("Polling data - name = " + name + ",  attribute values list size =  " + (attList == null ? 0 : attList.asList().size()));
        }

        // getAttributes returns only the attributes it could read, so a shorter list means some
        // are missing. For example, with attributes [A, B, C] and a result holding A and C, B is
        // found missing, its listeners are closed and removed, and attributes becomes [A, C] for
        // later polls.
        if (attributes.length > attList.size()) {
            List<String> invalidAttributes = new ArrayList<>();
            for (String attribute : attributes) {
                boolean found = false;
                for (Attribute att : attList.asList()) {
                    // Names are matched exactly, so case matters.
                    if (att.getName().equals(attribute)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    LOGGER.logDebugMessage("Attribute unavailable at the time of polling -  " + attribute);
                    invalidAttributes.add(attribute);
                }
            }
            for (String invalidAttribute : invalidAttributes) {
                List<MetricValueListener<?>> invalidListeners = attListeners.get(invalidAttribute);
                if (invalidListeners != null) {
                    for (MetricValueListener invalidListener : invalidListeners) {
                        invalidListener.close();
                        LOGGER.logDebugMessage("Closing metric listener for  - " + invalidAttribute);
                    }
                }
                attListeners.remove(invalidAttribute);
            }
            // The array is rebuilt through a list so that the missing names are dropped while the
            // remaining order is kept.
            List<String> tempAttList = new ArrayList<>();
            Collections.addAll(tempAttList, attributes);
            tempAttList.removeAll(invalidAttributes);
            attributes = tempAttList.toArray(new String[0]);
        }

        if (attList != null) {
            for (Attribute att : attList.asList()) {
                listeners = attListeners.get(att.getName());
                // Iterates over a copy, because listeners that fail are removed from the live list
                // inside the loop.
                for (MetricValueListener l : new ArrayList<>(listeners)) {
                    Object v = att.getValue();
                    // A listener that rejects a value is closed and unsubscribed for good, while
                    // the other listeners on the same attribute still receive the value.
                    if (l.validate(v)) {
                        l.update(v);
                    } else {
                        LOGGER.logDebugMessage("Closing listener for invalid attribute" + att.getName());
                        l.close();
                        listeners.remove(l);
                        if (trace) {
                            LOGGER.logTraceMessage("Attribute Value Validator - Runtime validation failed for attribute: " + att + ". Assigned listener does not support value type.");
                        }
                    }
                }
            }
        }

        for (Operation op : operations) {
            listeners = opListeners.get(op);
            // Every operation is invoked on every poll. An exception from invoke propagates and
            // skips the remaining operations and the clamp check.
            Object v = server.invoke(name, op.getOperationName(), op.getOperationParams(), op.getOperationSig());
            for (MetricValueListener l : new ArrayList<>(listeners)) {
                if (l.validate(v)) {
                    l.update(v);
                } else {
                    LOGGER.logDebugMessage("Closing listener for invalid operation" + op.getOperationName());
                    l.close();
                    listeners.remove(l);
                    if (trace) {
                        LOGGER.logTraceMessage("Operation Value Validator - Runtime validation failed for operation: " + op.getOperationName() + ". Assigned listener does not support value type.");
                    }
                }
            }
        }
        // Re-evaluates the clamp after each completed poll, which also refreshes its status
        // metric.
        clamp.isClampHit();
    }

    /**
     * Invoked when poller is stopped
     */
    public void onStop() {
        // Closes and clears the attribute and operation listeners.
        LOGGER.logDebugMessage("Stopping polling for jmx bean " + name);
        for (List<MetricValueListener<?>> listeners : attListeners.values()) {
            for (MetricValueListener<?> listener : listeners) {
                listener.close();
            }
        }
        attListeners.clear();
        for (List<MetricValueListener<?>> listeners : opListeners.values()) {
            for (MetricValueListener<?> listener : listeners) {
                listener.close();
            }
        }
        opListeners.clear();
    }

    @Override
    public String toString() {
        return "{objectName: " + name + ", attributes: " + Arrays.toString(attributes) + "}";
    }

    @Override
    public int hashCode() {
        // Combines the listener map, the attribute array and the name, the same fields that equals
        // compares; operations and their listeners are not part of either method.
        final int prime = 31;
        int result = 1;
        result = prime * result + attListeners.hashCode();
        result = prime * result + Arrays.hashCode(attributes);
        result = prime * result + name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JmxBeanPoller other = (JmxBeanPoller) obj;
        if (!name.equals(other.name))
            return false;
        if (!Arrays.equals(attributes, other.attributes))
            return false;
        if (!attListeners.equals(other.attListeners))
            return false;
        return true;
    }
}
