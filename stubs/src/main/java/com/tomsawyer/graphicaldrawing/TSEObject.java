/*
 * Stand-in for Tom Sawyer Visualization's TSEObject (com.tomsawyer, not served by any registry): a drawn object (node, edge, graph, connector).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSGraphManager;
import com.tomsawyer.graphicaldrawing.ui.TSEObjectUI;

public interface TSEObject
{
	boolean isSelected();

	void setSelected(boolean selected);

	boolean isHighlighted();

	void setHighlighted(boolean highlighted);

	TSEObjectUI getUI();

	Object getTag();

	void setTag(Object tag);

	String getName();

	long getID();

	Object getAttributeValue(String name);

	void setAttribute(String name, Object value);

	Object getUserObject();

	void setUserObject(Object object);

	TSGraph getOwnerGraph();

	TSGraphManager getOwnerGraphManager();

	com.tomsawyer.drawing.geometry.TSConstRect getBounds();

	double getLeft();

	double getTop();

	String getTagString();

	String getTooltipText();

	void setTooltipText(String text);
}
