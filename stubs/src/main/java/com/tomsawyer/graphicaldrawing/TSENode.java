/*
 * Stand-in for Tom Sawyer Visualization's TSENode (com.tomsawyer, not served by any registry): a drawn node.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import com.tomsawyer.drawing.TSPNode;

public class TSENode extends TSPNode implements TSEObject
{
	private boolean expanded;

	/** The node's text: its name, else its tag. */
	public String getText()
	{
		return getName();
	}

	public void setText(String text)
	{
		setName(text);
		if (getUI() instanceof com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI && text != null)
		{
			((com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI) getUI()).onTextChanged(text);
		}
	}

	/** A tight fit node (its resizability) grows to the width its painter needs to show the tag whole. */
	public void setTag(Object tag)
	{
		super.setTag(tag);
		if ((getResizability() & RESIZABILITY_TIGHT_FIT) != 0 && getUI() instanceof com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI)
		{
			setSize(Math.max(getWidth(), ((com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI) getUI()).getTightWidth()), getHeight());
		}
	}

	/** Whether the child graph is shown inside the node. */
	public boolean isExpanded()
	{
		return expanded && getChildGraph() != null;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
}
