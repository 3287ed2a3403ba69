/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Handle;

import java.awt.event.MouseEvent;

/**
 * Drags a handle.
 */
public class HandleTracker extends AbstractTool
{
	private final Handle fAnchorHandle;

	public HandleTracker(DrawingEditor newDrawingEditor, Handle anchorHandle)
	{
		super(newDrawingEditor);
		fAnchorHandle = anchorHandle;
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		fAnchorHandle.invokeStart(x, y, view());
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		fAnchorHandle.invokeStep(x, y, getAnchorX(), getAnchorY(), view());
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		fAnchorHandle.invokeEnd(x, y, getAnchorX(), getAnchorY(), view());
		setUndoActivity(fAnchorHandle.getUndoActivity());
	}
}
