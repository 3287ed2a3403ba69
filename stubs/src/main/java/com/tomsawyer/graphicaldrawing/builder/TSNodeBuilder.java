/*
 * Stand-in for Tom Sawyer Visualization's TSNodeBuilder (com.tomsawyer, not served by any registry): the recipe of new nodes.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.builder;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI;

public class TSNodeBuilder extends TSObjectBuilder
{
	public TSNodeBuilder()
	{
	}

	public TSNodeBuilder(TSENodeUI ui)
	{
		super(ui);
	}

	public void setNodeUI(TSENodeUI ui)
	{
		setUI(ui);
	}

	public TSENodeUI getNodeUI()
	{
		return (TSENodeUI) getUI();
	}

	public void apply(TSEObject object)
	{
		TSENode node = (TSENode) object;
		if (width >= 0)
		{
			node.setOriginalSize(width, height);
		}
		if (shape != null)
		{
			node.setShape(shape);
		}
		if (resizability >= 0)
		{
			node.setResizability(resizability);
		}
		super.apply(object);
		if (ui != null)
		{
			node.setUI(copyOfUI());
		}
	}
}
