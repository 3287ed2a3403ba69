package com.dorratra.ui.swing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree that joins other tree models under one root: the root of each added model becomes a child
 * of this model's root, in the order of the comparator, and the changes the added models report
 * are reported again by this model. The added models' trees must be made of mutable nodes.
 */
public class CoalescedTreeModel
	extends SynchronizedTreeModel
{
	private static final long serialVersionUID = -3592651617458312398L;

	private final Comparator fComparator;

	/**
	 * The added models, with the node each shows in this tree.
	 */
	private final Map<TreeModel, MutableTreeNode> fModels = new IdentityHashMap<TreeModel, MutableTreeNode>();

	private final Map<TreeModel, TreeModelListener> fListeners = new IdentityHashMap<TreeModel, TreeModelListener>();

	public CoalescedTreeModel(Object rootUserObject)
	{
		this(rootUserObject, null);
	}

	/**
	 * @param comparator orders the added models by their roots' user objects; null keeps the order
	 *            they were added in
	 */
	public CoalescedTreeModel(Object rootUserObject, Comparator comparator)
	{
		// a node that allows children shows as one that can be opened (its children load as it opens)
		super(new DefaultMutableTreeNode(rootUserObject), true);
		fComparator = comparator;
	}

	/**
	 * @return the order of the nodes under the root, null for the order they were added in
	 */
	protected Comparator getComparator()
	{
		return fComparator;
	}

	public DefaultMutableTreeNode getRootDefaultMutableTreeNode()
	{
		return (DefaultMutableTreeNode) getRoot();
	}

	public void addTreeModelSync(TreeModel model)
	{
		if (fModels.containsKey(model))
		{
			return;
		}
		MutableTreeNode node = (MutableTreeNode) model.getRoot();
		fModels.put(model, node);
		TreeModelListener listener = new ForwardingListener(model);
		fListeners.put(model, listener);
		model.addTreeModelListener(listener);
		sortedInsertNodeIntoSync(fComparator, node, (MutableTreeNode) getRoot());
	}

	public void addTreeModelAsync(final TreeModel model)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				addTreeModelSync(model);
			}
		});
	}

	public void removeTreeModelSync(TreeModel model)
	{
		MutableTreeNode node = fModels.remove(model);
		TreeModelListener listener = fListeners.remove(model);
		if (listener != null)
		{
			model.removeTreeModelListener(listener);
		}
		if (node != null && node.getParent() == getRoot())
		{
			removeNodeFromParent(node);
		}
	}

	public void removeTreeModelAsync(final TreeModel model)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				removeTreeModelSync(model);
			}
		});
	}

	/**
	 * @return the models added and not removed
	 */
	protected List<TreeModel> getTreeModels()
	{
		return new ArrayList<TreeModel>(fModels.keySet());
	}

	/**
	 * Stops reporting the added models' changes and takes them out of this tree; the added models
	 * themselves are not torn down.
	 */
	public void tearDown()
	{
		for (TreeModel model : getTreeModels())
		{
			removeTreeModelSync(model);
		}
	}

	/**
	 * Reports the changes of an added model as changes of this one.
	 */
	private class ForwardingListener
		implements TreeModelListener
	{
		private final TreeModel fModel;

		ForwardingListener(TreeModel model)
		{
			fModel = model;
		}

		/**
		 * @return the path in this tree of the node the event is about, null when it is not in it
		 */
		private Object[] getPath(TreeModelEvent event)
		{
			Object last = event.getTreePath() != null ? event.getTreePath().getLastPathComponent() : null;
			if (!(last instanceof TreeNode) || !isInThisTree((TreeNode) last))
			{
				return null;
			}
			return getPathToRoot((TreeNode) last);
		}

		private boolean isInThisTree(TreeNode node)
		{
			for (TreeNode n = node; n != null; n = n.getParent())
			{
				if (n == getRoot())
				{
					return true;
				}
			}
			return false;
		}

		public void treeNodesChanged(TreeModelEvent event)
		{
			Object[] path = getPath(event);
			if (path == null)
			{
				return;
			}
			if (event.getChildIndices() == null || event.getChildIndices().length == 0)
			{
				// the root of the added model itself changed: a child of this tree's root
				nodeChanged((TreeNode) path[path.length - 1]);
			}
			else
			{
				fireTreeNodesChanged(CoalescedTreeModel.this, path, event.getChildIndices(), event.getChildren());
			}
		}

		public void treeNodesInserted(TreeModelEvent event)
		{
			Object[] path = getPath(event);
			if (path != null)
			{
				fireTreeNodesInserted(CoalescedTreeModel.this, path, event.getChildIndices(), event.getChildren());
			}
		}

		public void treeNodesRemoved(TreeModelEvent event)
		{
			Object[] path = getPath(event);
			if (path != null)
			{
				fireTreeNodesRemoved(CoalescedTreeModel.this, path, event.getChildIndices(), event.getChildren());
			}
		}

		public void treeStructureChanged(TreeModelEvent event)
		{
			MutableTreeNode shown = fModels.get(fModel);
			Object newRoot = fModel.getRoot();
			if (shown != null && newRoot != shown && newRoot instanceof MutableTreeNode)
			{
				// the added model has a new root: it takes the old one's place
				fModels.put(fModel, (MutableTreeNode) newRoot);
				if (shown.getParent() == getRoot())
				{
					removeNodeFromParent(shown);
				}
				sortedInsertNodeIntoSync(fComparator, (MutableTreeNode) newRoot, (MutableTreeNode) getRoot());
				return;
			}
			Object[] path = getPath(event);
			if (path != null)
			{
				fireTreeStructureChanged(CoalescedTreeModel.this, path, null, null);
			}
		}
	}
}
