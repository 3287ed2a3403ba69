package com.dorratra.util.adt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders nodes so that every node comes after the nodes it depends on.
 */
public final class TopologicalSorter
{
    /**
     * The rank given to nodes that cannot be ordered.
     */
    public static final int kUnresolvedRank = -1;

    private TopologicalSorter()
    {
    }

    /**
     * Ranks the nodes and returns those that could be ranked, lowest rank first (nodes of equal
     * rank keep their given order). A dependency counts as met when its id is in available (rank
     * 0) or is the id of a ranked node. Nodes with a dependency that is never met, directly or
     * through another node, or that depend on each other in a cycle, get kUnresolvedRank and are
     * added to unresolved instead. Example: for A, B depending on A, and C depending on D, with
     * nothing available, the result is A (rank 1), B (rank 2) and C is unresolved.
     *
     * @param nodes the nodes to order; ids should be unique
     * @param available ids of nodes outside the set that are already in place, or null
     * @param unresolved receives the nodes that cannot be ordered, or null
     */
    public static <T extends ITopologicalSort> List<T> sort(Collection<T> nodes, Set<String> available, List<T> unresolved)
    {
        Map<String, T> ranked = new HashMap<String, T>();
        List<T> pending = new ArrayList<T>(nodes);
        boolean progress = true;
        while (progress && !pending.isEmpty())
        {
            progress = false;
            List<T> stillPending = new ArrayList<T>();
            for (T node : pending)
            {
                int rank = rankOf(node, ranked, available);
                if (rank == kUnresolvedRank)
                {
                    stillPending.add(node);
                }
                else
                {
                    node.ITopologicalSort_setRank(rank);
                    ranked.put(node.ITopologicalSortNode_getId(), node);
                    progress = true;
                }
            }
            pending = stillPending;
        }

        List<T> result = new ArrayList<T>();
        for (T node : nodes)
        {
            if (!pending.contains(node))
            {
                result.add(node);
            }
        }
        // stable, so equal ranks keep the given order
        Collections.sort(result, new Comparator<T>() {
            public int compare(T a, T b)
            {
                return Integer.compare(a.ITopologicalSort_getRank(), b.ITopologicalSort_getRank());
            }
        });

        for (T node : pending)
        {
            node.ITopologicalSort_setRank(kUnresolvedRank);
            if (unresolved != null)
            {
                unresolved.add(node);
            }
        }
        return result;
    }

    /**
     * @return the rank of node when all its dependencies are met, otherwise kUnresolvedRank
     */
    private static int rankOf(ITopologicalSort node, Map<String, ? extends ITopologicalSort> ranked, Set<String> available)
    {
        int highest = 0;
        String[] dependencies = node.ITopologicalSort_getDependencies();
        for (int i = 0; dependencies != null && i < dependencies.length; i++)
        {
            ITopologicalSort dependency = ranked.get(dependencies[i]);
            if (dependency != null)
            {
                highest = Math.max(highest, dependency.ITopologicalSort_getRank());
            }
            else if (available == null || !available.contains(dependencies[i]))
            {
                return kUnresolvedRank;
            }
        }
        return highest + 1;
    }
}
