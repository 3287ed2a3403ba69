package com.ca.agent.extensions.dbmon.atc;

/**
 * Graph payload for ATC, carrying a time to live and a layer.
 */
public class ApmData {

    /**
     * Default lifetime for nodes and edges in ATC is 2 hours.
     */
    public static final long DEFAULT_ATC_REPORT_TIME = 2 * 60 * 60 * 1000L;//in milli seconds
    public static final String ATC_APPLICATION_LAYER = "ATC";
    public static final String ATC_INFRA_LAYER = "INFRASTRUCTURE";

    Graph graph;
    long ttl;
    String layer;

    /**
     * Defaults are a ttl of 2 * 60 * 60 * 1000 = 7,200,000 ms and the INFRASTRUCTURE layer, not
     * ATC.
     */
    public ApmData(Graph constructedGraph) {
        this.setGraph(constructedGraph);
        this.setTtl(DEFAULT_ATC_REPORT_TIME);
        setLayer(ATC_INFRA_LAYER);
    }

    /**
     * A graph with the given time to live (ms), in the INFRASTRUCTURE layer.
     */
    public ApmData(Graph constructedGraph, long ttl) {
        this(constructedGraph);
        this.setTtl(ttl);
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }
    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }
    public Graph getGraph() {
        return graph;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
    }
}
