package com.dorratra.introscope.console.thornhill.ui.agent;

import javax.swing.tree.TreeNode;

/**
 * A node's children exist only while it is expanded. Collapsing should remove them again.
 */
public interface ILazyLoadingTreeNode extends TreeNode {
	
	/**
	 * inform the node that you want it to be expanded, or collapsed.  If expanded, it should create and add the children to the tree,
	 * if collapsed it should remove the children.
	 * 
	 * @param expanding true to expand, false to collapse
	 */
	public void expand(boolean expanding);

}
