/*
 * Holds one graph edge: source and target ids plus a time to live. The ids stay null and ttl stays
 * 0 until their setters run. The fields are package-private, so classes in the same package can
 * set them directly.
 */
package com.ca.agent.extensions.dbmon.atc;

public class Edge {

    String source;
    String target;
    long ttl;

    public String getSource() {
        return source;
    }

    public void setSource(String sourceId) {
        this.source = sourceId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String targetId) {
        this.target = targetId;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long timetolive) {
        this.ttl = timetolive;
    }


}
