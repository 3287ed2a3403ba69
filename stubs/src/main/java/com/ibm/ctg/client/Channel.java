/*
 * Stand-in for the gateway client's channel (com.ibm.ctg.client.Channel): a named set of
 * containers that an ECI request carries instead of a COMMAREA.
 */
package com.ibm.ctg.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Channel {

	private final String name;
	private final Map<String, Container> containers = new LinkedHashMap<String, Container>();

	public Channel(String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("A channel needs a name");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a container of character data.
	 * 
	 * @throws IllegalArgumentException if the channel already holds a container of that name
	 */
	public synchronized Container createContainer(String containerName, String data) {
		if (containers.containsKey(containerName)) {
			throw new IllegalArgumentException("The channel " + name + " already holds a container named " + containerName);
		}
		Container container = new Container(containerName, data);
		containers.put(containerName, container);
		return container;
	}

	public synchronized Container getContainer(String containerName) throws ContainerNotFoundException {
		Container container = containers.get(containerName);
		if (container == null) {
			throw new ContainerNotFoundException(containerName);
		}
		return container;
	}

	public synchronized void deleteContainer(String containerName) throws ContainerNotFoundException {
		if (containers.remove(containerName) == null) {
			throw new ContainerNotFoundException(containerName);
		}
	}
}
