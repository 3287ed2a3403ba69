/*
 * Holds one directed edge: the head vertex, tail vertex and owner, all fixed at construction, plus
 * head and tail owners that may be set later. Equality and hashing use only the three fixed parts,
 * so changing the head or tail owner does not change an edge's identity in hash sets or map keys.
 */
package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;

import java.util.Objects;

/**
 * An edge of the APM model, identified by its head and tail vertices and its owner.
 */
public class Edge extends ABaseApmObject implements IApmEdge {

    private static final long serialVersionUID = 1L;

    private final IApmVertex fHeadVertex;
    private final IApmVertex fTailVertex;
    private final IApmOwner fOwner;
    /**
     * Null until set; neither this nor the tail owner is part of equals or hashCode.
     */
    private IApmOwner fHeadOwner;
    private IApmOwner fTailOwner;

    public Edge(IApmVertex headVertex, IApmVertex tailVertex, IApmOwner owner) {
        fHeadVertex = headVertex;
        fTailVertex = tailVertex;
        fOwner = owner;
    }

    public IApmVertex getHeadVertex() {
        return fHeadVertex;
    }

    public IApmVertex getTailVertex() {
        return fTailVertex;
    }

    public IApmOwner getOwner() {
        return fOwner;
    }

    public IApmOwner getHeadOwner() {
        return fHeadOwner;
    }

    public void setHeadOwner(IApmOwner headOwner) {
        fHeadOwner = headOwner;
    }

    public IApmOwner getTailOwner() {
        return fTailOwner;
    }

    public void setTailOwner(IApmOwner tailOwner) {
        fTailOwner = tailOwner;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Edge)) {
            return false;
        }
        Edge edge = (Edge) other;
        return Objects.equals(fHeadVertex, edge.fHeadVertex) && Objects.equals(fTailVertex, edge.fTailVertex)
                && Objects.equals(fOwner, edge.fOwner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fHeadVertex, fTailVertex, fOwner);
    }

    /**
     * Reads from tail to head; e.g. tail "X", head "Y" and an Owner named "App" of type
     * APPLICATION print as "X --(App (APPLICATION))--> Y".
     */
    @Override
    public String toString() {
        return fTailVertex + " --(" + fOwner + ")--> " + fHeadVertex;
    }
}
