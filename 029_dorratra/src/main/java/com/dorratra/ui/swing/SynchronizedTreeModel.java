package com.dorratra.ui.swing;

import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree model that is changed on the Swing thread only: the methods ending in Sync must be called
 * there, the ones ending in Async can be called from any thread and do the change later on the
 * Swing thread.
 */
public class SynchronizedTreeModel
	extends DefaultTreeModel
{
	private static final long serialVersionUID = -7424596431224380212L;

	public SynchronizedTreeModel(TreeNode root)
	{
		super(root);
	}

	public SynchronizedTreeModel(TreeNode root, boolean asksAllowsChildren)
	{
		super(root, asksAllowsChildren);
	}

	/**
	 * Runs the work on the Swing thread, later unless this is it.
	 */
	protected static void runAsync(Runnable work)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			work.run();
		}
		else
		{
			SwingUtilities.invokeLater(work);
		}
	}

	public Object getRootSync()
	{
		return getRoot();
	}

	public void setRootSync(TreeNode root)
	{
		setRoot(root);
	}

	public void setRootAsync(final TreeNode root)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				setRootSync(root);
			}
		});
	}

	public void nodeChangedSync(TreeNode node)
	{
		nodeChanged(node);
	}

	public void nodeChangedAsync(final TreeNode node)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				nodeChangedSync(node);
			}
		});
	}

	public void removeNodeFromParentSync(MutableTreeNode node)
	{
		if (node.getParent() != null)
		{
			removeNodeFromParent(node);
		}
	}

	/**
	 * Tells the listeners that everything under the node may have changed.
	 */
	public void refreshTreeSync(TreeNode node)
	{
		nodeStructureChanged(node);
	}

	/**
	 * Inserts the child among the parent's children, in the order the comparator gives their user
	 * objects (after the children it finds equal).
	 */
	public void sortedInsertNodeIntoSync(Comparator comparator, MutableTreeNode child, MutableTreeNode parent)
	{
		insertNodeInto(child, parent, getSortedIndex(comparator, child, parent));
	}

	@SuppressWarnings("unchecked")
	protected static int getSortedIndex(Comparator comparator, TreeNode child, TreeNode parent)
	{
		int count = parent.getChildCount();
		if (comparator == null)
		{
			return count;
		}
		Object userObject = getUserObject(child);
		int low = 0;
		int high = count;
		while (low < high)
		{
			int middle = (low + high) >>> 1;
			if (comparator.compare(getUserObject(parent.getChildAt(middle)), userObject) <= 0)
			{
				low = middle + 1;
			}
			else
			{
				high = middle;
			}
		}
		return low;
	}

	private static Object getUserObject(TreeNode node)
	{
		return node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
	}
}
