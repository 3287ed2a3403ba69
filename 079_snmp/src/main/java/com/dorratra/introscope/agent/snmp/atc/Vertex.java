package com.dorratra.introscope.agent.snmp.atc;

/**
 * A node of the topology graph: its id, its layer and its attributes. VertexSerializer reads and
 * writes it.
 */
public class Vertex {

	private String id;
	private String layer;
	private Attributes attributes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}
}
