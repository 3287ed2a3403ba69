package com.dorratra.util.adt;

/**
 * A node that TopologicalSorter orders after the nodes it depends on.
 */
public interface ITopologicalSort extends ITopologicalSortNode
{
    /**
     * @return the ids of the nodes this one depends on
     */
    String[] ITopologicalSort_getDependencies();

    /**
     * @return the rank the last sort gave: 1 for a node without dependencies in the sorted set,
     *         otherwise one more than the highest rank among its dependencies
     */
    int ITopologicalSort_getRank();

    void ITopologicalSort_setRank(int rank);
}
