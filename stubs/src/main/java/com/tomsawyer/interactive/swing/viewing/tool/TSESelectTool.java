/*
 * Stand-in for Tom Sawyer Visualization's TSESelectTool (com.tomsawyer, not served by any registry): the selection tool: a click selects the object under the mouse (control adds to the selection), the mouse over objects tells the cursor hooks.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSPNode;
import com.tomsawyer.drawing.complexity.TSNestingManager;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeNodeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoubleClickedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoublePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMousePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;

public class TSESelectTool extends TSEWindowInputTool
{
	private boolean nestedGraphInteractionEnabled = true;

	public boolean isNestedGraphInteractionEnabled()
	{
		return nestedGraphInteractionEnabled;
	}

	public void setNestedGraphInteractionEnabled(boolean enabled)
	{
		this.nestedGraphInteractionEnabled = enabled;
	}

	public void onMousePressed(MouseEvent event)
	{
		if (getSwingCanvas() == null || getGraph() == null)
		{
			return;
		}
		TSEGraphManager manager = getGraphManager();
		TSEObject hit = getHitTesting().getGraphObjectAt(getWorldPoint(event), getGraph(), nestedGraphInteractionEnabled);
		if (hit instanceof TSENode && fireMouseAction(event, (TSENode) hit))
		{
			getSwingCanvas().fastRepaint();
			return;
		}
		boolean add = (event.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
		if (!add)
		{
			for (TSEObject o : manager.allObjects())
			{
				if (o != hit)
				{
					manager.setSelected(o, false);
				}
			}
		}
		if (hit != null)
		{
			manager.setSelected(hit, add ? !hit.isSelected() : true);
		}
		getSwingCanvas().fastRepaint();
	}

	public void onMouseMoved(MouseEvent event)
	{
		if (getSwingCanvas() == null || getGraph() == null)
		{
			return;
		}
		TSConstPoint point = getWorldPoint(event);
		TSEObject hit = getHitTesting().getGraphObjectAt(point, getGraph(), nestedGraphInteractionEnabled);
		if (hit instanceof TSENode)
		{
			onChangeCursorOverNode(point, (TSENode) hit);
		}
		else if (hit instanceof TSEEdge)
		{
			onChangeCursorOverEdge(point, (TSEEdge) hit);
		}
		else
		{
			getSwingCanvas().getInnerCanvas().setCursor(java.awt.Cursor.getDefaultCursor());
		}
	}

	/**
	 * Runs the action named by the node's mouse action element under the mouse (pressed, or on a
	 * second click double pressed / double clicked); false when there is none.
	 */
	protected boolean fireMouseAction(MouseEvent event, TSENode node)
	{
		if (!(node.getUI() instanceof TSCompositeNodeUI))
		{
			return false;
		}
		TSCompositeNodeUI ui = (TSCompositeNodeUI) node.getUI();
		TSConstPoint point = getWorldPoint(event);
		List<Class<?>> kinds = new ArrayList<Class<?>>();
		if (event.getClickCount() >= 2)
		{
			kinds.add(TSMouseDoubleClickedActionUIElement.class);
			kinds.add(TSMouseDoublePressedActionUIElement.class);
		}
		kinds.add(TSMousePressedActionUIElement.class);
		for (Class<?> kind : kinds)
		{
			TSUIElement element = ui.getActionElementAt(point, kind, getSwingCanvas().getTransform());
			if (element instanceof TSMouseActionUIElement
				&& actionFactory.fire(((TSMouseActionUIElement) element).getAction(), node))
			{
				return true;
			}
		}
		return false;
	}

	/** Shows the node's child graph inside it. */
	protected void expandNode(TSENode node)
	{
		TSNestingManager.expand(node);
		getSwingCanvas().drawGraph();
	}

	/** Hides the node's child graph. */
	protected void collapseNode(TSENode node)
	{
		TSNestingManager.collapse(node);
		getSwingCanvas().drawGraph();
	}

	protected void onChangeCursorOverNode(TSConstPoint point, TSENode node)
	{
		getSwingCanvas().getInnerCanvas().setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
	}

	protected void onChangeCursorOverBend(TSConstPoint point, TSPNode pathNode)
	{
	}

	protected void onChangeCursorOverEdge(TSConstPoint point, TSEEdge edge)
	{
		getSwingCanvas().getInnerCanvas().setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
	}

	protected void onChangeCursorOverConnector(TSConstPoint point, TSEConnector connector)
	{
	}

	/** The tooltip of the object under the mouse, from its UI. */
	public String getTooltipText(MouseEvent event)
	{
		if (getSwingCanvas() == null || getGraph() == null)
		{
			return null;
		}
		TSConstPoint point = getWorldPoint(event);
		TSEObject hit = getHitTesting().getGraphObjectAt(point, getGraph(), nestedGraphInteractionEnabled);
		return hit != null && hit.getUI() != null ? hit.getUI().getTooltipText(point) : null;
	}
}
