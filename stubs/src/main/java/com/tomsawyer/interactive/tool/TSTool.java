/*
 * Stand-in for Tom Sawyer Visualization's TSTool (com.tomsawyer, not served by any registry): a canvas tool: it gets the inner canvas' mouse and key input while it is the active tool.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.tool;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

public abstract class TSTool implements MouseListener, MouseMotionListener, KeyListener, MouseWheelListener
{
	private TSToolManager toolManager;

	public TSToolManager getToolManager()
	{
		return toolManager;
	}

	public void setToolManager(TSToolManager toolManager)
	{
		this.toolManager = toolManager;
	}

	public TSSwingCanvas getSwingCanvas()
	{
		return toolManager != null ? toolManager.getCanvas() : null;
	}

	public TSSwingCanvas getCanvas()
	{
		return getSwingCanvas();
	}

	public TSEGraphManager getGraphManager()
	{
		return getSwingCanvas() != null ? getSwingCanvas().getGraphManager() : null;
	}

	public TSEGraph getGraph()
	{
		return getSwingCanvas() != null ? getSwingCanvas().getGraph() : null;
	}

	/** Called when the tool becomes active. */
	public void resetTool()
	{
	}

	/** Called when the tool stops being active. */
	public void finalizeTool()
	{
	}

	public String getTooltipText(MouseEvent event)
	{
		return null;
	}

	public void onMousePressed(MouseEvent event)
	{
	}

	public void onMouseReleased(MouseEvent event)
	{
	}

	public void onMouseClicked(MouseEvent event)
	{
	}

	public void onMouseMoved(MouseEvent event)
	{
	}

	public void onMouseDragged(MouseEvent event)
	{
	}

	public void onMouseWheelMoved(MouseWheelEvent event)
	{
	}

	public void onKeyPressed(KeyEvent event)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		onMousePressed(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		onMouseReleased(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		onMouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
		onMouseMoved(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		onMouseDragged(e);
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
		onMouseWheelMoved(e);
	}

	public void keyPressed(KeyEvent e)
	{
		onKeyPressed(e);
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	private static int nextContext = 1;
	private final int eventContext;

	{
		synchronized (TSTool.class)
		{
			eventContext = nextContext++;
		}
	}

	/** The event context id of this tool. */
	public int getEventContext()
	{
		return eventContext;
	}

	public com.tomsawyer.util.event.TSBaseEventManager getEventManager()
	{
		return getGraphManager() != null ? getGraphManager().getEventManager() : null;
	}

	/** Sets the inner canvas' cursor. */
	public void setCursor(java.awt.Cursor cursor)
	{
		if (getSwingCanvas() != null)
		{
			getSwingCanvas().getInnerCanvas().setCursor(cursor);
		}
	}

	public java.awt.Cursor getDefaultCursor()
	{
		return java.awt.Cursor.getDefaultCursor();
	}
}
