/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.contrib;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.standard.AbstractTool;
import CH.ifa.draw.standard.CreationTool;
import CH.ifa.draw.standard.SingleFigureEnumerator;

import java.awt.event.MouseEvent;

/**
 * Draws a polygon: each click adds a point, a double click closes it.
 */
public class PolygonTool extends AbstractTool
{
	private PolygonFigure fPolygon;

	public PolygonTool(DrawingEditor newDrawingEditor)
	{
		super(newDrawingEditor);
	}

	public void deactivate()
	{
		finish();
		super.deactivate();
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		super.mouseDown(e, x, y);
		if (e.getClickCount() >= 2)
		{
			finish();
			editor().toolDone();
			return;
		}
		if (fPolygon == null)
		{
			fPolygon = new PolygonFigure(x, y);
			view().add(fPolygon);
		}
		fPolygon.addPoint(x, y);
	}

	public void mouseMove(MouseEvent e, int x, int y)
	{
		if (fPolygon != null && fPolygon.pointCount() > 1)
		{
			fPolygon.setPointAt(new java.awt.Point(x, y), fPolygon.pointCount() - 1);
		}
	}

	private void finish()
	{
		if (fPolygon != null)
		{
			if (fPolygon.pointCount() < 3)
			{
				view().drawing().orphan(fPolygon);
			}
			else
			{
				CreationTool.UndoActivity activity = new CreationTool.UndoActivity(view());
				activity.setAffectedFigures(new SingleFigureEnumerator(fPolygon));
				setUndoActivity(activity);
			}
			fPolygon = null;
		}
	}
}
