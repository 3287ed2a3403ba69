/*
 * Builds one node per distinct resource name from a transaction trace's component tree and keeps
 * the node made for the root component. The constructor walks the tree depth-first from the root.
 * Any resource seen again reuses the node already stored in the map, so each resource gets exactly
 * one node. The panel uses its own layout manager. That manager keeps no per-child state, its
 * layout pass is empty, and it reports the panel's current size as both the preferred and the
 * minimum size.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.map;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class ComponentMapView extends JPanel
{
    private static final long serialVersionUID = -3913753310687772917L;
	/**
	 * Maps a resource name string to its single ComponentNode; it is filled only while the
	 * constructor walks the tree.
	 */
	private Map                fComponentNodes = new HashMap();
    private ComponentNode      fRootNode;
    
    public ComponentMapView(TransactionTraceData ttd)
    {
        setLayout(new Layout());

        //Build all of the ComponentNodes and isolate the RootNode of the map.
        TransactionComponentData rootComponent = ttd.getRootComponent();
        // The root node is the one returned for the root component; nodes for deeper components
        // exist only as map entries.
        this.fRootNode = addNodeForComponentDataWithChildren(rootComponent);
    }

    /**
     * Returns the node for tcd, creating and registering it on first sight of its resource, then
     * recurses into every called component; recursion depth equals the depth of the call tree, and
     * child results are not kept here.
     */
    private ComponentNode addNodeForComponentDataWithChildren(TransactionComponentData tcd)
    {
        ComponentNode node = (ComponentNode)fComponentNodes.get(tcd.getResource());

        if(node == null)
        {
            node = new ComponentNode(tcd);
            fComponentNodes.put(tcd.getResource(), node);
        }

        //Config children nodes.
        int childrenCount = tcd.getCalledComponentCount();
        for(int i = 0; i < childrenCount; i++)
        {
            TransactionComponentData child = tcd.getCalledComponent(i); 
            addNodeForComponentDataWithChildren(child);
        }
        
        return node;
    }

    public ComponentNode getRootNode()
    {
        return this.fRootNode;
    }

    /**
     * The layout manager does not track added or removed children, so component constraints passed
     * to add are dropped.
     */
    private class Layout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
            //Ignore
        }

        public void removeLayoutComponent(Component comp)
        {
            //Ignore
        }

        /**
         * Runs a layout pass on the parent before reporting its current size as the preferred size.
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            layoutContainer(parent);
            return parent.getSize();
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            // Minimum size is the same as preferred size, so both equal the panel's current size
            // after the empty layout pass.
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent)
        {
        }
    }
}
