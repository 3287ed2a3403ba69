/*
 * Loads a graph from JSON and writes it back, building a new Gson on each call with the three
 * adapters registered. Loading passes a null resolver, so values stay as they were read. Writing
 * hands the caller's resolver to every adapter, so string attributes and vertex ids can be
 * replaced on output.
 */
package com.dorratra.introscope.agent.snmp.atc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GraphStore {

	private Graph graph;
	
	public static GraphStore create(String s) {
		Gson gson = new GsonBuilder()
		   .registerTypeAdapter(Vertex.class, new VertexSerializer(null))
		   .registerTypeAdapter(Attributes.class, new AttributeSerializer(null))
		   .registerTypeAdapter(NetworkInterface.class, new NetworkInterfaceSerializer(null))
		   .create();
		return gson.fromJson(s, GraphStore.class);
	}
	
	public String getJsonString(IAttributeResolver resolver) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Vertex.class, new VertexSerializer(resolver))
				.registerTypeAdapter(Attributes.class, new AttributeSerializer(resolver))
				.registerTypeAdapter(NetworkInterface.class, new NetworkInterfaceSerializer(resolver))
				.create();
		return gson.toJson(this);
	}
	
	public Graph getGraph() {
		return this.graph;
	}
}
