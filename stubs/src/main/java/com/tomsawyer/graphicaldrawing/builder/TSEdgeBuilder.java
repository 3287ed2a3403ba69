/*
 * Stand-in for Tom Sawyer Visualization's TSEdgeBuilder (com.tomsawyer, not served by any registry): the recipe of new edges.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.builder;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.TSEdgeUI;

public class TSEdgeBuilder extends TSObjectBuilder
{
	public TSEdgeBuilder()
	{
	}

	public TSEdgeBuilder(TSEdgeUI ui)
	{
		super(ui);
	}

	public void setEdgeUI(TSEdgeUI ui)
	{
		setUI(ui);
	}

	public void apply(TSEObject object)
	{
		super.apply(object);
		if (ui != null)
		{
			((TSEEdge) object).setUI(copyOfUI());
		}
	}
}
