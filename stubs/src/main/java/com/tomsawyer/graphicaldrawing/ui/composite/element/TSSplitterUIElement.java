/*
 * Stand-in for Tom Sawyer Visualization's TSSplitterUIElement (com.tomsawyer, not served by any registry): an element that splits the owner's bounds between two elements, the text part below the other.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public class TSSplitterUIElement extends TSUIElement
{
	private TSUIElement firstElement;
	private TSUIElement secondElement;

	public TSSplitterUIElement(String name, TSUIElement firstElement, TSUIElement secondElement)
	{
		super(name);
		this.firstElement = firstElement;
		this.secondElement = secondElement;
	}

	/**
	 * The first element takes the lower part, the second the upper part; the element named by
	 * FIXED_ELEMENT_LOCATION (1 or 2) gets a fixed quarter of the height, the other the rest.
	 */
	public void draw(TSUIData data)
	{
		TSConstRect b = data.getBounds();
		int fixed = (int) data.number(this, TSUIStyleConstants.FIXED_ELEMENT_LOCATION, 1);
		double firstShare = fixed == 2 ? 0.75 : 0.25;
		double split = b.getBottom() + b.getHeight() * firstShare;
		TSUIData enter = data.enter(this);
		if (firstElement != null)
		{
			firstElement.draw(enter.withBounds(new TSConstRect(b.getLeft(), b.getBottom(), b.getRight(), split)));
		}
		if (secondElement != null)
		{
			secondElement.draw(enter.withBounds(new TSConstRect(b.getLeft(), split, b.getRight(), b.getTop())));
		}
	}
}
