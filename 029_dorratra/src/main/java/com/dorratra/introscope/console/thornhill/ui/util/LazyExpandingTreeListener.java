/*
 * Loads tree nodes on demand: just before any node opens, a node implementing ILazyLoadingTreeNode
 * is told to expand. Other nodes and collapses are left untouched.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

/**
 * Expands lazy-loading tree nodes when they are about to be expanded.
 */
public class LazyExpandingTreeListener implements TreeWillExpandListener
{
    /**
     * The empty body means collapses are never vetoed.
     */
    public void treeWillCollapse (TreeExpansionEvent event)
        throws ExpandVetoException
    {
    }

    public void treeWillExpand (TreeExpansionEvent event)
        throws ExpandVetoException
    {
        Object lastPathComponent = event.getPath ().getLastPathComponent ();
        if (lastPathComponent instanceof ILazyLoadingTreeNode)
        {
            ILazyLoadingTreeNode node = (ILazyLoadingTreeNode)lastPathComponent;
            // No veto is thrown here, so the expansion always goes ahead after the node is asked
            // to expand.
            node.expand (true);
        }
    }
}
