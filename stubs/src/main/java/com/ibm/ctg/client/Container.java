/*
 * Stand-in for a container of the gateway client (com.ibm.ctg.client.Container): one named piece
 * of character data that a channel carries to the CICS program and back.
 */
package com.ibm.ctg.client;

public class Container {

	private final String name;
	private final String data;

	Container(String name, String data) {
		this.name = name;
		this.data = data;
	}
}
