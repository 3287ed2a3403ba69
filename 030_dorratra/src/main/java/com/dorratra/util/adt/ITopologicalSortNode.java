package com.dorratra.util.adt;

/**
 * A node that TopologicalSorter can identify.
 */
public interface ITopologicalSortNode
{
    /**
     * @return the id by which other nodes name this one as a dependency
     */
    String ITopologicalSortNode_getId();
}
