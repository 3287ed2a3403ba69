package com.dorratra.ui.swing;

import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Renders each tree node with the renderer of the nearest subtree it is in that has one, else with
 * the default renderer.
 */
public class DelegatingTreeCellRenderer
	implements TreeCellRenderer
{
	private final TreeCellRenderer fDefaultRenderer;

	private final Map<TreeNode, TreeCellRenderer> fSubtreeRenderers = new IdentityHashMap<TreeNode, TreeCellRenderer>();

	public DelegatingTreeCellRenderer(TreeCellRenderer defaultRenderer)
	{
		fDefaultRenderer = defaultRenderer;
	}

	/**
	 * Renders the node and everything under it with the renderer.
	 */
	public void delegateTreeCellRendererForSubtree(TreeNode subtreeRoot, TreeCellRenderer renderer)
	{
		fSubtreeRenderers.put(subtreeRoot, renderer);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
		int row, boolean hasFocus)
	{
		TreeCellRenderer renderer = fDefaultRenderer;
		if (value instanceof TreeNode)
		{
			for (TreeNode node = (TreeNode) value; node != null; node = node.getParent())
			{
				TreeCellRenderer subtreeRenderer = fSubtreeRenderers.get(node);
				if (subtreeRenderer != null)
				{
					renderer = subtreeRenderer;
					break;
				}
			}
		}
		return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
