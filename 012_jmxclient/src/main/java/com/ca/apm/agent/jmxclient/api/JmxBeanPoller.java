package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * 
 *Represents a  JMX Bean Object name and Attribute, corresponding Metric Listener, ...
 */
public class JmxBeanPoller {

	private static final Logger.ILoggingHandler LOGGER = Configuration
			.getLogger();
	private final ObjectName name;
	private ObjectName currObjectName;

	private String[] attributes; // array of configured JMX attributes
	private Map<String, List<MetricValueListener<?>>> attListeners; // listeners for attributes
	JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
	private final Operation[] operations; // array of configured JMX operations for the MBean
	private final Map<Operation, List<MetricValueListener<?>>> opListeners; // Listeners for operations

	/**
	 * Create a poller
	 * 
	 * @param name
	 *            Name of the bean
	 * @param subscribers
	 *            List of subscribers
	 */
	JmxBeanPoller(ObjectName name,
			List<JmxAttributeOperationSubscriber> subscribers) {
		// A subscriber that implements both interfaces is registered in both maps.
		this.name = name;

		Map<String, List<MetricValueListener<?>>> atMap = new HashMap<String, List<MetricValueListener<?>>>();
		Map<Operation, List<MetricValueListener<?>>> opMap = new HashMap<Operation, List<MetricValueListener<?>>>();
		for (JmxAttributeOperationSubscriber subscriber : subscribers) {

			// add only if AttributeSubscriber implemented
			if (subscriber instanceof AttributeSubscriber) {
				final AttributeSubscriber atSubscriber = (AttributeSubscriber) subscriber;

				// Subscribers for the same attribute share one list, so each attribute name is
				// requested only once per poll.
				List<MetricValueListener<?>> existing = atMap
						.get(atSubscriber.getAttribute());
				if (existing == null) {
					existing = new ArrayList<MetricValueListener<?>>();
					atMap.put(atSubscriber.getAttribute(), existing);
				}
				existing.add(atSubscriber.getAttributeListener());
			}

			// add only if OperationSubscriber implemented
			if (subscriber instanceof OperationSubscriber) {
				final OperationSubscriber opSubscriber = (OperationSubscriber) subscriber;

				List<MetricValueListener<?>> existing = opMap
						.get(opSubscriber.getOperation());
				if (existing == null) {
					existing = new ArrayList<MetricValueListener<?>>();
					opMap.put(opSubscriber.getOperation(), existing);
				}
				existing.add(opSubscriber.getOperationListener());
			}
		}
		this.attListeners = atMap;
		// The order of attributes follows the HashMap keys, not the order of the subscribers.
		this.attributes = attListeners.keySet().toArray(new String[0]);
		this.opListeners = opMap;

		// Set the operations(if any)
		Set<Operation> keys = opListeners.keySet();
		// operations holds each distinct Operation once. Its equality decides whether two
		// subscribers share a listener list.
		this.operations = keys.toArray(new Operation[0]);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage("Created poller for Mbean: "
					+ this.toString() + " with " + attListeners.size()
					+ " attribute listeners and " + opListeners.size()
					+ " operation listeners");
		}
	}

	/**
	 * Poll and update the listeners with new values
	 * 
	 * @param server
	 *            Server object from which the values are polled
	 * @throws Exception
	 *             Polled exception
	 */
	public void poll(final MBeanServerConnection server) throws Exception {

		final boolean trace = LOGGER.isTraceEnabled();

		AttributeList attList = null;
		List<MetricValueListener<?>> listeners = null;

		try {
			// Fetch attributes
			currObjectName = name;
			String attributeName = name != null ? name.toString() : "";
			// These two configured names are queried under a different object name. name itself
			// stays unchanged, so logging, equals and hashCode still use the configured name.
			if ("org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Read TotalLatency"
					.equals(attributeName)) {
				currObjectName = new ObjectName(
						"org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=TotalLatency");
			}
			if ("org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Write TotalLatency"
					.equals(attributeName)) {
				currObjectName = new ObjectName(
						"org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=TotalLatency");
			}
			attList = server.getAttributes(currObjectName, attributes);
		} catch (UnmarshalException | InstanceNotFoundException | ReflectionException e) {
			LOGGER.logDebugMessage(
					"Got exception while polling for bean: " + toString()
							+ "Object name - " + name, e);
			// Only these three exception types are wrapped in AttributeFetchException. Any other
			// exception from getAttributes propagates as is.
			throw new AttributeFetchException(name, attributes, e);
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage("Polling data - name = " + name
					+ ",  attribute values list size =  "
					+ (attList == null ? 0 : attList.asList().size()));
		}

		// Verify the validity of the attributes returned
		if (attributes.length > attList.size()) {

			List<String> invalidAttributes = new ArrayList<String>();

			for (String attribute : attributes) {
				boolean found = false;
				for (Attribute att : attList.asList()) {
					if (att.getName().equals(attribute)) {
						found = true;
						break;
					}
				}
				if (!found) {
					LOGGER.logDebugMessage("Attribute unavailable at the time of polling -  "
									+ attribute);
					// stopping listener for this attribute
					invalidAttributes.add(attribute);
				}
			}

			// Remove invalid attributes, so that they don't get polled again
			// expecting the attribute to be valid at the next poll
			for (String invalidAttribute : invalidAttributes) {
				List<MetricValueListener<?>> invalidListeners = attListeners
						.get(invalidAttribute);
				if (invalidListeners != null) {
					for (MetricValueListener invalidListener : invalidListeners) {
						invalidListener.close();
						LOGGER.logDebugMessage("Closing metric listener for  - "
										+ invalidAttribute);
					}
				}
				// Drop the listeners of the unavailable attribute
				attListeners.remove(invalidAttribute);
			}

			// Shrinking attributes means later polls no longer request the dropped names. After
			// this, toString, equals and hashCode reflect the reduced set.
			List<String> tempAttList = new ArrayList<>();
			Collections.addAll(tempAttList, attributes);
			tempAttList.removeAll(invalidAttributes);
			attributes = tempAttList.toArray(new String[0]);
		}

		// if non null values returned, dispatch to configured listeners
		if (attList != null) {
			for (Attribute att : attList.asList()) {
				listeners = attListeners.get(att.getName());
				for (Iterator<MetricValueListener<?>> it = listeners.iterator(); it.hasNext();) {
					MetricValueListener l = it.next();
					Object v = att.getValue();

					if (l.validate(v)) {
						l.update(v);
					} else {
						// invalid attribute. stop listener
						LOGGER.logDebugMessage("Closing listener for invalid attribute"
										+ att.getName());

						l.close();
						// remove this listener. So that it doesn't get chosen
						// again for a different value type
						it.remove();

						if (trace) {
							LOGGER.logTraceMessage("Attribute Value Validator - Runtime validation failed for attribute: "
											+ att
											+ ". Assigned listener does not support value type.");
						}
					}
				}
			}
		}

		// fetch operation values only when operations are configured
		for (Operation op : operations) {
			// Fetch operations
			listeners = opListeners.get(op);
			String attName = name != null ? name.toString() : "";
			Object v;
			if (!"org.apache.cassandra.metrics:type=ClientRequest,scope=Read,name=Read TotalLatency"
					.equals(attName)
					&& !"org.apache.cassandra.metrics:type=ClientRequest,scope=Write,name=Write TotalLatency"
							.equals(attName)) {

				// All other beans invoke operations on the configured name. currObjectName is used
				// only for the two remapped Cassandra names.
				v = server.invoke(name, op.getOperationName(),
						op.getOperationParams(), op.getOperationSig());

			} else {
				v = server.invoke(currObjectName, op.getOperationName(),
						op.getOperationParams(), op.getOperationSig());
			}
			// Each listener validates the raw result on its own, so one listener's rejection does
			// not stop the others for the same operation.
			for (Iterator<MetricValueListener<?>> it = listeners.iterator(); it.hasNext();) {
				MetricValueListener l = it.next();

				if (l.validate(v)) {
					l.update(v);
				} else {
					
					// invalid operation .stop listener
					LOGGER.logDebugMessage("Closing listener for invalid operation"
									+ op.getOperationName());

					l.close();
					// remove this listener. So that it doesn't get chosen again
					// for a different value type
					it.remove();

					if (trace) {
						LOGGER.logTraceMessage("Operation Value Validator - Runtime validation failed for operation: "
										+ op.getOperationName()
										+ ". Assigned listener does not support value type.");
					}
				}
			}

		}

		clamp.isClampHit();
	}

	public void onStop() {
		LOGGER.logDebugMessage("Stopping polling for jmx bean " + name);
		// Closes and clears the attribute and operation listeners.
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
		return "{objectName: " + name + ", attributes: "
				+ Arrays.toString(attributes) + "}";
	}

	/**
	 * Hash and equality use the mutable attributes and attListeners, so a poller's hash can change
	 * after poll drops an attribute.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + attListeners.hashCode();
		result = prime * result + Arrays.hashCode(attributes);
		result = prime * result + name.hashCode();
		return result;
	}

	/**
	 * Two pollers are equal if they have equal configuration (object name +
	 * polled values) and listeners
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		JmxBeanPoller other = (JmxBeanPoller) obj;

		if (!name.equals(other.name)) {
			return false;
		}
		if (!Arrays.equals(attributes, other.attributes)) {
			return false;
		}
		if (!attListeners.equals(other.attListeners)) {
			return false;
		}
		return true;
	}
}
