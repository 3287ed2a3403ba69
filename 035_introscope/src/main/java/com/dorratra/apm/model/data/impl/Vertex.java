/*
 * Holds one vertex. Its name, abstraction and hierarchy levels, agent and type are fixed at
 * construction and form its identity; its parent, properties and metric paths can change without
 * changing equals or hashCode. The type string is wrapped in a VertexType, so that part of
 * equality compares the strings. Agent equality is delegated, so for an Agent it goes by name,
 * host and process.
 */
package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IApmAgent;
import com.dorratra.apm.model.data.IApmMetricPath;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.IApmVertexType;
import com.dorratra.apm.model.data.types.AbstractionLevel;
import com.dorratra.apm.model.data.types.HierarchyLevel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * A vertex of the APM model, identified by its name, levels, agent and type.
 */
public class Vertex extends ABaseApmObject implements IApmVertex {

    private static final long serialVersionUID = 1L;

    private final String fName;
    private final AbstractionLevel fAbstractionLevel;
    private final HierarchyLevel fHierarchyLevel;
    private final IApmAgent fAgent;
    private final IApmVertexType fVertexType;
    /**
     * Null until set. It is not part of equality, so a parent can be set after the vertex is
     * already in a set.
     */
    private IApmVertex fParent;
    /**
     * Starts empty and non-null, but setProperties stores whatever object it is given, null
     * included.
     */
    private Properties fProperties = new Properties();
    /**
     * A HashSet, so a path already present (equal text for MetricPath) is kept once.
     */
    private final Set<IApmMetricPath> fMetricPaths = new HashSet<IApmMetricPath>();

    public Vertex(String name, AbstractionLevel abstractionLevel, HierarchyLevel hierarchyLevel, IApmAgent agent,
            String vertexType) {
        fName = name;
        fAbstractionLevel = abstractionLevel;
        fHierarchyLevel = hierarchyLevel;
        fAgent = agent;
        fVertexType = new VertexType(vertexType);
    }

    public String getName() {
        return fName;
    }

    public AbstractionLevel getAbstractionLevel() {
        return fAbstractionLevel;
    }

    public HierarchyLevel getHierarchyLevel() {
        return fHierarchyLevel;
    }

    public IApmAgent getAgent() {
        return fAgent;
    }

    public IApmVertexType getVertexType() {
        return fVertexType;
    }

    public IApmVertex getParent() {
        return fParent;
    }

    public void setParent(IApmVertex parent) {
        fParent = parent;
    }

    /**
     * Returns the held object itself, so callers change the vertex's properties through it.
     */
    public Properties getProperties() {
        return fProperties;
    }

    public void setProperties(Properties properties) {
        fProperties = properties;
    }

    /**
     * The live set of the vertex's metric paths.
     */
    public Collection<IApmMetricPath> getMetricPaths() {
        return fMetricPaths;
    }

    /**
     * Adds to the existing set rather than replacing it: paths already there stay, and duplicates
     * are dropped.
     */
    public void addMetricPaths(Collection<? extends IApmMetricPath> metricPaths) {
        fMetricPaths.addAll(metricPaths);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vertex)) {
            return false;
        }
        Vertex vertex = (Vertex) other;
        return Objects.equals(fName, vertex.fName) && fAbstractionLevel == vertex.fAbstractionLevel
                && fHierarchyLevel == vertex.fHierarchyLevel && Objects.equals(fAgent, vertex.fAgent)
                && Objects.equals(fVertexType, vertex.fVertexType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fName, fAbstractionLevel, fHierarchyLevel, fAgent, fVertexType);
    }

    @Override
    public String toString() {
        return fName + " (" + fVertexType + ", " + fAgent + ")";
    }
}
