package com.dorratra.introscope.agent.service.response;

/**
 * One vertex of the app map as the topology service returns it: its id and attributes. Filled by
 * Gson.
 */
public class Vertex {

	private String id;
	private Attributes attributes;

	public String getId() {
		return id;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return "[id = " + id + ", attributes = " + attributes + "]";
	}
}
