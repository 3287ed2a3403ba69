/*
 * Stand-in for Tom Sawyer Visualization's TSGroupUIElement (com.tomsawyer, not served by any registry): elements painted one after the other.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSGroupUIElement extends TSUIElement
{
	private List<TSUIElement> elements = new ArrayList<TSUIElement>();

	public TSGroupUIElement()
	{
	}

	public TSGroupUIElement(String name)
	{
		super(name);
	}

	public void addElement(TSUIElement element)
	{
		elements.add(element);
	}

	public void removeElement(TSUIElement element)
	{
		elements.remove(element);
	}

	public List<TSUIElement> getElements()
	{
		return elements;
	}

	public void draw(TSUIData data)
	{
		for (TSUIElement e : elements)
		{
			if (e != null)
			{
				e.draw(data.enter(this));
			}
		}
	}

	public boolean contains(TSUIData data, TSConstPoint point)
	{
		for (TSUIElement e : elements)
		{
			if (e != null && e.contains(data, point))
			{
				return true;
			}
		}
		return false;
	}

	public TSUIElement getActionElementAt(TSUIData data, TSConstPoint point, Class<?> kind)
	{
		for (int i = elements.size() - 1; i >= 0; i--)
		{
			TSUIElement found = elements.get(i) != null ? elements.get(i).getActionElementAt(data, point, kind) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	public Object clone()
	{
		TSGroupUIElement copy = (TSGroupUIElement) super.clone();
		copy.elements = new ArrayList<TSUIElement>(elements);
		return copy;
	}
}
