/*
 * Enumerates a TreeModel in pre-order with an explicit stack instead of recursion. Each
 * nextElement pops a node and pushes its children, so a child's subtree is walked completely
 * before its next sibling.
 */
package com.dorratra.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeModel;

/**
 * Walks all the nodes of a tree model, parents before their children (depth first).
 */
public class TreeModelEnumerator
	implements Enumeration
{
	private final TreeModel fModel;

	private final Deque<Object> fPending = new ArrayDeque<Object>();

	public TreeModelEnumerator(TreeModel model)
	{
		fModel = model;
		if (model.getRoot() != null)
		{
			// A model with a null root gives an empty enumeration.
			fPending.push(model.getRoot());
		}
	}

	public boolean hasMoreElements()
	{
		return !fPending.isEmpty();
	}

	public Object nextElement()
	{
		if (fPending.isEmpty())
		{
			throw new NoSuchElementException();
		}
		Object node = fPending.pop();
		// Children are pushed last to first so that child 0 is popped next. With children A and B,
		// B is pushed, then A, and A comes out first.
		for (int i = fModel.getChildCount(node) - 1; i >= 0; i--)
		{
			fPending.push(fModel.getChild(node, i));
		}
		return node;
	}
}
