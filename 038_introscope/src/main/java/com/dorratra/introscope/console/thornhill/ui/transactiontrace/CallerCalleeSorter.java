package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.CrossprocessUtils;
import com.dorratra.introscope.soa.crossprocessviewer.workstation.properties.Messages;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.TreeDataModel;
import com.dorratra.introscope.util.TreeDataModel.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Orphans collected by the sort steps; fOrphans is cleared at the start of each sort() call,
 * so a second sort() on the same instance starts with no orphans.
 */
public class CallerCalleeSorter implements ISorter<TransactionTraceData> 
{	
	// we store all of the orphans found during processing in this list
	private ArrayList<Node<TransactionTraceData>> fOrphans = new ArrayList<Node<TransactionTraceData>>();

	/*
	 * Sort the model of the tree
	 * 1) setParentChildRelations uses the parent node ID of each node to set the parent / child relations between the nodes
	 * 2) resolveDuplicates ensures the references to nodes which appear more than once in the rest of the tree are sitting at the right place in the tree
	 * 3) resolveRoot isolates the root node of the tree  
	 * 4) sortChildren performs a sort on the children of each node
	 * 5) placeOrphans attaches the remaining orphans to the tree
	*/
	@Override
	public boolean sort(TreeDataModel<TransactionTraceData> model)
	{
		boolean sortSuccessful = true;
		fOrphans.clear();
		
		// The order matters: resolveRoot picks the root from the orphans gathered by the first two
		// steps, and sortChildren and placeOrphans both need that root set on the model.
		sortSuccessful = setParentChildRelations(model);
		
		if (sortSuccessful)
			sortSuccessful = resolveDuplicates(model);
		
		if (sortSuccessful)
			sortSuccessful = resolveRoot(model);
		
		if (sortSuccessful)
			sortSuccessful = sortChildren(model.getRootNode());
		
		if (sortSuccessful)
			placeOrphans(model.getRootNode());
		
		return sortSuccessful;
	}
	
	// set the parent child relations for all the nodes
	private boolean setParentChildRelations(TreeDataModel<TransactionTraceData> model)
	{
		HashMap<String, Node<TransactionTraceData>> tempMap = model.getNodeIdToNodeMap();
		
		Set<String> keySet = tempMap.keySet();
		
		for(String id : keySet)
		{
			Node<TransactionTraceData> child = tempMap.get(id);
			String parentId = child.getParentNodeId();
			// A node with no parent id, or one whose parent id is not in the map, becomes an
			// orphan and a candidate root.
			Node<TransactionTraceData> parent = parentId != null ? tempMap.get(parentId) : null;
			
			if (parent == null)
				fOrphans.add(child);
			else
				parent.addChild(child);
		}
		
		List<Node<TransactionTraceData>> dupes = model.getDuplicates();
		
		for (Node<TransactionTraceData> dupe : dupes)
		{
			CrossprocessUtils.getOutput().warn(Messages.getString("CallerCalleeSorter.DuplicateNodeWarning_Log") + dupe.getNodeId()); //$NON-NLS-1$
		}
		
		return true;
	}
	
	// place the duplicate nodes under their parents, or keep them as orphans holding the original node
	private boolean resolveDuplicates(TreeDataModel<TransactionTraceData> model)
	{			
		HashMap <String, Node <TransactionTraceData>> lookUp = model.getNodeIdToNodeMap();
		List <Node<TransactionTraceData>> dupes = model.getDuplicates();
		
		for(Node<TransactionTraceData> dupe : dupes)
		{
			String parentId = dupe.getParentNodeId();
			Node<TransactionTraceData> parent = parentId != null ? lookUp.get(parentId) : null;
			
			if (parent != null)
			{	
				parent.addChild(dupe);
			}
			else
			{
				fOrphans.add(dupe);
				
				if (dupe.getNodeId() != null)
				{
					CrossprocessUtils.getOutput().info(Messages.getString("CallerCalleeSorter.DuplicateNodeMsg_Log")); //$NON-NLS-1$
					// A duplicate with no parent stays an orphan and takes the node stored under
					// its own id as its child, which keeps that node reachable.
					dupe.addChild(lookUp.get(dupe.getNodeId()));
				}
				else
				{
					CrossprocessUtils.getOutput().info(Messages.getString("CallerCalleeSorter.NullNodeIdMsg_Log")); //$NON-NLS-1$
				}
			}
		}
		
		return true;
	}
	
