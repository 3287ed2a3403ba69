package com.dorratra.introscope.console.thornhill.ui.investigator.appmap;

import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Listener for AppInvestigatorTree changes
 *
 */
public class AppInvestigatorTreeListener implements TreeExpansionListener, TreeWillExpandListener, TreeModelListener
{
	/** 
	 * Associated tree this listener is attached to
	 */
	private AppInvestigatorTree	fTree;
	
	/** 
	 * Constructor
	 * 
	 * @param tree 	tree associated with the listeners
	 */
	public AppInvestigatorTreeListener(AppInvestigatorTree tree)
	{
		fTree = tree;
	}
	
	/** 
	 * When a node in the tree has been expanded, we need to make sure that all the ThornhillItems attached to it start refreshing 
	 * and all of the tree nodes that accompany it also become refreshed.
	 * 
	 * @param event event for expanding a node
	 */
	public void treeExpanded(TreeExpansionEvent event)
	{
	  // Go setup property listeners for all the nodes that (may) have been
		// expanded.
		fTree.recursiveHandleTreePathRevealed(event.getPath());
	}
	
	/** 
	 * Listeners below the collapsed node are already torn down in treeWillCollapse, so nothing is done here.
	 * 
	 */
	public void treeCollapsed(TreeExpansionEvent event)
	{
	}
	
	/** 
	 * Before we let the node be collapsed, we need to make sure that all the listeners that might have been set up below the 
	 * node being collapsed are properly torn down.
	 * 
	 * @param event event for observing the collapsing of a node
	 */
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
	{
		// Remove property change listeners for all the nodes that are concealed.
		fTree.recursiveHandleTreePathConcealed(event.getPath());
	}
	
	/** 
	 * Handler for when tree nodes are deemed to have changed; nothing to do here
	 * 
	 * @param event event for observing tree nodes having nodesChanged(path()) called on them
	 */
	public void treeNodesChanged(TreeModelEvent event)
	{
	}
	
	/** 
	 * Handler for when tree nodes are added to the tree. If the affected node is expanded, we need to establish listeners for 
	 * all of its children.  
	 * 
	 * @param event event for observing tree nodes having nodesAdded(child) called on them
	 */
	public void treeNodesInserted(TreeModelEvent event)
	{
		// If the parent node is expanded, new (visible) treenodes have been added,
		// so we should add ThornhillItem property change listeners for the entire
		// range of new tree nodes.
		if (fTree.isExpanded(event.getTreePath()))
		{
			// Children of a collapsed parent are not visible and get no listeners. Inserted nodes
			// that are already expanded also have their visible descendants registered.
			Object[] newNodes = event.getChildren();
			for (int i = 0; i < newNodes.length; i++)
			{
				fTree.handleTreeNodeVisible((TreeNode)newNodes[i]);

        TreePath childPath = event.getTreePath().pathByAddingChild(newNodes[i]);
        // Covers descendants whose expansion state is already recorded for the inserted node's
        // path.
        if (fTree.isExpanded(childPath))
          // If there are any descendants of the inserted nodes that are expanded, go revive them		
          fTree.recursiveHandleTreePathRevealed(childPath);
			}
		}
	}
	
	/** 
	 * Handler for when tree nodes are removed from the tree. If the affected node is expanded, we need to tear out all listeners (since
	 * they are getting sufficiently severed that nobody else is going to)  
	 * 
	 * @param event event for observing tree nodes having nodesRemoved(child) called on them
	 */
	public void treeNodesRemoved(TreeModelEvent event)
	{
		// If the parent node is expanded, visible treenodes have been removed,
		// so we should remove (and dereference) ThornhillItem property change listeners for each removed node.
		if (fTree.isExpanded(event.getTreePath()))
		{
			// Removed nodes will never receive a collapse event, so their listeners, and those of
			// any expanded descendants, have to be removed here.
			Object[] removedNodes = event.getChildren();
			for (int i = 0; i < removedNodes.length; i++)
			{
				fTree.handleTreeNodeInvisible((TreeNode)removedNodes[i]);

				TreePath childPath = event.getTreePath().pathByAddingChild(removedNodes[i]);
        if (fTree.isExpanded(childPath))
          fTree.recursiveHandleTreePathConcealed(childPath);
			}
		}
	}

	/** 
	 * Handler for when tree nodes have changed their structure; nothing to do here
	 * 
	 * @param event event for observing tree nodes having structureChanged(path) called on them
	 */
	public void treeStructureChanged(TreeModelEvent event)
	{
	}

	/**
	 * Before a node expands, lazily loaded nodes are asked to load their children
	 */
  public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
  {
    // Loading happens before the expansion, so the children exist when the tree asks for them.
    TreePath treePath = event.getPath();
    Object lastPathComponent = treePath.getLastPathComponent();
    
    if (lastPathComponent instanceof ILazyLoadingTreeNode)
    {
      ((ILazyLoadingTreeNode) lastPathComponent).expand(false);      
    }
  }
}
