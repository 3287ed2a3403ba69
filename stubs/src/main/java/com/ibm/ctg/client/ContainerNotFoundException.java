/*
 * Stand-in for the gateway client's exception (com.ibm.ctg.client.ContainerNotFoundException)
 * for a container name that a channel does not hold.
 */
package com.ibm.ctg.client;

public class ContainerNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContainerNotFoundException(String containerName) {
		super("No container named " + containerName);
	}
}