	// find the root node
	@SuppressWarnings("unchecked")
	private boolean resolveRoot(TreeDataModel<TransactionTraceData> model)
	{
		// failure if we have no orphans to pick the root from
		if (fOrphans.size() == 0)
			return false;

		Node<TransactionTraceData> root = null;
		
		// a single orphan is the root
		if (fOrphans.size() == 1)
		{
			root = fOrphans.get(0);
		}
		else
		{
			int maxCount = -1;
			
			// choose the orphan with the most children
			for(Node<TransactionTraceData> head : fOrphans)
			{
				// Ties keep the earlier orphan in list order because the comparison is strict.
				int count = head.countAllChildren();
				
				if (count > maxCount)
				{
					root = head;
					maxCount = count;
				}
			}
		}
		
		if (root == null)
			return false;
		
		// use the older root node finding algorithm
		// if the nodeId of the chosen root is null
		if (root.getNodeId() == null)
		{
			// This replaces the choice only when some orphan has SeqNoCrossProcessData equal to
			// "1"; otherwise the orphan with the most children stays the root.
			Node<TransactionTraceData> res = findRootForOldAgent();
			if (res != null)
			{
				CrossprocessUtils.getOutput().info(Messages.getString("CallerCalleeSorter.OldAgentRootMsg_Log")); //$NON-NLS-1$
				root = res;
			}
		}
		
		model.setRootNode(root);
		// The root is removed so that placeOrphans never attaches the root under itself.
		fOrphans.remove(root);

		return true;
	}
	
// identifies the root for old agents
	@SuppressWarnings("unchecked")
	private Node<TransactionTraceData> findRootForOldAgent()
	{
		for(Node<TransactionTraceData> node : fOrphans)
		{
			TransactionTraceData traceData = node.getUnderlyingData();
			
			String seqNo = traceData.getParameterValueFromRootNode("SeqNoCrossProcessData"); //$NON-NLS-1$
			
			if (seqNo != null && seqNo.equals("1")) //$NON-NLS-1$
			{
				return node;
			}
		}
		
		return null;
	}
	
	// call the sort children method on each of the nodes in the tree
	@SuppressWarnings("unchecked")
	private boolean sortChildren(Node<TransactionTraceData> node)
	{
		// Recursive, so the call depth equals the depth of the tree.
		node.sortChildren();
		
		List<Node<TransactionTraceData>> children = node.getChildren();
		
		if (children.size() > 0)
		{
			for (Node<TransactionTraceData> child : children)
				sortChildren(child);
			return true;
		}
		else
			return true;
	}
	
	// collect the root node and all of its child nodes
	// add each orphan to the node which started just prior to it
	@SuppressWarnings("unchecked")
	private boolean placeOrphans(Node<TransactionTraceData> root)
	{
		// nothing to place
		if (fOrphans.size() == 0)
			return true;
		
		// Candidate parents are the root and all of its descendants, collected once, so orphans
		// placed in this loop are never candidates for later orphans.
		Collection<Node<TransactionTraceData>> getChildren = new ArrayList<Node<TransactionTraceData>>();
		getChildren.add(root);
		root.getAllChildren(getChildren);
		
		for (Node<TransactionTraceData> orphan : fOrphans)
		{
			// for each child node
			// query the difference in time between itself and the orphan
			// if the child starts prior to the orphan, and is the most closely located one
			// mark this as the orphans parent
			long parentDelta = Long.MAX_VALUE;
			TransactionTraceData orphanTraceData = orphan.getUnderlyingData();
			long orphanStartTime = orphanTraceData.getStartTime();
			
			Node<TransactionTraceData> currentParent = null;
			
			for (Node<TransactionTraceData> child : getChildren)
			{
				TransactionTraceData parentData = child.getUnderlyingData();
				long parentTime = parentData.getStartTime();
				long delta = orphanStartTime - parentTime;
				
				// The parent must start strictly earlier; a node with the same start time is
				// skipped. For example, an orphan starting at 1050 with candidates at 1000 and
				// 1040 goes under 1040 (delta 10).
				if ( (delta > 0) && (delta < parentDelta) )
				{
					parentDelta = delta;
					currentParent = child;
				}
			}
			
			if (currentParent != null)
			{
				currentParent.addChild(orphan);
			}
			// no earlier node found, make the root node the parent
			else
			{
				CrossprocessUtils.getOutput().info(Messages.getString("CallerCalleeSorter.OrphanStartedMsg_Log") + orphan.getNodeId()); //$NON-NLS-1$
				// The root also takes orphans that started at or before every node in the tree.
				root.addChild(orphan);
			}
			
			orphan.setOrphan(true);
			
		}
			
		return true;
	}
	
}
