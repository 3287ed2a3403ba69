/*
 * Holds vertex and edge arrays that Gson fills by reflection, since there are no setters.
 */
package com.dorratra.introscope.agent.snmp.atc;

public class Graph {

	private Vertex[] vertices;
	private Edge[] edges;
	
	public Vertex[] getVertices() {
		return this.vertices;
	}
	
	public Edge[] getEdges() {
		return this.edges;
	}
}
