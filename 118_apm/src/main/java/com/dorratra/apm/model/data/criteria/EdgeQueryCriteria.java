package com.dorratra.apm.model.data.criteria;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.OwnerType;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * What edges of the APM model a client asks the server for: built by chaining, starting from
 * create(); each call narrows the query and returns the criteria.
 */
public class EdgeQueryCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fOwnerNamePrefix;
    private OwnerType fOwnerType;
    private IApmOwner fOwner;
    private HierarchyLevel fVertexHierarchyLevel;
    private boolean fSecondaryContextEdges;
    private long fStartTime = -1;
    private long fEndTime = -1;
    private long fRelativeWindowInMillis = -1;

    public static EdgeQueryCriteria create() {
        return new EdgeQueryCriteria();
    }

    /**
     * Edges whose owner is of the type and has a name that starts with the prefix.
     */
    public EdgeQueryCriteria ownerNameStartsWith(String prefix, OwnerType ownerType) {
        fOwnerNamePrefix = prefix;
        fOwnerType = ownerType;
        return this;
    }

    /**
     * Edges of this owner.
     */
    public EdgeQueryCriteria ownerObjectEq(IApmOwner owner) {
        fOwner = owner;
        return this;
    }

    /**
     * Edges between vertices of this hierarchy level.
     */
    public EdgeQueryCriteria vertexHierarchyLevelEq(HierarchyLevel hierarchyLevel) {
        fVertexHierarchyLevel = hierarchyLevel;
        return this;
    }

    /**
     * Also the edges that the owner's components take part in within other owners' transactions.
     */
    public EdgeQueryCriteria secondaryContextEdges() {
        fSecondaryContextEdges = true;
        return this;
    }

    /**
     * Edges updated between the two times (milliseconds since the epoch).
     */
    public EdgeQueryCriteria timeRangeAbsolute(long startTime, long endTime) {
        fStartTime = startTime;
        fEndTime = endTime;
        fRelativeWindowInMillis = -1;
        return this;
    }

    /**
     * Edges updated within the given time back from now.
     */
    public EdgeQueryCriteria timeRangeRelative(long window, TimeUnit unit) {
        fRelativeWindowInMillis = unit.toMillis(window);
        fStartTime = -1;
        fEndTime = -1;
        return this;
    }

    public IApmOwner getOwner() {
        return fOwner;
    }

    public String getOwnerNamePrefix() {
        return fOwnerNamePrefix;
    }

    public OwnerType getOwnerType() {
        return fOwnerType;
    }

    public HierarchyLevel getVertexHierarchyLevel() {
        return fVertexHierarchyLevel;
    }

    public boolean isSecondaryContextEdges() {
        return fSecondaryContextEdges;
    }

    public String toString() {
        return "EdgeQueryCriteria[owner " + (fOwner != null ? fOwner.getName() : fOwnerNamePrefix + "* (" + fOwnerType + ")")
            + ", level " + fVertexHierarchyLevel + (fSecondaryContextEdges ? ", secondary context" : "")
            + (fRelativeWindowInMillis >= 0 ? ", last " + fRelativeWindowInMillis + " ms" : fStartTime >= 0 ? ", " + fStartTime + ".." + fEndTime : "")
            + "]";
    }
}
