/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Tool;
import CH.ifa.draw.util.Undoable;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Base of the tools: it keeps the editor, the anchor of the last press and the undo activity.
 */
public abstract class AbstractTool implements Tool
{
	/**
	 * view() asks the editor for its view on every call, while JHotDraw's tool keeps its own view,
	 * set in mouseDown from the event's source.
	 */
	private final DrawingEditor fEditor;

	private int fAnchorX;

	private int fAnchorY;

	private boolean fIsActive;

	private boolean fIsEnabled = true;

	private boolean fIsUsable = true;

	private Undoable fUndoActivity;

	public AbstractTool(DrawingEditor newDrawingEditor)
	{
		fEditor = newDrawingEditor;
	}

	public void activate()
	{
		fIsActive = true;
		if (view() != null)
		{
			view().clearSelection();
		}
	}

	public void deactivate()
	{
		fIsActive = false;
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		fAnchorX = x;
		fAnchorY = y;
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
	}

	public void mouseMove(MouseEvent evt, int x, int y)
	{
	}

	public void keyDown(KeyEvent evt, int key)
	{
	}

	public Drawing drawing()
	{
		return view() == null ? null : view().drawing();
	}

	public Drawing getActiveDrawing()
	{
		return drawing();
	}

	public DrawingEditor editor()
	{
		return fEditor;
	}

	public DrawingView view()
	{
		return fEditor.view();
	}

	public boolean isActive()
	{
		return fIsActive;
	}

	public boolean isEnabled()
	{
		return fIsEnabled;
	}

	public void setEnabled(boolean newIsEnabled)
	{
		fIsEnabled = newIsEnabled;
	}

	public boolean isUsable()
	{
		return fIsUsable && isEnabled();
	}

	public void setUsable(boolean newIsUsable)
	{
		fIsUsable = newIsUsable;
	}

	protected int getAnchorX()
	{
		return fAnchorX;
	}

	protected int getAnchorY()
	{
		return fAnchorY;
	}

	protected void setAnchorX(int x)
	{
		fAnchorX = x;
	}

	protected void setAnchorY(int y)
	{
		fAnchorY = y;
	}

	public Undoable getUndoActivity()
	{
		return fUndoActivity;
	}

	public void setUndoActivity(Undoable newUndoActivity)
	{
		fUndoActivity = newUndoActivity;
	}
}
