package com.ca.agent.extensions.dbmon.atc;

import java.util.ArrayList;
import java.util.List;

/**
 * The vertices and edges sent to the app map's graph store inside an ApmData, serialized with
 * Gson as {"vertices":[...],"edges":[...]}.
 */
public class Graph {

    private List<Vertex> vertices = new ArrayList<Vertex>();
    private List<Edge> edges = new ArrayList<Edge>();

    public void putVertexInfo(Vertex vertex) {
        vertices.add(vertex);
    }

    public void removeVertexInfo(Vertex vertex) {
        vertices.remove(vertex);
    }

    public void putEdgeInfo(Edge edge) {
        edges.add(edge);
    }

    public List<Vertex> getVertices() {
        return vertices;
    }

    public List<Edge> getEdges() {
        return edges;
    }
}
