/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.ConnectionFigure;
import CH.ifa.draw.framework.Connector;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureChangeEvent;

import java.awt.Point;

/**
 * A line that connects two figures and follows them when they move.
 */
public class LineConnection extends PolyLineFigure implements ConnectionFigure
{
	private static final long serialVersionUID = 1L;

	private Connector fStart;

	private Connector fEnd;

	public LineConnection()
	{
		super(4);
		fPoints.addElement(new Point(0, 0));
		fPoints.addElement(new Point(0, 0));
		setAttribute("ArrowMode", Integer.valueOf(ARROW_TIP_END));
	}

	public boolean canConnect()
	{
		return false;
	}

	/**
	 * Unlike JHotDraw's LineConnection, where this check always returns true, this stub refuses to
	 * connect a figure to itself.
	 */
	public boolean canConnect(Figure start, Figure end)
	{
		return start != end;
	}

	public void connectStart(Connector start)
	{
		fStart = start;
		if (start != null)
		{
			start.owner().addFigureChangeListener(this);
		}
	}

	/**
	 * JHotDraw calls handleConnect(startFigure(), endFigure()) here as a hook for subclasses; this
	 * stub has no such hook and recomputes the end points instead.
	 */
	public void connectEnd(Connector end)
	{
		fEnd = end;
		if (end != null)
		{
			end.owner().addFigureChangeListener(this);
			updateConnection();
		}
	}

	public void disconnectStart()
	{
		if (fStart != null)
		{
			fStart.owner().removeFigureChangeListener(this);
			fStart = null;
		}
	}

	/**
	 * JHotDraw also calls handleDisconnect(startFigure(), endFigure()) when an end is dropped;
	 * this stub only removes the listener.
	 */
	public void disconnectEnd()
	{
		if (fEnd != null)
		{
			fEnd.owner().removeFigureChangeListener(this);
			fEnd = null;
		}
	}

	public boolean connectsSame(ConnectionFigure other)
	{
		return other.getStartConnector() == getStartConnector() && other.getEndConnector() == getEndConnector();
	}

	public Connector getStartConnector()
	{
		return fStart;
	}

	public Connector getEndConnector()
	{
		return fEnd;
	}

	public Figure startFigure()
	{
		return fStart == null ? null : fStart.owner();
	}

	public Figure endFigure()
	{
		return fEnd == null ? null : fEnd.owner();
	}

	public void startPoint(int x, int y)
	{
		willChange();
		if (fPoints.isEmpty())
		{
			fPoints.addElement(new Point(x, y));
		}
		else
		{
			fPoints.setElementAt(new Point(x, y), 0);
		}
		changed();
	}

	public void endPoint(int x, int y)
	{
		willChange();
		if (fPoints.size() < 2)
		{
			fPoints.addElement(new Point(x, y));
		}
		else
		{
			fPoints.setElementAt(new Point(x, y), fPoints.size() - 1);
		}
		changed();
	}

	public Point startPoint()
	{
		return pointAt(0);
	}

	public Point endPoint()
	{
		return pointAt(pointCount() - 1);
	}

	public void updateConnection()
	{
		if (fStart != null)
		{
			Point start = fStart.findStart(this);
			if (start != null)
			{
				startPoint(start.x, start.y);
			}
		}
		if (fEnd != null)
		{
			Point end = fEnd.findEnd(this);
			if (end != null)
			{
				endPoint(end.x, end.y);
			}
		}
	}

	public void release()
	{
		super.release();
		disconnectStart();
		disconnectEnd();
	}

	public void figureChanged(FigureChangeEvent e)
	{
		updateConnection();
	}

	public void figureRemoved(FigureChangeEvent e)
	{
		if (listener() != null)
		{
			listener().figureRequestRemove(new FigureChangeEvent(this));
		}
	}

	public void figureRequestRemove(FigureChangeEvent e)
	{
	}

	public void figureInvalidated(FigureChangeEvent e)
	{
	}

	public void figureRequestUpdate(FigureChangeEvent e)
	{
	}

	protected void basicMoveBy(int dx, int dy)
	{
		// the ends follow their figures; only the points between move
		for (int i = 1; i < fPoints.size() - 1; i++)
		{
			((Point) fPoints.elementAt(i)).translate(dx, dy);
		}
		updateConnection();
	}

	public Object clone()
	{
		LineConnection copy = (LineConnection) super.clone();
		copy.fStart = null;
		copy.fEnd = null;
		return copy;
	}
}
