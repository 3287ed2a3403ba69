/*
 * Wraps one transaction component record in a panel, and its identity is its resource name. Both
 * equals and hashCode use only that name, so two nodes built from different records with the same
 * resource are equal. The set of called nodes therefore holds at most one node per resource.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.map;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

public class ComponentNode extends JPanel
{
	private static final long serialVersionUID = 3252626099340578317L;

	/**
	 * A HashSet relying on ComponentNode.equals/hashCode, so adding a second node with an already
	 * present resource name leaves the set unchanged.
	 */
	private Set fCalledNodes = new HashSet();
    private TransactionComponentData fComponentData;
    private String fComponentName;
    
    public ComponentNode(TransactionComponentData tcd)
    {
        this.fComponentData = tcd;
        // The resource name is captured once; identity will not follow any later change in the
        // component data.
        this.fComponentName = tcd.getResource();
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof ComponentNode))
        {
            return false;
        }

        ComponentNode node = (ComponentNode)o;
        // Compares names with the other node's name as the receiver, so a node whose name is null
        // makes this throw NullPointerException.
        return node.fComponentName.equals(this.fComponentName);
    }

    public int hashCode()
    {
        return this.fComponentName.hashCode();
    }

    /**
     * Add the called component to this node.
     */
    public void addCalledComponent(ComponentNode child)
    {
        this.fCalledNodes.add(child);
    }

    /**
     * Gets an array of the ComponentNodes that are called by this ComponentNode.
     */
    public ComponentNode[] getCalledComponentNodes()
    {
        // The array is sized to the set and filled in HashSet iteration order, which is not the
        // order in which nodes were added.
        ComponentNode[] returnValue = new ComponentNode[fCalledNodes.size()];
        this.fCalledNodes.toArray(returnValue);
        return returnValue;
    }

    /**
     * Gets the underlying TransactionComponentData that this ComponentNode represents.
     */
    public TransactionComponentData getComponentData()
    {
        return this.fComponentData;
    }
}
