/*
 * Pairs a Swing component with the DOM element it was built from and holds child nodes, forming a
 * tree of a built view. Children keep insertion order in a LinkedHashSet, so adding the same node
 * twice has no effect. toString shows the element's tag name.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class TypeViewTreeNode
{
	JComponent component;
	Element element;
	Set<TypeViewTreeNode> children = new LinkedHashSet<>();

	public TypeViewTreeNode(JComponent c, Element e)
	{
		component = c;
		element = e;
	}

	public void addChild(TypeViewTreeNode v)
	{
		children.add(v);
	}

	public JComponent getJComponent()
	{
		return component;
	}

	public Element getElement()
	{
		return element;
	}

	public Collection getChildren()
	{
		return children;
	}

	public String toString()
	{
		return element.getNodeName();
	}

	public void removeChild(TypeViewTreeNode child)
	{
		children.remove(child);
	}

	public void tearDown()
	{
	}
}
