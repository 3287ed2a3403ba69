/*
 * Stand-in for Tom Sawyer Visualization's TSGraphObject (com.tomsawyer, not served by any registry): a member of a graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graph;

import com.tomsawyer.graphicaldrawing.ui.TSEObjectUI;
import com.tomsawyer.util.TSConcreteAttributedObject;

public abstract class TSGraphObject extends TSConcreteAttributedObject
{
	private static long nextID = 1;

	private final long id;
	private Object tag;
	private String name;
	TSGraph owner;
	TSGraphManager graphManager;

	protected TSGraphObject()
	{
		synchronized (TSGraphObject.class)
		{
			id = nextID++;
		}
	}

	public long getID()
	{
		return id;
	}

	public Object getTag()
	{
		return tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public String getName()
	{
		return name != null ? name : (tag != null ? tag.toString() : null);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The graph this object belongs to (a node for a connector or label, an edge for a path segment). */
	public TSGraphObject getOwner()
	{
		return owner;
	}

	public TSGraph getOwnerGraph()
	{
		return owner;
	}

	public TSGraphManager getOwnerGraphManager()
	{
		return graphManager != null ? graphManager : (owner != null ? owner.getOwnerGraphManager() : null);
	}

	public TSGraphManager getGraphManager()
	{
		return getOwnerGraphManager();
	}

	public boolean isOwned()
	{
		return owner != null || graphManager != null;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + (getName() != null ? getName() : "#" + id) + "]";
	}

	private String tooltipText;

	public String getTagString()
	{
		return tag != null ? tag.toString() : null;
	}

	public String getTooltipText()
	{
		return tooltipText;
	}

	public void setTooltipText(String tooltipText)
	{
		this.tooltipText = tooltipText;
	}

	private boolean selected;
	private boolean highlighted;
	private TSEObjectUI ui;

	/** Whether the (drawn) object is selected. */
	public boolean isSelected()
	{
		return selected;
	}

	/** Selects or unselects the object; a drawn object's graph manager tells its selection listeners of a change. */
	public void setSelected(boolean selected)
	{
		boolean was = this.selected;
		this.selected = selected;
		if (was != selected && this instanceof com.tomsawyer.graphicaldrawing.TSEObject
			&& getOwnerGraphManager() instanceof com.tomsawyer.graphicaldrawing.TSEGraphManager)
		{
			((com.tomsawyer.graphicaldrawing.TSEGraphManager) getOwnerGraphManager())
				.fireSelectionChanged((com.tomsawyer.graphicaldrawing.TSEObject) this, was);
		}
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}

	/** The painter of the (drawn) object, or null. */
	public TSEObjectUI getUI()
	{
		return ui;
	}

	public void setUI(TSEObjectUI ui)
	{
		this.ui = ui;
		if (ui != null && this instanceof com.tomsawyer.graphicaldrawing.TSEObject)
		{
			ui.setOwner((com.tomsawyer.graphicaldrawing.TSEObject) this);
		}
	}
}
